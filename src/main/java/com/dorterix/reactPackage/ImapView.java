/*
 * A React Native view that hosts an indoor map fragment, centers the map on a chosen booth with a
 * pin, and draws a route between two booths picked by long press. The constructor inflates the map
 * layout, or reuses the one kept in the ImapViewCoordinatorLayout holder. It then finds the
 * fragment and looks up the current floor through the activity-scoped LiveDataViewModel. It
 * prepares that floor's building asynchronously and then calls setupMap, which installs the ready,
 * tap and long-press handlers. setSelectedVender resolves a booth number to its exhibitor, floor
 * and building and repeats the same prepare-then-setupMap path. Taps send exhibitorPress events to
 * JavaScript, and long presses collect points into mapPoints for routing.
 */
package com.dorterix.reactPackage;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.dorterix.R;
import com.dorterix.reactPackage.otherSupport.AIPESupport;
import com.dorterix.reactPackage.otherSupport.CustomDataManager;
import com.dorterix.reactPackage.otherSupport.LiveDataViewModel;
import com.dorterix.reactPackage.otherSupport.Vender;
import com.dorterix.reactPackage.singleton.ImapViewCoordinatorLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.melmemex.map.CameraUpdateFactory;
import tw.melmemex.map.MapFragment;
import tw.melmemex.map.MapFragmentListenerAdapter;
import tw.melmemex.map.MapManager;
import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.Response;
import tw.melmemex.map.data.Building;
import tw.melmemex.map.data.DataManager;
import tw.melmemex.map.data.Exhibitor;
import tw.melmemex.map.data.Floor;
import tw.melmemex.map.data.Language;
import tw.melmemex.map.model.Marker;
import tw.melmemex.map.model.Polyline;
import tw.melmemex.map.route.RouteManager;
import tw.melmemex.map.route.RouteRequest;
import tw.melmemex.map.route.RouteResponse;

public class ImapView extends CoordinatorLayout {
    private MapFragment myMap;
    private LiveDataViewModel liveDataViewModel;
    private ReactContext reactContext;
    private Exhibitor selectedExhibitor;
    private FragmentActivity mCurrentActivity;
    /**
     * Booth points picked by the user: a tap resets the list to that one booth, a long press
     * appends, a route is requested when the size reaches two, and a long press on a full pair
     * clears it first.
     */
    private List<MapPoint> mapPoints = new ArrayList<>();
    /**
     * Kept so cancelRouteRequest can stop a route still being computed before the selection
     * changes.
     */
    private RouteRequest currentRouteRequest;

    /**
     * The inflated layout holding the map fragment; it is also stored in the shared holder so a
     * later instance can take it over.
     */
    private CoordinatorLayout coordinatorLayout;

    // Re-measures and lays out the view after a layout request so the native map fragment is sized correctly
    private final Runnable measureAndLayout = () -> {
        measure(
                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    };

    public ImapView(Context context, FragmentActivity currentActivity) {
        super(context);
        Log.d("IPEE", "ImapView init ");
        // Scoped to the activity, so this view shares the floor id, data manager and vender list
        // with other code on the same activity.
        liveDataViewModel = new ViewModelProvider(currentActivity).get(LiveDataViewModel.class);
        // The cast requires a ReactContext; it is later used to send JavaScript events and to
        // create marker image views.
        reactContext = (ReactContext) context;
        mCurrentActivity = currentActivity;
        try {
            // Inflating with attachToRoot false and then calling addView keeps the inflated root
            // as this view's only child.
            coordinatorLayout = (CoordinatorLayout) LayoutInflater.from(context).inflate(R.layout.imap_layout, this, false);
            addView(coordinatorLayout);
            ImapViewCoordinatorLayout.setCoordinatorLayout(coordinatorLayout);
        } catch (InflateException e) {
            Log.d("IPEE", "coordinatorLayout: " + ImapViewCoordinatorLayout.getCoordinatorLayout());
            CoordinatorLayout currentCoordinatorLayout = ImapViewCoordinatorLayout.getCoordinatorLayout();
            if (currentCoordinatorLayout != null) {
                ViewGroup parentViewGroup = (ViewGroup) currentCoordinatorLayout.getParent();
                if (parentViewGroup != null) parentViewGroup.removeView(currentCoordinatorLayout);
                coordinatorLayout = ImapViewCoordinatorLayout.getCoordinatorLayout();
                addView(coordinatorLayout);
            }
        }

        // The fragment is looked up by id in the activity's fragment manager; if it is absent the
        // constructor stops and myMap stays null, which the public setters check.
        myMap = (MapFragment) currentActivity.getSupportFragmentManager().findFragmentById(R.id.myMap);
        if (myMap == null) return;

        // Zoom starts off; setupMap turns it back on only after it centers on a selected booth.
        myMap.setRotateEnable(false);
        myMap.setZoomEnable(false);

        String currentFloorId = liveDataViewModel.getCurrentFloorId();

        if (myMap == null) return;
        // Clears pins and routes that a reused fragment may still show from an earlier instance.
        myMap.removeAllMarkers();
        myMap.clearPolyline();

        // Each missing piece of data logs and returns, leaving the map unprepared until
        // setSelectedVender runs a full path.
        CustomDataManager currentCustomDataManager = liveDataViewModel.getCustomDataManager().getValue();
        if (currentCustomDataManager == null) {
            Log.d("IPEE", "currentCustomDataManager == null");
            return;
        }

        DataManager currentDataManager = currentCustomDataManager.getDataManager();
        if (currentDataManager == null) {
            Log.d("IPEE", "currentDataManager == null");
            return;
        }

        List<Floor> floorList = currentDataManager.getFloors();
        if (floorList == null) {
            Log.d("IPEE", "floorList == null");
            return;
        }

        Floor currentFloor = null;
        // Takes the first floor whose id equals the view model's floor id; a floor with a null id
        // would throw here.
        for (Floor floor : floorList) {
            if (floor.getFloorId().equals(currentFloorId)) {
                currentFloor = floor;
                break;
            }
        }

        if (currentFloor == null) {
            Log.d("IPEE", "currentFloor == null");
            return;
        }

        Building currentBuilding = currentFloor.getBuilding();
        if (currentBuilding == null) {
            Log.d("IPEE", "currentBuilding == null");
            return;
        }

        Floor finalCurrentFloor = currentFloor;
        // Preparation is asynchronous: only a Ready status continues to setupMap, and download
        // progress is ignored.
        PerfectMap.getInstance().startPrepareForMapManagerWithBuilding(currentBuilding, new PerfectMap.PrepareForMapManagerCallback() {
            @Override
            public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
                if (response.status == Response.Status.Ready) {
                    myMap.getUiSettings().setFacilityEnabled(true);
                    // The map language is picked from the languages supported by the DataManager
                    // singleton.
                    Language language = AIPESupport.getCustomMapLanguage(DataManager.getInstance().getSupportedDataLanguages());
                    setupMap(finalCurrentFloor, language);
                }
            }

            @Override
            public void prepareForMapManagerDownloadProgress(Building building, long currentValue, long totalValue) {

            }
        });
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // Each layout request also posts measureAndLayout, so the forced re-measure runs on a
        // later message-loop pass after the current request returns.
        post(measureAndLayout);
        Log.d("IPEE", "requestLayout");
    }

    /**
     * Loads the floor in the given language and attaches the listeners; both prepare callbacks end
     * here, so each floor load replaces the previous listener set.
     */
    private void setupMap(Floor floor, Language language) {
        Log.d("IPEE", "setupMap");
        if (myMap == null) return;
        myMap.setupMap(floor, language, new MapFragmentListenerAdapter() {
            @Override
            public void setupMapCallBack(Response response) {
                if (response.status == Response.Status.Ready) {
                    myMap.setRotateEnable(false);

                    Log.d("IPEE", "setupMap setupMap setupMap setupMap");

                    // With no selected booth, the floor is shown uncentered and zoom keeps its
                    // earlier setting.
                    if (selectedExhibitor == null) {
                        Log.d("IPEE", "setupMap selectedVender == null");
                        return;
                    }

                    MapPoint exhibitorMapPoint = selectedExhibitor.getMapPoint();
                    if (exhibitorMapPoint == null) {
                        Log.d("IPEE", "setupMap getMapPoint == null");
                        return;
                    }

                    myMap.setZoomEnable(true);
                    myMap.removeAllMarkers();

                    // Zooms to 35% of the maximum level, e.g. a maximum of 20 gives 7, over a 1000
                    // ms animation.
                    myMap.updateCamera(CameraUpdateFactory.getInstance()
                            .zoomTo(myMap.getMaxZoomLevel() * 0.35f)
                            .moveTo(exhibitorMapPoint.getX(), exhibitorMapPoint.getY())
                            .duration(1000L)
                            .build());

                    // The 1000 ms delay matches the camera animation, so the pin is added once the
                    // move finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addMarker(exhibitorMapPoint, R.drawable.pin);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onMapClick(MapPoint mapPoint, boolean outside) {
                super.onMapClick(mapPoint, outside);
                Log.d("IPEE", "onMapClick mapPoint: " + mapPoint);
                // Points outside any booth resolve to no exhibitor and the tap is ignored.
                Exhibitor exhibitor = Exhibitor.getExhibitorByMapPoint(mapPoint);
                if (exhibitor == null) return;
                Log.d("IPEE", "onMapClick mapPoint: " + mapPoint);
                MapPoint exhibitorMapPoint = exhibitor.getMapPoint();
                if (exhibitorMapPoint == null) return;
                Log.d("IPEE", "exhibitorMapPoint: " + exhibitorMapPoint);
                // Any pending route, drawn line and pins are dropped, and mapPoints is reset to
                // this booth alone. A following long press then makes it the route start, e.g. tap
                // A then long-press B routes A to B.
                cancelRouteRequest();
                myMap.clearPolyline();
                myMap.removeAllMarkers();
                mapPoints = new ArrayList<>(Collections.singletonList(exhibitorMapPoint));
                // Notifies JavaScript of the tapped booth before the camera moves.
                exhibitorPress(exhibitor);
                myMap.updateCamera(CameraUpdateFactory.getInstance()
                        .zoomTo(myMap.getMaxZoomLevel() * 0.35f)
                        .moveTo(exhibitorMapPoint.getX(), exhibitorMapPoint.getY())
                        .duration(500L)
                        .build());

                // The 500 ms delay matches this tap's shorter camera animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(exhibitorMapPoint, R.drawable.pin);
                    }
                }, 500);
            }

            @Override
            public void onMapLongPress(MapPoint mapPoint, boolean outside) {
                super.onMapLongPress(mapPoint, outside);
                Log.d("IPEE", "onMapLongPress mapPoint: " + mapPoint);

                // Long presses are ignored until the custom data manager has loaded.
                CustomDataManager currentCustomDataManager = liveDataViewModel.getCustomDataManager().getValue();
                if (currentCustomDataManager == null) {
                    Log.d("IPEE", "setSelectedVender currentCustomDataManager == null");
                    return;
                }
                Exhibitor exhibitor = Exhibitor.getExhibitorByMapPoint(mapPoint);
                if (exhibitor == null) return;
                Log.d("IPEE", "onMapLongPress mapPoint: " + mapPoint);
                MapPoint exhibitorMapPoint = exhibitor.getMapPoint();
                if (exhibitorMapPoint == null) return;
                Log.d("IPEE", "onMapLongPress exhibitorMapPoint: " + exhibitorMapPoint);
                // A full pair starts a new selection, e.g. with [A, B] a long press on C cancels
                // and clears everything, leaving [C] and no route.
                if (mapPoints.size() >= 2) {
                    cancelRouteRequest();
                    mapPoints.clear();
                    myMap.clearPolyline();
                    myMap.removeAllMarkers();
                }

                mapPoints.add(exhibitorMapPoint);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addMarker(exhibitorMapPoint, R.drawable.pin);
                    }
                }, 500);


                // Exactly two points: a route from the first to the second booth is requested with
                // step optimization and stored so it can be cancelled.
                if (mapPoints.size() == 2) {
                    MapPoint start = mapPoints.get(0);
                    MapPoint finish = mapPoints.get(1);

                    currentRouteRequest = new RouteRequest(start, finish);
                    currentRouteRequest.setOptimizeRouteStepEnable(true);
                    RouteManager.getInstance().startRoute(currentRouteRequest, new RouteManager.StartRouteCallback() {
                        @Override
                        public void startRouteCallback(RouteResponse response, Response statusResponse) {
                            Log.d("IPEE", "startRouteCallback: " + statusResponse.status.toString());
                            // An error is only logged; nothing is drawn.
                            if (statusResponse.status == Response.Status.Error) {
                                Log.d("IPEE", "startRouteCallback Error: " + statusResponse.toString());
                            }
                            if (statusResponse.status == Response.Status.Ready) {
                                Log.d("IPEE", "startRouteCallback: " + response.getRoute());
                                response.getRoute().getOverviewPolyline();

                                // The route's overview points become a polyline, which is added to
                                // the map after 500 ms.
                                Polyline polyline = new Polyline();
                                polyline.setPoints(response.getRoute().getOverviewPolyline());
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        myMap.addPolyline(polyline);
                                    }
                                }, 500);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Builds an 80x80 image marker at the point; the view is hidden while it is added and its
     * params applied, then shown. Callers do not use the returned marker.
     */
    private Marker addMarker(MapPoint mapPoint, int img) {
        Log.d("IPEE", "addMarker: " + mapPoint);
        ImageView imageView = new ImageView(reactContext);
        imageView.setImageResource(img);
        Marker.MarkerParams boothMarkerParams = new Marker.MarkerParams(mapPoint, 80, 80, 0.5f, 0.8f);
        Marker marker = new Marker(imageView, boothMarkerParams);
        marker.getView().setVisibility(INVISIBLE);
        myMap.addMarker(marker);
        myMap.updateMarkerParams(marker, boothMarkerParams);
        marker.getView().setVisibility(VISIBLE);
        return marker;
    }

    /**
     * Cancels the pending route request, if any.
     */
    private void cancelRouteRequest() {
        if (currentRouteRequest != null) {
            RouteManager.getInstance().cancel(currentRouteRequest);
            // Reset to null so a second call does nothing.
            currentRouteRequest = null;
        }
    }

    public void setZoomEnabledValue(boolean value) {
        // Before the fragment is found, the prop value is dropped and not replayed later.
        if (myMap != null) myMap.setZoomEnable(value);
    }

    /**
     * Collects booth numbers into Vender objects, skipping null entries, entries without the key
     * and null values. An empty array stores an empty list, replacing the previous one in the view
     * model.
     */
    public void setVenders(ReadableArray venders) {
        List<Vender> currentVenders = new ArrayList<>();
        for (int i = 0; i < venders.size(); i++) {
            ReadableMap venderMap = venders.getMap(i);
            if (venderMap != null && venderMap.hasKey("boothNo")) {
                String boothNo = venderMap.getString("boothNo");
                if (boothNo != null) {
                    Vender vender = new Vender(boothNo);
                    currentVenders.add(vender);
                }
            }
        }
        liveDataViewModel.setVenders(currentVenders);
    }

    public void setSelectedVender(ReadableMap vender) {
        // Cleared first, so any early return leaves no booth selected and a later setupMap
        // callback will not center.
        selectedExhibitor = null;
        Log.d("IPEE", "setSelectedVender vender: " + vender.toString());
        if (!vender.hasKey("boothNo")) {
            Log.d("IPEE", "setSelectedVender not include boothNo key");
            return;
        }

        String selectedBoothNo = vender.getString("boothNo");

        if (myMap == null) {
            Log.d("IPEE", "setSelectedVender myMap == null");
            return;
        }

        if (selectedBoothNo == null) {
            Log.d("IPEE", "setSelectedVender boothNo == null");
            return;
        }

        CustomDataManager currentCustomDataManager = liveDataViewModel.getCustomDataManager().getValue();
        if (currentCustomDataManager == null) {
            Log.d("IPEE", "setSelectedVender currentCustomDataManager == null");
            return;
        }

        DataManager currentDataManager = currentCustomDataManager.getDataManager();
        if (currentDataManager == null) {
            Log.d("IPEE", "setSelectedVender currentDataManager == null");
            return;
        }

        List<Exhibitor> exhibitorList = currentDataManager.getExhibitors();
        if (exhibitorList == null) {
            Log.d("IPEE", "setSelectedVender exhibitorList == null");
            return;
        }

        Exhibitor currentExhibitor = null;
        // Booths match by exact string equality, and the first match wins.
        for (Exhibitor exhibitor : exhibitorList) {
            if (exhibitor.getBoothNo().equals(selectedBoothNo)) {
                currentExhibitor = exhibitor;
                break;
            }
        }

        if (currentExhibitor == null) {
            Log.d("IPEE", "getCurrentExhibitor getCurrentExhibitor == null");
            return;
        }

        // The floor comes from the exhibitor, not the view model, so the map switches to the
        // booth's own floor.
        String currentFloorId = currentExhibitor.getFloorId();

        List<Floor> floorList = currentDataManager.getFloors();
        if (floorList == null) {
            Log.d("IPEE", "setSelectedVender floorList == null");
            return;
        }

        Floor currentFloor = null;
        for (Floor floor : floorList) {
            if (floor.getFloorId().equals(currentFloorId)) {
                currentFloor = floor;
                break;
            }
        }

        if (currentFloor == null) {
            Log.d("IPEE", "setSelectedVender currentFloor == null");
            return;
        }

        Building currentBuilding = currentFloor.getBuilding();
        if (currentBuilding == null) {
            Log.d("IPEE", "setSelectedVender currentBuilding == null");
            return;
        }

        Exhibitor finalCurrentExhibitor = currentExhibitor;
        Floor finalCurrentFloor = currentFloor;
        PerfectMap.getInstance().startPrepareForMapManagerWithBuilding(currentBuilding, new PerfectMap.PrepareForMapManagerCallback() {
            @Override
            public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
                if (response.status == Response.Status.Ready) {
                    myMap.getUiSettings().setFacilityEnabled(true);
                    Language language = AIPESupport.getCustomMapLanguage(DataManager.getInstance().getSupportedDataLanguages());
                    // Set just before setupMap so its ready callback centers on and pins this
                    // booth.
                    selectedExhibitor = finalCurrentExhibitor;
                    setupMap(finalCurrentFloor, language);
                }
            }
            @Override
            public void prepareForMapManagerDownloadProgress(Building building, long currentValue, long totalValue) { }
        });

    }

    /**
     * Sends an exhibitorPress event carrying the booth number, addressed by this view's id; the
     * manager maps it to the onChange prop.
     */
    public void exhibitorPress(Exhibitor exhibitor) {
        Log.d("IPEE", "exhibitor: " + exhibitor.getBoothNo());
        WritableMap event = Arguments.createMap();
        event.putString("boothNo", exhibitor.getBoothNo());
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "exhibitorPress", event);
    }
}
