/*
 * Builds an RCTImap view and enables zoom and rotation on its fragment. It then loads a floor into
 * the map view with a tile loader that returns no bitmaps. Tests drive the camera through
 * CameraUpdateFactory and check screen positions, zoom limits, marker rotation, marker removal and
 * the tile paths requested.
 */
package tw.melmemex.map;

import android.graphics.PointF;
import android.widget.ImageView;

import com.dorterix.R;
import com.dorterix.reactPackage.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.melmemex.map.model.Marker;
import tw.melmemex.view.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Camera updates on the map fragment of an RCTImap view, with a 4000 x 2000 map loaded into its
 * map view (its maximum zoom is then 10).
 */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentCameraTest {
    private ReactHost host;
    private MapFragment fragment;
    private MapView mapView;

    @Before
    public void setUp() {
        host = new ReactHost();
        host.createView("RCTImap");
        fragment = (MapFragment) host.activity.getSupportFragmentManager().findFragmentById(R.id.myMap);
        fragment.setZoomEnable(true);
        fragment.setRotateEnable(true);
        mapView = fragment.getMapView();
        // Makes AsyncTask work run at once on the calling thread, so map loading finishes within
        // the test's own looper idling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The loader returns null for every tile, because the tests need only the map's size and
        // not its pictures.
        mapView.loadMap("F1", 4000, 2000, (context, path) -> null);
        ReactHost.idle();
    }

    private Marker addMarker() {
        Marker marker = new Marker(new ImageView(host.activity),
                new Marker.MarkerParams(new MapPoint("F1", 1000, 500), 80, 80, 0.5f, 0.8f));
        fragment.addMarker(marker);
        ReactHost.idle();
        return marker;
    }

    private void update(CameraUpdateFactory factory) {
        // A zero duration leaves no animation time to wait for, and the idle lets posted work
        // finish before the checks.
        fragment.updateCamera(factory.duration(0).build());
        ReactHost.idle();
    }

    @Test
    public void headingCanBeSetBeforeTheMapViewIsBound() {
        // A fragment that was never attached has no map view yet, and setHeadingEnable must not
        // throw then.
        new MapFragment().setHeadingEnable(true);
    }

    @Test
    public void aMarkerUpdatedRightAfterItsRemovalIsLeftAlone() {
        Marker marker = addMarker();

        fragment.removeMarker(marker);
        // The update comes right after the removal, before any idle, and any work it posts must
        // not put the view back.
        fragment.updateMarkerParams(marker, new Marker.MarkerParams(new MapPoint("F1", 900, 400), 80, 80, 0.5f, 0.8f));
        ReactHost.idle();

        assertNull(marker.getView().getParent());
    }

    @Test
    public void tilesAreAskedForByAsciiNamesInEveryLocale() {
        // A Persian default locale does not use ASCII digits, so any locale-sensitive number
        // formatting in tile names would show up here.
        Locale.setDefault(new Locale("fa"));
        List<String> paths = new ArrayList<>();

        mapView.loadMap("F2", 4000, 2000, (context, path) -> {
            paths.add(path);
            return null;
        });
        for (int i = 0; i < 5; i++) ReactHost.idle();

        assertFalse(paths.isEmpty());
        // Each path must be three decimal numbers joined by underscores with a .png suffix, and
        // the path itself is the failure message.
        for (String path : paths) assertTrue(path, path.matches("[0-9]+_[0-9]+_[0-9]+\\.png"));
    }

    @Test
    public void moveToBringsThePointToTheMiddle() {
        update(CameraUpdateFactory.getInstance().moveTo(1000, 500));

        PointF onScreen = fragment.coorTrans_map2container(1000, 500);
        // After moving to (1000, 500), that map point must convert to the view's centre within one
        // pixel on each axis.
        assertEquals(mapView.getWidth() / 2f, onScreen.x, 1f);
        assertEquals(mapView.getHeight() / 2f, onScreen.y, 1f);
    }

    @Test
    public void zoomStepsAndClampsToTheZoomRange() {
        // zoomIn takes 3 to 6 and zoomOut brings it back to 3, while requests of 100 and 0.5 are
        // clamped to 10 and 1.
        assertEquals(10f, fragment.getMaxZoomLevel(), 0f);
        update(CameraUpdateFactory.getInstance().zoomTo(3));
        assertEquals(3f, fragment.getZoomLevel(), 0.01f);
        update(CameraUpdateFactory.getInstance().zoomIn());
        assertEquals(6f, fragment.getZoomLevel(), 0.01f);
        update(CameraUpdateFactory.getInstance().zoomOut());
        assertEquals(3f, fragment.getZoomLevel(), 0.01f);
        update(CameraUpdateFactory.getInstance().zoomTo(100));
        assertEquals(10f, fragment.getZoomLevel(), 0.01f);
        update(CameraUpdateFactory.getInstance().zoomTo(0.5f));
        assertEquals(1f, fragment.getZoomLevel(), 0.01f);
    }

    @Test
    public void rotatingTheMapKeepsMarkersUpright() {
        Marker marker = addMarker();

        update(CameraUpdateFactory.getInstance().rotateTo(30));

        assertEquals(30f, fragment.getRotation(), 0.01f);
        // The marker view turns by the opposite angle, so after a 30 degree map rotation it stands
        // at -30 and looks upright on screen.
        assertEquals(-30f, marker.getView().getRotation(), 0.01f);
    }
}
