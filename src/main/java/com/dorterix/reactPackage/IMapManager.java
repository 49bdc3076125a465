/*
 * Bridges the map SDK to React Native JavaScript. updatePath sets up the PerfectMap singleton with
 * the host and access key and waits for the data to be prepared. It then picks a data language and
 * starts map preparation for each building. Each building that reports Ready posts the DataManager
 * singleton into the shared LiveDataViewModel. updateFloorId, getExhibitors and getBuildingList
 * read that view model's current CustomDataManager, then either check and store a floor id or turn
 * exhibitors and buildings into JS arrays; until a DataManager has been posted they answer "fail"
 * or an empty array.
 */
package com.dorterix.reactPackage;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.dorterix.reactPackage.otherSupport.AIPESupport;
import com.dorterix.reactPackage.otherSupport.CustomDataManager;
import com.dorterix.reactPackage.otherSupport.LiveDataViewModel;

import java.util.List;

import tw.melmemex.map.MapManager;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.Response;
import tw.melmemex.map.data.Building;
import tw.melmemex.map.data.DataManager;
import tw.melmemex.map.data.Exhibitor;
import tw.melmemex.map.data.Floor;
import tw.melmemex.map.data.Language;

public class IMapManager extends ReactContextBaseJavaModule {

    /**
     * Static, so it is shared by all instances; only the one-argument constructor assigns it.
     */
    private static ReactApplicationContext reactContext;

    private LiveDataViewModel liveDataViewModel;

    /**
     * Map data host handed to PerfectMap in updatePath.
     */
    private final String kHost = "https://maps.example/db_beta/";

    private final String PreloadName = "5cf4e188c0514.imap";

    /**
     * This constructor leaves liveDataViewModel null, so getExhibitors and getBuildingList then
     * always answer with an empty array, and updateFloorId with "fail".
     */
    IMapManager(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    public IMapManager(ReactApplicationContext reactContext, FragmentActivity fragmentActivity) {
        super(reactContext);
        // The activity is needed so the view model is scoped to it.
        setLiveDataViewModel(fragmentActivity);
    }

    private void setLiveDataViewModel(FragmentActivity activity) {
        // ViewModelProvider returns the LiveDataViewModel already created for this activity if
        // there is one, so this module and the activity's other code share the same instance.
        liveDataViewModel = new ViewModelProvider(activity)
                .get(LiveDataViewModel.class);
    }

    @ReactMethod
    /**
     * 確認floorId存在於目前的DataManager後，設定目前的樓層
     */
    public void updateFloorId(String floorId, Promise promise) {
        // Each failure path resolves with the string "fail" instead of rejecting, so JS must check
        // the resolved value rather than catch an error.
        if (floorId == null) {
            Log.d("IPEE", "floorId == null");
            promise.resolve("fail");
            return;
        }
        if (liveDataViewModel == null) {
            Log.d("IPEE", "liveDataViewModel == null ");
            promise.resolve("fail");
            return;
        }
        CustomDataManager currentCustomDataManager = liveDataViewModel.getCustomDataManager().getValue();
        if (currentCustomDataManager == null) {
            Log.d("IPEE", "currentCustomDataManager == null");
            promise.resolve("fail");
            return;
        }
        DataManager currentDataManager = currentCustomDataManager.getDataManager();
        if (currentDataManager == null) {
            Log.d("IPEE", "currentDataManager == null");
            promise.resolve("fail");
            return;
        }
        List<Floor> floors = currentDataManager.getFloors();
        if (floors == null) {
            Log.d("IPEE", "floors == null");
            promise.resolve("fail");
            return;
        }
        boolean floorExist = false;
        // Linear search by exact, case-sensitive id match: with floors "1F" and "2F", the id "2F"
        // is accepted but "2f" is rejected.
        for (Floor floor : floors) {
            if (floor.getFloorId().equals(floorId)) {
                floorExist = true;
                break;
            }
        }

        if (!floorExist) {
            Log.d("IPEE", "floor not exist");
            promise.resolve("fail");
            return;
        }
        // This method stores a floor id only after finding it among the current DataManager's
        // floors.
        liveDataViewModel.setCurrentFloorId(floorId);
        promise.resolve("success");
    }

    @ReactMethod
    /**
     * 取得活動所有參展商的id與攤位編號
     */
    public void getExhibitors(Callback callback ) {
        // Created first so every early exit hands JS an empty array rather than nothing.
        WritableArray array = Arguments.createArray();

        if (liveDataViewModel == null) {
            Log.d("IPEE", "liveDataViewModel == null ");
            callback.invoke(array);
            return;
        }

        CustomDataManager currentCustomDataManager = liveDataViewModel.getCustomDataManager().getValue();
        if (currentCustomDataManager == null) {
            Log.d("IPEE", "currentCustomDataManager == null");
            callback.invoke(array);
            return;
        }
        DataManager currentDataManager = currentCustomDataManager.getDataManager();
        if (currentDataManager == null) {
            Log.d("IPEE", "currentDataManager == null");
            callback.invoke(array);
            return;
        }

        List<Exhibitor> exhibitorList = currentDataManager.getExhibitors();

        // Each exhibitor becomes one map {id, boothNo} in the order DataManager returns them;
        // duplicate ids are passed through as they are.
        for (Exhibitor exhibitor:exhibitorList) {
            WritableMap js = Arguments.createMap();
            js.putString("id", exhibitor.getExhibitorId());
            js.putString("boothNo", exhibitor.getBoothNo());
            array.pushMap(js);
        }
        callback.invoke(array);
    }

    @ReactMethod
    /**
     * 取得活動所有館別的名稱
     */
    public void getBuildingList(Callback callback ) {
        Log.d("IPEE", "getBuildingList ");
        WritableArray array = Arguments.createArray();

        if (liveDataViewModel == null) {
            Log.d("IPEE", "liveDataViewModel == null ");
            callback.invoke(array);
            return;
        }

        CustomDataManager currentCustomDataManager = liveDataViewModel.getCustomDataManager().getValue();
        if (currentCustomDataManager == null) {
            Log.d("IPEE", "currentCustomDataManager == null");
            callback.invoke(array);
            return;
        }
        DataManager currentDataManager = currentCustomDataManager.getDataManager();

        if (currentDataManager == null) {
            Log.d("IPEE", "currentDataManager == null");
            callback.invoke(array);
            return;
        }

        List<Building> buildingList = currentDataManager.getBuildings();
        if (buildingList == null) {
            Log.d("IPEE", "buildingList == null");
            callback.invoke(array);
            return;
        }
        Log.d("IPEE", "getBuildingList ");
        // Each building becomes {id, name, floors:[{id, name}, ...]}; for example, a building with
        // two floors yields a floors array of two maps in the order getFloors returns them.
        for (Building building:buildingList) {

            WritableMap js = Arguments.createMap();
            js.putString("id", building.getBuildingId());
            js.putString("name", building.getBuildingName());

            WritableArray buildingFloorArray = Arguments.createArray();
            if (buildingFloorArray == null) {
                Log.d("IPEE", "buildingFloorArray == null");
                continue;
            }
            for (Floor floor : building.getFloors()) {
                WritableMap floorMap = Arguments.createMap();
                floorMap.putString("id", floor.getFloorId());
                floorMap.putString("name", floor.getFloorName());
                buildingFloorArray.pushMap(floorMap);
            }
            js.putArray("floors", buildingFloorArray);

            array.pushMap(js);
        }

        callback.invoke(array);
    }

    @ReactMethod
    public void updatePath(String orgId, String exhibitionId, String accessKey, final Promise promise) {
        try {
            Log.d("IPEE", "updatePath start");
            // Clears the stored DataManager first, so the readers answer empty until a new
            // download is ready, even when this call then fails.
            if (liveDataViewModel != null) liveDataViewModel.postNewDataManager(null);

            Log.d("IPEE", "updatePath accessKey set: " + (accessKey != null && !accessKey.isEmpty()));

            // Unlike updateFloorId, a missing key rejects the promise rather than resolving
            // "fail".
            if (accessKey == null || accessKey.isEmpty()) {
                promise.reject("fail", "accessKey is null");
                return;
            }

            Log.d("IPEE", "IPEE updatePath host: " + kHost);
            Log.d("IPEE", "IPEE updatePath accessKey: <hidden>");
            Log.d("IPEE", "IPEE updatePath path: " + orgId);

            // Host, key and stand-alone mode are applied to the singleton before preparation is
            // started below.
            PerfectMap.getInstance()
                    .setHostPath(kHost)
                    .setAccessKey(accessKey)
                    .setStandAlone(false);

            // The result arrives asynchronously; the promise is settled inside this callback, not
            // when updatePath returns.
            PerfectMap.getInstance().startPrepareForDataManager(new PerfectMap.PrepareForDataManagerCallback() {
                @Override
                public void prepareForDataManagerCallback(Response response) {
                    if (response.status == Response.Status.Ready) {
                        Log.d("IPEE", "updatePath success: ");
                        for (Language supportedDataLanguage: DataManager.getInstance().getSupportedDataLanguages()) {
                            Log.d("IPEE", " supportedDataLanguage each: " + supportedDataLanguage.getLanguageCode());
                        }

                        // The language picked by AIPESupport from the supported list is set before
                        // the buildings are read.
                        Language customMapLanguage = AIPESupport.getCustomMapLanguage(DataManager.getInstance().getSupportedDataLanguages());
                        DataManager.getInstance().setDataLanguage(customMapLanguage);
                        if (DataManager.getInstance() == null)
                            throw new Error("DataManager.getInstance() not found");

                        List<Building> buildingList = DataManager.getInstance().getBuildings();
                        if (buildingList == null)
                            throw new Error("buildingList is empty");

                        // Preparation starts for each building on its own; every building that
                        // reports Ready posts the same DataManager singleton again, so observers
                        // may receive several posts.
                        for (Building building: buildingList) {
                            PerfectMap.getInstance().startPrepareForMapManagerWithBuilding(building, new PerfectMap.PrepareForMapManagerCallback() {
                                @Override
                                public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
                                    /**
                                     * 地圖準備完成後，透過LiveDataViewModel存下這次下載的DataManager。
                                     */
                                    if (response.status == Response.Status.Ready) {
                                        if (liveDataViewModel != null)
                                            liveDataViewModel.postNewDataManager(DataManager.getInstance());
                                    }
                                    // Logged for every outcome, not only Ready.
                                    Log.d("IPEE", " startPrepareForMapManagerWithBuilding prepareForMapManagerCallback: " + building.getBuildingName());
                                }

                                // Download progress is ignored.
                                @Override
                                public void prepareForMapManagerDownloadProgress(Building building, long currentValue, long totalValue) {

                                }
                            });
                        }

                        // Resolves once all building preparations have been started, before any of
                        // them report back, so the getters may still return empty right
                        // afterwards.
                        promise.resolve(true);
                    } else {
                        // Any status other than Ready rejects with code "fail", and the response
                        // code is only logged.
                        Log.d("IPEE", "updatePath fail: " + response.responseCode);
                        promise.reject("fail", "status != .Ready");
                    }
                }
            });
        } catch (IllegalViewOperationException e) {
            // Only exceptions thrown synchronously in the try block are caught here; anything
            // thrown later inside the asynchronous callbacks is outside it.
            promise.reject("E_LAYOUT_ERROR", e);
        }
    }

    @Override
    public String getName() {
        // Must match the module name that JavaScript looks up.
        return "IMapManager";
    }
}
