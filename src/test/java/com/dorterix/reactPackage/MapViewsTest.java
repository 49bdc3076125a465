/*
 * Creates each of the two map view types through ReactHost and checks three things. The view's
 * MapFragment is laid out inside the view. The venders prop is stored in the shared view model. A
 * second view of the same kind created in the activity takes the map's layout while the first view
 * stays where it was.
 */
package com.dorterix.reactPackage;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;
import com.dorterix.R;
import com.dorterix.reactPackage.otherSupport.Vender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import tw.melmemex.map.MapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MapViewsTest {

    @Test
    public void imapViewHostsItsMapAndKeepsTheVenders() {
        checkView("RCTImap", R.id.myMap);
    }

    @Test
    public void eachImapViewHostsItsMapAndKeepsTheVenders() {
        checkView("RCTEachImap", R.id.eachMyMap);
    }

    @SuppressWarnings("unchecked")
    private void checkView(String name, int fragmentId) {
        ReactHost host = new ReactHost();
        ViewManager manager = host.manager(name);
        // createView adds the view to the activity and runs the main looper, so the fragment can
        // already be looked up by fragmentId.
        View view = host.createView(name);

        Fragment fragment = host.activity.getSupportFragmentManager().findFragmentById(fragmentId);
        assertTrue(fragment instanceof MapFragment);
        assertTrue(isInside(fragment.getView(), view));

        WritableArray venders = Arguments.createArray();
        // The middle entry has no boothNo key at all, and the check below expects it to be left
        // out rather than stored with a null booth.
        for (String boothNo : new String[]{"A101", null, "B202"}) {
            WritableMap vender = Arguments.createMap();
            if (boothNo != null) vender.putString("boothNo", boothNo);
            venders.pushMap(vender);
        }
        manager.updateProperty(view, "venders", venders);

        assertEquals(Arrays.asList("A101", "B202"), host.viewModel().getVenders().stream()
                .map(Vender::getBoothNo).collect(Collectors.toList()));

        // A second view in the same activity takes over the map's layout; the first stays in place.
        ViewParent parent = view.getParent();
        View second = host.createView(name);
        assertSame(parent, view.getParent());
        assertTrue(isInside(fragment.getView(), second));
    }

    /**
     * Walks up from child through each parent that is a View until the root, answering whether
     * ancestor contains child or is child itself.
     */
    private static boolean isInside(View child, View ancestor) {
        for (View v = child; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v == ancestor) return true;
        }
        return false;
    }
}
