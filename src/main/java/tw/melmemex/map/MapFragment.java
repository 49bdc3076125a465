package tw.melmemex.map;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.data.Floor;
import tw.melmemex.map.data.Language;
import tw.melmemex.map.location.Location;
import tw.melmemex.map.model.Marker;
import tw.melmemex.map.model.Polyline;
import tw.melmemex.map.model.Sprite;
import tw.melmemex.utils.CloneView;
import tw.melmemex.utils.PerfectUtils;
import tw.melmemex.view.MapView;
import tw.melmemex.view.OverlayManager;

/**
 * A {@link Fragment} that hosts a <code>MapView</code> and exposes the map APIs.
 */
public final class MapFragment extends Fragment implements ComponentCallbacks2, MapView.MapListener {

  /**
   * Define the three available ways to track the user's location on the map.
   */
  public enum UserTrackingMode {
    /**
     * Deactivate tracking.
     */
    None,
    /**
     * Follow the user's location.
     */
    Follow,
    /**
     * Same as {@link #Follow} and also rotates the map according to the heading.
     */
    FollowWithHeading,
  }

  //region I/O

  /**
   * Return the container view inflated from xml.
   *
   * @hide
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.imap_map_fragment, container, false);
  }

  /**
   * Binds the views of this fragment and runs a pending map setup.
   *
   * @hide
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // getView() is the RelativeLayout inflated in onCreateView; these casts rely on that layout's
    // root and ids.
    container = (RelativeLayout) getView();
    cloneView = (CloneView) container.findViewById(R.id.cloneView);
    mapView = (MapView) container.findViewById(R.id.mapView);
    mapView.setOnMapListener(this);
    mapView.setModelWrapper(modelWrapper);

    // A setupMap() call made before the views existed is run now.
    viewCreated = true;
    // Posted rather than run inline, so a setup requested earlier runs on the main looper after
    // this callback returns.
    if (pendingSetup != null) {
      handler.post(pendingSetup);
    }
    // Registered on the PerfectMap context, not the activity; onDestroy unregisters from the same
    // context.
    PerfectMap.getInstance().getContext().registerComponentCallbacks(this);
  }

  /**
   * Creates the {@link UiSettings} of this fragment.
   *
   * @param savedInstanceState A Bundle used to restore the state if the activity/fragment is
   *                           recreated
   * @hide
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // uiSettings exists from onCreate on; the map callbacks below use it without a null check.
    uiSettings = new UiSettings(this);
  }

  /**
   * Updates the screen rotation and the layers of the {@link MapView}.
   *
   * @hide
   */
  @Override
  public void onStart() {
    super.onStart();
    // The display may have rotated while stopped; screenRotation feeds the heading formula in
    // updateHeading.
    updateScreenRotation();
    if (mapView != null) {
      // Pairs with resetLayers() in onStop and onTrimMemory.
      mapView.updateLayers(false);
    }
  }

  /**
   * Resets the layers of the {@link MapView}.
   *
   * @hide
   */
  @Override
  public void onStop() {
    super.onStop();
    if (mapView != null) {
      mapView.resetLayers();
    }
  }

  /**
   * Cleans up resources. Invoked when host Activity calls onDestroy function.
   *
   * @hide
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops all animators, recycles the map view and empties the model.
    resetState();
    PerfectMap.getInstance().getContext().unregisterComponentCallbacks(this);
  }

  /**
   * Handle touch regarding to the given {@link MotionEvent event}.
   *
   * @param event motion event to handle.
   */
  @Override
  public void onTouch(MotionEvent event) {
    if (mapView == null) return;
    // Masking drops the pointer index bits, so ACTION_POINTER_UP matches whichever finger lifts.
    int action = event.getAction() & MotionEvent.ACTION_MASK;
    if (trackingMode == UserTrackingMode.Follow
        || trackingMode == UserTrackingMode.FollowWithHeading) {
      // Any touch while following stops the centre animation so it does not pull against the
      // gesture.
      trackingController.getCenterAnimator().cancel();
      if (trackingMode == UserTrackingMode.FollowWithHeading) {
        if (mapView.isScaling()) {
          trackingController.getHeadingAnimator().cancel();
        }
        // When one finger of a pinch lifts, the heading is reapplied from the heading animator's
        // current value, negated to match the sign updateHeading passes to rotateAround.
        if (action == MotionEvent.ACTION_POINTER_UP) {
          updateHeading(-trackingController.getHeadingAnimator().getValue().floatValue());
        }
      }
    }
  }

  /**
   * Called when the map view has been laid out; reports Ready if the setup was waiting for it.
   *
   * @param width  the width of parent container.
   * @param height the height of parent container.
   * @hide
   */
  @Override
  public void onLayout(int width, int height) {
    // Set by MapSetupTask when the map loaded before the view had a layout; Ready is then reported
    // once, on the next layout.
    if (pendingReady) {
      pendingReady = false;
      handleResponse(new Response(Response.Status.Ready, Response.Ready));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapZoomChange(float scale, boolean isGestureEnd) {
    if (listener != null) {
      listener.onMapZoomChange(scale, isGestureEnd);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapRotationChange(float degree, boolean isGestureEnd) {
    // uiSettings is updated before the listener is told.
    uiSettings.onMapRotated(degree, isGestureEnd);
    if (listener != null) {
      listener.onMapRotationChange(degree, isGestureEnd);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapMove(boolean isGestureEnd) {
    uiSettings.setTrackingNoneIfEnabled(isGestureEnd);
    if (listener != null) {
      listener.onMapMove(isGestureEnd);
    }
  }

  @Override
  public void onMapFling() {
    // Stop the location animations when user flings the map.
    trackingController.stopLocationAnimators();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapClick(MapPoint point, boolean outside) {
    // Clicks and long presses are not forwarded while the tracking animator runs.
    if (listener != null && !trackingController.isAnimating()) {
      listener.onMapClick(point, outside);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapLongPress(MapPoint point, boolean outside) {
    if (listener != null && !trackingController.isAnimating()) {
      listener.onMapLongPress(point, outside);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapDoubleClick(MapPoint point, boolean outside) {
    // A double-click outside the map only goes to the listener; inside it the map zooms and the
    // listener is called later.
    if (outside) {
      if (listener != null) {
        listener.onMapDoubleClick(point, outside);
      }
    } else {
      if (mapView != null) {
        // Each double-click multiplies the scale by 0.1 plus the cube root of the max scale,
        // clamped to the max; at the max it returns to 1. With max 8 the factor is 2.1: 1 → 2.1 →
        // 4.41 → 8 (9.26 clamped) → 1.
        double newZoom = mapView.getMapScale() * (0.1
            + Math.pow(mapView.getMaxScale(), (float) (1.0 / 3.0)));
        float targetZoom;
        if (mapView.getMapScale() == mapView.getMaxScale()) {
          targetZoom = 1.0f;
        } else if ((float) newZoom > mapView.getMaxScale()) {
          targetZoom = mapView.getMaxScale();
        } else {
          targetZoom = (float) newZoom;
        }

        // Location animators stop first so they do not move the map during the 500 ms zoom.
        trackingController.stopLocationAnimators();
        if (getUserTrackingMode() == UserTrackingMode.Follow
            || getUserTrackingMode() == UserTrackingMode.FollowWithHeading) {
          // While following no anchor point is passed; otherwise the zoom runs around the tapped
          // point.
          zoomAndMove(targetZoom, null, 500, true);
        } else {
          zoomAndMove(targetZoom, point.getPointF(), 500, true);
        }
        if (listener != null) {
          // The listener is called 500 ms later, matching the zoom duration.
          handler.postDelayed(new MapDoubleClickTask(this, point, outside), 500);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onMapOutOfBounds(MapPoint point) {
    animateToPoint(new float[]{point.getX(), point.getY()}, 500);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSpriteClick(Sprite sprite, MapPoint point) {
    if (listener != null) {
      listener.onSpriteClick(sprite, point);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSpriteLongPress(Sprite sprite, MapPoint point) {
    if (listener != null) {
      listener.onSpriteLongPress(sprite, point);
    }
  }

  /**
   * Resets the map layers when memory runs low.
   */
  @Override
  public void onTrimMemory(int level) {
    // The four cases share one body; every other level is ignored.
    switch (level) {
      case TRIM_MEMORY_RUNNING_MODERATE:
      case TRIM_MEMORY_RUNNING_LOW:
      case TRIM_MEMORY_RUNNING_CRITICAL:
      case TRIM_MEMORY_UI_HIDDEN:
        if (mapView != null) {
          mapView.resetLayers();
        }
    }
  }

  MapView mapView;
  UiSettings uiSettings;
  CloneView cloneView;
  private RelativeLayout container;
  /**
   * Setup task that runs once onActivityCreated() has been called.
   */
  private MapSetupTask pendingSetup;
  /**
   * viewCreated only ever becomes true, in onActivityCreated. pendingReady is set by MapSetupTask
   * when the view was not laid out yet and cleared in onLayout.
   */
  private boolean viewCreated = false;
  private boolean pendingReady = false;
  //endregion I/O

  //region animation properties

  /**
   * Duration of the fade animations of this fragment.
   */
  private final long animationDuration = 700L;

  private final MapAnimator trackingController = new MapAnimator(this);

  private Handler handler = new Handler(Looper.getMainLooper());
  //endregion animation properties

  //region Map properties

  /**
   * Use adapter to hook callbacks to custom business logic.
   */
  MapFragmentListenerAdapter listener;
  /**
   * The floor of the current map; set to null in resetState().
   */
  Floor floor = null;
  private Language language;
  private OverlayManager modelWrapper = new OverlayManager(handler);

  /**
   * Last computed location-view rotation in degrees, reapplied when a new map becomes Ready.
   * screenRotation is the display rotation in degrees, sign inverted for 90 and 270.
   */
  private float locationRotation = 0;
  private float screenRotation = 0;
  /**
   * Set by setHeadingEnable and overwritten by every map setup: false when the floor's north is
   * -1.
   */
  boolean headingEnabled = false;
  /**
   * <i><code>userTrackingMode</code></i> will be updated if it is not identical to <i>setter</i>'s
   * parameter.
   */
  private UserTrackingMode trackingMode = UserTrackingMode.None;
  private Location userLocation;
  //endregion Map properties

  //region MapAPIs
  //region Updates
  //region override parent's

  public void addMarker(Marker marker) {
    // Markers go to both the model and the map view; removeMarker and removeAllMarkers only change
    // the model.
    modelWrapper.addMarker(marker);
    if (mapView != null) {
      mapView.addMarker(marker);
    }
  }

  /**
   * Add the given {@link Polyline polyline} to the opened map.
   *
   * @param polyline {@link Polyline}
   */
  public void addPolyline(Polyline polyline) {
    modelWrapper.addPolyline(polyline);
    if (mapView != null) {
      mapView.redrawPath();
    }
  }

  /**
   * Add the given {@link Sprite sprite} to the opened map.
   *
   * @param sprite {@link Sprite}
   */
  public void addSprite(Sprite sprite) {
    // Every sprite call in this class passes true; resetState also clears the set kept under
    // false.
    modelWrapper.addSprite(sprite, true);
    if (mapView != null) {
      mapView.scheduleSpriteUpdate();
    }
  }

  /**
   * Add the given {@link Sprite sprites} to the opened map.
   *
   * @param sprites a {@link List<Sprite> List<Sprite>} that you want to show
   */
  public void addSprite(List<? extends Sprite> sprites) {
    modelWrapper.addSprites(sprites, true);
    if (mapView != null) {
      mapView.scheduleSpriteUpdate();
    }
  }

  /**
   * Clear data of current map.
   * Calls {@link #resetState() resetState()} and
   * {@link MapView#refreshOverlays() refreshOverlays()}.
   */
  public void clearMap() {
    resetState();
    if (mapView != null) {
      mapView.refreshOverlays();
    }
  }

  public void clearPolyline() {
    modelWrapper.clearPolylines();
    if (mapView != null) {
      mapView.redrawPath();
    }
  }

  /**
   * Convert given <code>containerPoint</code> to map point.
   *
   * @param containerPoint the point to be converted
   * @return converted point
   */
  public PointF coorTrans_container2map(PointF containerPoint) {
    return coorTrans_container2map(containerPoint.x, containerPoint.y);
  }

  /**
   * Convert given <code>mapPoint</code> to container point.
   *
   * @param mapPoint the point to be converted
   * @return converted point
   */
  public PointF coorTrans_map2container(PointF mapPoint) {
    return coorTrans_map2container(mapPoint.x, mapPoint.y);
  }

  public Floor getFloor() {
    return floor;
  }

  public int getMapHeight() {
    // Without a map view, size reads as 0, zoom as 1.0 and rotation as 0.
    return mapView != null ? mapView.getMapHeight() : 0;
  }

  public int getMapWidth() {
    return mapView != null ? mapView.getMapWidth() : 0;
  }

  public List<Marker> getMarkers() {
    // Returns a new list, so callers can change it without changing the model's list.
    return new ArrayList<>(modelWrapper.getMarkers());
  }

  public float getMaxZoomLevel() {
    return mapView != null ? mapView.getMaxScale() : 1.0f;
  }

  /**
   * Get all {@link Polyline polylines} of current map.
   *
   * @return a <code>List</code> of <code>Polyline</code>.
   */
  public List<Polyline> getPolylines() {
    return new ArrayList<>(modelWrapper.getPolylines());
  }

  public float getRotation() {
    return mapView != null ? mapView.getMapRotation() : 0f;
  }

  /**
   * Get all {@link Sprite}s on the current map.
   *
   * @return a <code>List</code> of <code>Sprite</code>.
   */
  public List<Sprite> getSprites() {
    return new ArrayList<>(modelWrapper.getSprites(true));
  }

  /**
   * Gets the {@link UiSettings} for this <code>MapFragment</code>
   *
   * @return the <code>UiSettings</code> for this <code>MapFragment</code>
   */
  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public UserTrackingMode getUserTrackingMode() {
    return trackingMode;
  }

  public float getZoomLevel() {
    return mapView != null ? mapView.getMapScale() : 1.0f;
  }

  public boolean isHeadingEnable() {
    return headingEnabled;
  }

  public void removeAllMarkers() {
    modelWrapper.clearMarkers();
  }

  public void removeAllSprite() {
    modelWrapper.clearSprites(true);
    if (mapView != null) {
      mapView.scheduleSpriteUpdate();
    }
  }

  public void removeMarker(Marker marker) {
    modelWrapper.removeMarker(marker);
  }

  public void removePolyline(Polyline polyline) {
    modelWrapper.removePolyline(polyline);
    if (mapView != null) {
      mapView.redrawPath();
    }
  }

  /**
   * Remove the given {@link Sprite} from the map.
   *
   * @param sprite {@link Sprite}
   */
  public void removeSprite(Sprite sprite) {
    modelWrapper.removeSprite(sprite, true);
    if (mapView != null) {
      mapView.scheduleSpriteUpdate();
    }
  }

  /**
   * Remove the {@link Sprite}s with the specified id from the map.
   *
   * @param id {@link String}, the id of the sprite you want to remove.
   */
  public void removeSprite(String id) {
    modelWrapper.removeSpritesById(id, true);
    if (mapView != null) {
      mapView.scheduleSpriteUpdate();
    }
  }

  /**
   * Removes the user's location from the map.
   */
  public void removeUserLocation() {
    this.trackingController.stopLocationAnimators();
    if (mapView != null && mapView.getLocationView() != null) {
      mapView.getLocationView().setVisibility(View.GONE);
      mapView.setAroundCenter(false);
    }
    userLocation = null;
  }

  /**
   * Invoke <code>MapView</code> to allow heading.
   *
   * @param enable whether the location-view follows heading or not.
   */
  public void setHeadingEnable(boolean enable) {
    headingEnabled = enable;
    if (mapView != null && mapView.getLocationView() != null) {
      handler.post(new LocationHeadingTask(this));
    }
  }

  public void setMapBounds(PointF start, PointF end) {
    if (mapView != null) {
      mapView.setBounds(start, end);
    }
  }

  public void setMaxZoomLevel(float maxZoom) {
    if (mapView != null) {
      mapView.setMaxScale(maxZoom);
    }
  }

  public void setRotateEnable(boolean rotateEnable) {
    if (mapView != null) {
      mapView.setMapRotateEnable(rotateEnable);
    }
  }

  /**
   * Set the user's tracking mode.
   *
   * @param mode a {@link UserTrackingMode UserTrackingMode} that will be applied to the fragment.
   */
  public void setUserTrackingMode(UserTrackingMode mode) {
    PerfectUtils.checkNull(true, mode);
    // Setting the current mode again does nothing and does not call the listener.
    if (mode != trackingMode) {
      // Running location animations stop before the mode changes.
      trackingController.stopLocationAnimators();
      trackingMode = mode;
      uiSettings.refreshTrackingMode(mode);
      if (listener != null) {
        listener.onUserTrackingModeChange(mode);
      }
    }
  }

  public void setZoomEnable(boolean zoomEnabled) {
    if (mapView != null) {
      mapView.setMapScaleEnable(zoomEnabled);
    }
  }

  /**
   * Open the map of the given floor with the language of its building's {@link MapManager}.
   *
   * @param floor    the <code>Floor</code> to show.
   * @param listener custom callback for the map that already setup.
   */
  public void setupMap(Floor floor, MapFragmentListenerAdapter listener) {
    PerfectMap perfectMap = PerfectMap.getInstance();
    // The language comes from the building's MapManager. Without a manager no setup runs and Error
    // 202 goes to the listener of the previous setup, if any.
    MapManager manager = perfectMap.getMapManagerByBuildingId(floor.getBuildingId());
    if (manager != null) {
      setupMap(floor, manager.getMapLanguage(), listener);
    } else {
      handleResponse(new Response(Response.Status.Error, Response.ShouldPrepareMapManagerFirst));
    }
  }

  /**
   * Moves, zooms and rotates the map as described by the given {@link CameraUpdate}.
   *
   * @param cameraUpdate {@link CameraUpdate}
   */
  public void updateCamera(CameraUpdate cameraUpdate) {
    AnimationParams params = cameraUpdate.getParams();
    // NaN marks an unset field. A start point pans the map there and becomes the anchor for the
    // zoom and rotation below.
    if (!Float.isNaN(params.getStartX()) && !Float.isNaN(params.getStartY())) {
      params.setTarget(params.getStartX(), params.getStartY());
      animateToPoint(new float[]{params.getStartX(), params.getStartY()}, params.getDuration());
    }
    // With no target, zoom and rotation anchor at the map point under the view's centre.
    if (Float.isNaN(params.getTargetX()) && Float.isNaN(params.getTargetY())) {
      PointF point = coorTrans_container2map(getView().getWidth() / 2f, getView().getHeight() / 2f);
      params.setTarget(point.x, point.y);
    }
    if (!Float.isNaN(params.getTargetValue())) {
      float target;
      // -2 and -3 mean double and halve the current zoom; any other value is an absolute zoom. At
      // zoom 3, -2 gives 6 and -3 gives 1.5.
      if (params.getTargetValue() == params.ZOOM_IN) {
        target = getZoomLevel() * 2;
      } else if (params.getTargetValue() == params.ZOOM_OUT) {
        target = getZoomLevel() / 2;
      } else {
        target = params.getTargetValue();
      }
      zoomAndMove(target, new PointF(params.getTargetX(), params.getTargetY()), params.getDuration(),
          false);
    }
    // The start value is a rotation in degrees, animated around the same anchor.
    if (!Float.isNaN(params.getStartValue())) {
      rotateAndMove(params.getStartValue(), new PointF(params.getTargetX(), params.getTargetY()),
          params.getDuration(), false);
    }
  }

  /**
   * Rotates the location view, and the map when following with heading, to the given heading.
   *
   * @param heading the heading in degrees.
   */
  public void updateHeading(final float heading) {
    // Does nothing without a map view, a floor, or heading enabled.
    if (mapView == null || floor == null || !headingEnabled) return;
    // While pinching in FollowWithHeading the heading animation stops and this update is dropped,
    // so rotation does not compete with the pinch.
    if (trackingMode == UserTrackingMode.FollowWithHeading && mapView.isScaling()) {
      trackingController.getHeadingAnimator().cancel();
      return;
    }

    updateScreenRotation();
    float headingDegree = 0f;
    if (trackingMode == UserTrackingMode.None || trackingMode == UserTrackingMode.Follow
        || trackingMode == UserTrackingMode.FollowWithHeading) {
      // The heading is made relative to the floor's north and the display rotation. Heading 30,
      // north 10, ROTATION_90 (screenRotation -90): 30 - 10 + 90 = 110 degrees.
      headingDegree = heading + (-floor.getNorth()) - screenRotation;
    }
    if (mapView.getLocationView() != null) {
      mapView.getLocationView().setEnableHeading(headingEnabled);
    }
    // Stored even when the user is on another floor; handleResponse applies it once a map is
    // Ready.
    locationRotation = headingDegree;
    if (getMapView() == null) return;
    if (getMapView().getLocationView() == null) return;
    // Only a location on the shown floor rotates the location view or the map.
    if (getUserLocation() != null
        && getUserLocation().getMapPoint().getFloor().equals(floor)) {
      getMapView().getLocationView().setRotation(headingDegree);
      if (getUserTrackingMode() == UserTrackingMode.FollowWithHeading
          && getMapView().getLocationView().isShown()) {
        PointF target;
        // During a rotation gesture the map turns around the view centre, otherwise around the
        // user's location.
        if (getMapView().isRotating()) {
          target = coorTrans_container2map(
              getMapView().getWidth() / 2f, getMapView().getHeight() / 2f);
        } else {
          target = getUserLocation().getMapPoint().getPointF();
        }
        // The map turns opposite to the location view.
        getMapView().rotateAround(-headingDegree, target, false);
      }
    }
  }

  /**
   * Update old <code>Marker</code>'s position, icon or popup window, etc.
   *
   * @param marker old <code>Marker</code>
   * @param params new updated <code>MarkerParams</code>
   */
  public void updateMarkerParams(Marker marker, Marker.MarkerParams params) {
    modelWrapper.updateMarker(marker, params);
  }

  /**
   * Update the current location of user.
   *
   * @param location the new {@link Location} of the user.
   */
  public void updateUserLocation(Location location) {
    // Moves animate over 1000 ms, including the first location; a floor change jumps with duration
    // 0.
    long duration = 1000;
    if (userLocation != null && !location.getMapPoint().getFloorId().equals(
        userLocation.getMapPoint().getFloorId())) {
      duration = 0;
    }
    applyLocation(location, duration);
  }
  //endregion override parent's
  //endregion Updates

  //region Getter
  public PointF coorTrans_container2map(float x, float y) {
    // Returns null while no map view exists.
    return mapView == null ? null : mapView.toMapPoint(x, y);
  }

  public PointF coorTrans_map2container(float x, float y) {
    return mapView == null ? null : mapView.toScreenPoint(x, y);
  }

  protected OverlayManager getModelWrapper() {
    return modelWrapper;
  }

  protected MapAnimator getTrackingController() {
    return trackingController;
  }

  protected Location getUserLocation() {
    return userLocation;
  }

  protected MapView getMapView() {
    return mapView;
  }

  /**
   * Handle UI job in this instance.
   */
  protected Handler getUiHandler() {
    return handler;
  }

  /**
   * Animates the map scale to <code>scale</code> around the given map point.
   */
  protected void zoomAndMove(float scale, PointF mapPoint, long duration, boolean useEaseOut) {
    trackingController.animateZoom(scale, mapPoint, duration, useEaseOut);
  }

  //endregion Getter

  //region Modify inherited
  private void resetState() {
    // Clear the data of the current map.
    floor = null;
    // resetState leaves the user location, listener and tracking mode as they are.
    trackingController.stopAll();
    if (mapView != null) {
      mapView.recycle();
    }
    modelWrapper.clearMarkers();
    modelWrapper.clearSprites(true);
    // Both sprite sets, true and false, are cleared.
    modelWrapper.clearSprites(false);
    modelWrapper.clearPolylines();
  }

  private void updateScreenRotation() {
    // Without an activity the previous screenRotation is kept.
    if (getActivity() != null) {
      int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
      switch (rotation) {
        // The stored angle is the negative of the display rotation: 90 → -90, 270 → 90, and 180 is
        // the same either way.
        case Surface.ROTATION_90:
          screenRotation = -90;
          break;
        case Surface.ROTATION_180:
          screenRotation = 180;
          break;
        case Surface.ROTATION_270:
          screenRotation = 90;
          break;
        default:
          screenRotation = 0;
      }
    }
  }
  //endregion Modify inherited

  //region AdvancedAPIs

  /**
   * Open the map of the given <code>Floor</code>.
   * <p>
   * Note that The map does not respond to gestures until this response status becomes
   * Response.Status.Ready.
   * This API must be invoked at main thread.
   * </p>
   *
   * @param floor    the <code>Floor</code> that you want to show.
   * @param language used to draw texts with different language of map.
   * @param listener custom callback for the map that already setup.
   */
  public void setupMap(Floor floor, Language language,
                       MapFragmentListenerAdapter listener) {
    // The task's constructor sets floor, language and listener on this fragment and deactivates
    // tracking at once, before the task runs.
    MapSetupTask task = new MapSetupTask(PerfectMap.getInstance().getContext(), floor, language,
        listener);
    // A newer call replaces a task that has not been posted; one already posted still runs.
    pendingSetup = task;
    if (viewCreated) {
      // Before onActivityCreated the task waits in pendingSetup.
      handler.post(task);
    }
  }

  /**
   * Animates the map rotation to <code>degree</code> around the given map point.
   *
   * @param degree   float
   * @param mapPoint PointF
   */
  protected void rotateAndMove(float degree, PointF mapPoint, long duration,
                            boolean useEaseOut) {
    trackingController.animateRotation(degree, mapPoint, duration, useEaseOut);
  }

  /**
   * Move centrality of the map to the given <code>end</code> map point.
   *
   * @param end the end map point of the animation
   */
  protected void animateToPoint(float[] end, long animationDuration) {
    trackingController.animateCenter(end, animationDuration, true);
  }

  /**
   * Applies the setup result to the map and passes it to the listener.
   *
   * @param response {@link Response Response}  that contains status and an error code.
   */
  private void handleResponse(Response response) {
    // On Ready the map view takes input again and the tracking animator, deactivated by
    // MapSetupTask, is re-activated.
    if (response.status == Response.Status.Ready) {
      mapView.setEnabled(true);
      trackingController.setActive(true);
      // A known location on the new floor is restored at once, duration 0, with its last rotation.
      if (userLocation != null && userLocation.getMapPoint().getFloor().equals(floor)) {
        mapView.getLocationView().setRotation(locationRotation);
        applyLocation(userLocation, 0);
      }
      // Toggling off and on reapplies these settings to the newly loaded map.
      if (uiSettings.isFacilityEnabled()) {
        uiSettings.setFacilityEnabled(false);
        uiSettings.setFacilityEnabled(true);
      }
      if (uiSettings.isExhibitorLabelEnabled()) {
        uiSettings.setExhibitorLabelEnabled(false);
        uiSettings.setExhibitorLabelEnabled(true);
      }
      handler.postDelayed(new MapFragmentTask(this), 500L);
    }
    // The listener gets every response, Ready or Error.
    if (listener != null) {
      listener.setupMapCallBack(response);
    }
    // Fade out the clone view of the previous map.
    if (cloneView != null) {
      // Runs for every response, so the old map's copy fades out even after an error.
      cloneView.animate()
          .alpha(0.0f)
          .setDuration(animationDuration)
          .setListener(new HideAnimationListener(this))
          .start();
    }
  }

  private void applyLocation(Location location, long duration) {
    // Ignored until a map view and floor exist; the location is not stored then.
    if (mapView != null && floor != null && location != null) {
      mapView.setAroundCenter(getUserTrackingMode() == UserTrackingMode.Follow
          || getUserTrackingMode() == UserTrackingMode.FollowWithHeading);
      // The first location seeds userLocation from its own map point, so the first animation
      // starts where it ends.
      if (userLocation == null) {
        userLocation = new Location(location.getMapPoint().copy());
        userLocation.setTolerance(location.getTolerance());
      }
      trackingController.animateBetweenLocations(userLocation, location, duration);
      trackingController.followLocation(location, duration);
    }
  }

  /**
   * Loads the map of the given floor into the map view.
   */
  class MapSetupTask implements Runnable {
    final MapFragment mapFragment = MapFragment.this;
    private Context appContext;

    public MapSetupTask(Context context, Floor floor, Language lang,
                        MapFragmentListenerAdapter listener) {
      PerfectUtils.checkNull(true, context, floor, lang, listener);
      // Keeps the application context rather than the caller's, since the task can run after the
      // call returns.
      this.appContext = context.getApplicationContext();
      MapFragment.this.floor = floor;
      MapFragment.this.language = lang;
      MapFragment.this.listener = listener;
      // Tracking stays inactive, and pendingReady false, until this setup reports Ready.
      trackingController.setActive(false);
      trackingController.reset();
      pendingReady = false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void run() {
      // Map files live under base/PerfectMap/access key/building id/language code; without that
      // directory setup fails with Error 3.
      File thumbnailDir = new File(MapDatabase.getBaseDirectory()
          + File.separator + "PerfectMap" + File.separator + PerfectMap
          .getInstance().getAccessKey() + File.separator + floor.getBuildingId()
          + File.separator + language.getLanguageCode());
      if (!thumbnailDir.exists()) {
        handleResponse(new Response(Response.Status.Error, Response.ShouldDownloadBuildingDataFirst));
        // Every exit clears pendingSetup so onActivityCreated does not post this task again.
        pendingSetup = null;
        return;
      }
      if (appContext == null || floor == null || listener == null) {
        handleResponse(new Response(Response.Status.Error, Response.HaveNullParameter));
        pendingSetup = null;
        return;
      }
      // Without a map view the task ends with no response.
      if (mapView == null) {
        pendingSetup = null;
        return;
      }
      // Show a copy of the old map while the new one is loaded.
      mapView.resetLayers();
      // The clone shows the old map at full opacity while the map view is recycled and hidden;
      // handleResponse fades the clone out while the map view fades in.
      cloneView.setAlpha(1.0f);
      cloneView.setVisibility(View.VISIBLE);
      cloneView.setSource(mapView);
      mapView.recycle();
      mapView.setAlpha(0.0f);

      List<Map<String, String>> queryResult = null;
      try {
        // A failed query is logged and treated like an empty result: Error 201.
        String query = String.format(N_String.getFloorById(), floor.getFloorId());
        queryResult = MapDatabase.queryRootDatabase(appContext, query);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (queryResult == null || queryResult.size() <= 0) {
        handleResponse(new Response(Response.Status.Error, Response.GetFloorDataFailed));
        pendingSetup = null;
        return;
      }

      int width = floor.getWidth();
      int height = floor.getHeight();
      headingEnabled = floor.getNorth() != -1;

      String prefix = queryResult.get(0).get("vchMapPrefix");
      // Tile files are looked up as directory/prefix_..., with the prefix from the first row.
      BitmapFileLoader bitmapLoader = new BitmapFileLoader(
          thumbnailDir.getAbsolutePath() + File.separator + prefix + "_"
      );
      mapView.loadMap(floor.getFloorId(), width, height, bitmapLoader);

      // The first file accepted by ThumbnailFileFilter becomes the thumbnail, compressed with the
      // limit 1024; with none the thumbnail is transparent.
      File[] candidates = thumbnailDir.listFiles(new ThumbnailFileFilter(this));
      if (candidates.length > 0) {
        Bitmap thumbnail = PerfectUtils.compressBitmap(
            candidates[0].getAbsolutePath(), 1024);
        mapView.setThumbnail(thumbnail);
      } else {
        mapView.setThumbnail(android.R.color.transparent);
      }
      mapView.refreshOverlays();

      // Ready is reported now if the view is laid out, otherwise on the next onLayout.
      if (mapView.isLayoutDone()) {
        handleResponse(new Response(Response.Status.Ready, Response.Ready));
      } else {
        pendingReady = true;
      }
      // Fades in over animationDuration, 700 ms, the same time the clone takes to fade out.
      mapView.animate()
          .alpha(1.0f)
          .setDuration(animationDuration)
          .start();
      pendingSetup = null;
    }
  }
  //endregion AdvancedAPIs
  //endregion MapAPIs
}
