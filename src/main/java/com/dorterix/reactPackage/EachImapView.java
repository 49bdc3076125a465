/*
 * Hosts one map fragment inside a React Native view and centres it on a single exhibitor's booth.
 * The constructor inflates the layout and finds the map fragment. It then takes the floor id
 * stored in the activity-scoped LiveDataViewModel, prepares that floor's building and sets up the
 * map. React props then arrive through setVenders, which hands booth numbers to the same view
 * model, and setSelectedVender, which resolves a booth number to an exhibitor, floor and building
 * before setting up the map again. setupMap reads selectedExhibitor in its callback, so that field
 * must be assigned before setupMap is called.
 */
package com.dorterix.reactPackage;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.dorterix.R;
import com.dorterix.reactPackage.otherSupport.AIPESupport;
import com.dorterix.reactPackage.otherSupport.CustomDataManager;
import com.dorterix.reactPackage.otherSupport.LiveDataViewModel;
import com.dorterix.reactPackage.otherSupport.Vender;
import com.dorterix.reactPackage.singleton.EachImapViewCoordinatorLayout;

import java.util.ArrayList;
import java.util.Iterator;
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

public class EachImapView extends CoordinatorLayout {
  private final String PreloadName = "5cf4e188c0514.imap";
  private ReactContext reactContext;
  private MapFragment myMap;
  private FragmentActivity mCurrentActivity;

  /**
   * Exhibitor whose map point setupMap zooms to and pins; while it is null, setupMap only loads
   * the floor.
   */
  private Exhibitor selectedExhibitor;

  private final int PERMISSIONS_REQUEST = 1;


  private int dataLanguageIndex = 0;
  private int mapLanguageIndex = 0;
  private Floor selectFloor;
  private Building selectBuilding;
  private LiveDataViewModel liveDataViewModel;

  private CoordinatorLayout coordinatorLayout;

  public EachImapView(Context context, FragmentActivity currentActivity) {
    super(context);

    // ViewModelProvider keyed on the activity returns the same LiveDataViewModel to every view
    // built with that activity, which is how the floor id, data manager and vender list are
    // shared.
    liveDataViewModel = new ViewModelProvider(currentActivity)
        .get(LiveDataViewModel.class);

    // The observer only logs, printing true when the published CustomDataManager holds no
    // DataManager. It is tied to the activity's lifecycle, not this view's.
    liveDataViewModel.getCustomDataManager().observe(
        currentActivity,
        new Observer<CustomDataManager>() {
          @Override
          public void onChanged(CustomDataManager customDataManager) {
            Log.d("IPEE", "EachIMapView getCustomDataManager: " + (customDataManager.getDataManager() == null));
          }
        }
    );

    // The cast relies on the context being a ReactContext, as the themed context from
    // EachImapViewManager is; addMarker uses it to build marker images.
    this.reactContext = (ReactContext) context;
    this.mCurrentActivity = currentActivity;

    try {
      // Inflated with attachToRoot false and then added by hand; a successful inflation is stored
      // in the EachImapViewCoordinatorLayout holder for later reuse.
      coordinatorLayout = (CoordinatorLayout) LayoutInflater.from(context).inflate(R.layout.each_imap_layout, this, false);
      addView(coordinatorLayout);
      EachImapViewCoordinatorLayout.setCoordinatorLayout(coordinatorLayout);
    } catch (InflateException exception) {
      // If inflation throws, the layout stored by an earlier view is reused. It is first removed
      // from its old parent because addView rejects a child that already has one. If nothing was
      // stored, this view stays empty and the fragment lookup below decides whether to go on.
      Log.d("IPEE", "coordinatorLayout: " + EachImapViewCoordinatorLayout.getCoordinatorLayout());
      CoordinatorLayout coordinatorLayout = EachImapViewCoordinatorLayout.getCoordinatorLayout();
      if (coordinatorLayout != null) {
        if (coordinatorLayout.getParent() != null) {
          ((ViewGroup) coordinatorLayout.getParent()).removeView(coordinatorLayout);
        }
        this.coordinatorLayout = EachImapViewCoordinatorLayout.getCoordinatorLayout();
        addView(this.coordinatorLayout);
      }
    }

    // The map fragment is looked up in the activity's fragment manager, not in this view. If none
    // is found the view has no map, and the methods that check myMap do nothing.
    this.myMap = (MapFragment) mCurrentActivity.getSupportFragmentManager().findFragmentById(R.id.eachMyMap);
    if (this.myMap == null) {
      return;
    }

    // Rotation and zoom start off; setupMap turns zoom on only once it has a point to move to, and
    // the zoomEnabledValue prop can change it later.
    this.myMap.setRotateEnable(false);
    this.myMap.setZoomEnable(false);

    // Each guard below logs and returns, leaving the map unset, when the view model has no data
    // yet. The observer above only logs, so data that arrives later does not rerun these steps.
    String currentFloorId = liveDataViewModel.getCurrentFloorId();
    if (myMap == null) {
      return;
    }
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

    // Picks the first floor whose id equals the stored id; if none matches, or the stored id is
    // null, currentFloor stays null and the constructor stops.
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
    // Preparation is asynchronous, so its callback may fire after the constructor returns. Only a
    // Ready status leads to setupMap, and download progress is ignored. The map language is chosen
    // from the languages of the DataManager singleton, not from the view model's DataManager.
    PerfectMap
        .getInstance()
        .startPrepareForMapManagerWithBuilding(currentBuilding, new PerfectMap.PrepareForMapManagerCallback() {

          @Override
          public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
            if (response.status == Response.Status.Ready) {
              myMap.getUiSettings().setFacilityEnabled(true);
              Language supportedMapLanguage = AIPESupport.getCustomMapLanguage(DataManager.getInstance().getSupportedDataLanguages());
              setupMap(finalCurrentFloor, supportedMapLanguage);
            }
          }

          @Override
          public void prepareForMapManagerDownloadProgress(Building building, long current, long total) {

          }
        });
  }

  /**
   * Measures this view at its current size with EXACTLY specs and lays it out at its current
   * bounds. Children added or changed natively are then sized and placed without waiting for React
   * Native's own layout pass.
   */
  private final Runnable measureAndLayout = new Runnable() {
    @Override
    public void run() {
      measure(
          MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
          MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
      layout(getLeft(), getTop(), getRight(), getBottom());
    }
  };

  @Override
  public void requestLayout() {
    // super runs first so the normal request still happens; the posted runnable applies the manual
    // pass on a later turn of the message loop.
    super.requestLayout();
    post(measureAndLayout);
  }

  /**
   * Lets the user pick a building, then opens showFloorDialog for it. A null building list shows
   * nothing, and touching outside does not dismiss the dialog.
   */
  private void showBuildingDialog() {
    List<Building> buildings = DataManager.getInstance().getBuildings();
    Log.d("IPEE", "showBuildingDialog buildingList: " + buildings);
    if (buildings == null) return;
    String buildingName[] = new String[buildings.size()];
    for (int i = 0; i < buildings.size(); i++) {
      buildingName[i] = buildings.get(i).getBuildingName();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setItems(buildingName, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        selectBuilding = buildings.get(which);
        showFloorDialog(selectBuilding);
      }
    });
    AlertDialog dialog = builder.show();
    dialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Lists every floor the DataManager singleton returns; the building argument is used only to
   * prepare the map manager. Cancelling goes back to the building dialog.
   */
  private void showFloorDialog(Building building) {
    List<Floor> floorList = DataManager.getInstance().getFloors();
    if (floorList == null) return;
    String[] floorNames = new String[floorList.size()];
    for (int i = 0; i < floorList.size(); i++) {
      floorNames[i] = floorList.get(i).getFloorName();
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder
        .setItems(floorNames, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

            // Data and map preparation both start for the chosen row. Either one reporting Ready
            // sets selectFloor to that row, and either one reporting another status reopens the
            // building dialog.
            PerfectMap
                .getInstance()
                .startPrepareForDataManager(new PerfectMap.PrepareForDataManagerCallback() {

                  @Override
                  public void prepareForDataManagerCallback(Response response) {
                    if (response.status == Response.Status.Ready) {
                      selectFloor = floorList.get(which);
                    } else {
                      showBuildingDialog();
                    }
                  }
                });

            PerfectMap
                .getInstance()
                .startPrepareForMapManagerWithBuilding(building, new PerfectMap.PrepareForMapManagerCallback() {

                  @Override
                  public void prepareForMapManagerDownloadProgress(Building building, long length, long total) {

                  }

                  @Override
                  public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
                    if (response.status == Response.Status.Ready) {
                      selectFloor = floorList.get(which);
                      // The map language is the entry at mapLanguageIndex, which starts at 0,
                      // among the languages the prepared map manager supports.
                      setupMap(selectFloor, mapManager.getSupportedMapLanguages().get(mapLanguageIndex));
                    } else {
                      showBuildingDialog();
                    }
                  }
                });
          }
        });

    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        showBuildingDialog();
      }
    });
    AlertDialog dialog = builder.show();
    dialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Loads the floor in the given language and, on Ready, flies the camera to selectedExhibitor's
   * map point and pins it. With no exhibitor or no map point it stops after disabling rotation.
   */
  private void setupMap(Floor currentFloor, Language mapLanguage) {
    Log.d("IPEE", "setupMap");
    if (myMap == null) {
      return;
    }
    myMap.setupMap(currentFloor, mapLanguage, new MapFragmentListenerAdapter() {
      @Override
      public void setupMapCallBack(Response response) {
        if (response.status == Response.Status.Ready) {
          myMap.setRotateEnable(false);
          if (selectedExhibitor == null) {
            Log.d("IPEE", "setupMap selectedVender == null");
            return;
          }
          MapPoint currentMapPoint = selectedExhibitor.getMapPoint();
          if (currentMapPoint == null) {
            Log.d("IPEE", "setupMap getMapPoint == null");
            return;
          }
          // Zoom is enabled only here, once a target exists. Earlier markers are cleared, here and
          // again when the pin is added, so only one pin shows.
          myMap.setZoomEnable(true);
          myMap.removeAllMarkers();
          // Zooms to 35% of the maximum level while moving to the booth over 1000 ms; a maximum of
          // 20 gives a zoom of 7.
          myMap.updateCamera(
              CameraUpdateFactory
                  .getInstance()
                  .zoomTo(myMap.getMaxZoomLevel() * 0.35f)
                  .moveTo(currentMapPoint.getX(), currentMapPoint.getY())
                  .duration(1000)
                  .build());

          // The pin is added after 1000 ms, the length of the camera animation, so it appears once
          // the move has finished. The Handler is bound to the thread running this callback.
          Handler handler = new Handler();
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              myMap.removeAllMarkers();
              addMarker(currentMapPoint, R.drawable.pin);
            }
          }, 1000);
        }
      }

      @Override
      public void onMapClick(MapPoint mapPoint, boolean outside) {
        super.onMapClick(mapPoint, outside);
      }
    });
  }

  /**
   * Builds an ImageView marker from a drawable resource at the given point. The view stays
   * invisible while it is added and its params are applied, and is shown only afterwards.
   */
  private Marker addMarker(MapPoint mapPoint, int resource) {
    Log.d("IPEE", "addMarker: " + mapPoint);
    ImageView view = new ImageView(reactContext);
    view.setImageResource(resource);
    Marker.MarkerParams markerParams = new Marker.MarkerParams(
        mapPoint,
        80,
        80,
        0.5f,
        0.8f
    );
    Marker marker = new Marker(view, markerParams);
    marker.getView().setVisibility(View.INVISIBLE);
    myMap.addMarker(marker);
    myMap.updateMarkerParams(marker, markerParams);
    marker.getView().setVisibility(View.VISIBLE);
    return marker;
  }

  /**
   * Backs the zoomEnabledValue prop; with no map fragment the value is dropped and is not kept for
   * later.
   */
  public void setZoomEnabledValue(boolean isEnabled) {
    if (myMap != null) {
      myMap.setZoomEnable(isEnabled);
    }

  }

  /**
   * Keeps one Vender for each entry that is a map with a non-null boothNo and skips the rest. For
   * example, [{boothNo: "A1"}, {name: "x"}] yields one Vender for A1. The list goes to the shared
   * view model, not to this view.
   */
  public void setVenders(ReadableArray readableArray) {
    List<Vender> venders = new ArrayList<>();
    for (int i = 0; i < readableArray.size(); i++) {
      ReadableMap exhibitor = readableArray.getMap(i);
      if (exhibitor != null && exhibitor.hasKey("boothNo")) {
        String boothNo = exhibitor.getString("boothNo");
        if (boothNo != null) {
          venders.add(new Vender(boothNo));
        }
      }
    }
    liveDataViewModel.setVenders(venders);
  }

  /**
   * Resolves a booth number to the first exhibitor with that boothNo, then to the floor matching
   * that exhibitor's floor id, then to that floor's building. selectedExhibitor is cleared first,
   * so a lookup that fails at any step leaves no earlier booth for a later setupMap to pin.
   */
  public void setSelectedVender(ReadableMap vender) {
    selectedExhibitor = null;
    Log.d("IPEE", "setSelectedVender vender: " + vender.toString());
    String boothNo = vender.hasKey("boothNo") ? vender.getString("boothNo") : null;
    if (myMap == null) {
      Log.d("IPEE", "setSelectedVender myMap == null");
      return;
    }
    if (boothNo == null) {
      Log.d("IPEE", "setSelectedVender boothNo == null");
      return;
    }
    Exhibitor currentExhibitor = null;
    Floor currentFloor = null;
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
    Iterator<Exhibitor> iterator = exhibitorList.iterator();
    while (iterator.hasNext()) {
      Exhibitor exhibitor = iterator.next();
      if (exhibitor.getBoothNo().equals(boothNo)) {
        currentExhibitor = exhibitor;
        break;
      }
    }
    if (currentExhibitor == null) {
      Log.d("IPEE", "getCurrentExhibitor getCurrentExhibitor == null");
      return;
    }
    String floorId = currentExhibitor.getFloorId();
    List<Floor> floorList = currentDataManager.getFloors();
    if (floorList == null) {
      Log.d("IPEE", "setSelectedVender floorList == null");
      return;
    }
    for (Floor floor : floorList) {
      if (floor.getFloorId().equals(floorId)) {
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

    // selectedExhibitor is set inside the Ready callback and before setupMap, because setupMap's
    // own callback reads it to place the pin; any other status changes nothing.
    Exhibitor finalCurrentExhibitor = currentExhibitor;
    Floor finalCurrentFloor = currentFloor;
    PerfectMap
        .getInstance()
        .startPrepareForMapManagerWithBuilding(currentBuilding, new PerfectMap.PrepareForMapManagerCallback() {

          @Override
          public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
            if (response.status == Response.Status.Ready) {
              myMap.getUiSettings().setFacilityEnabled(true);
              Language supportedMapLanguage = AIPESupport.getCustomMapLanguage(DataManager.getInstance().getSupportedDataLanguages());
              selectedExhibitor = finalCurrentExhibitor;
              setupMap(finalCurrentFloor, supportedMapLanguage);
            }
          }

          @Override
          public void prepareForMapManagerDownloadProgress(Building building, long length, long total) {

          }
        });
  }
}
