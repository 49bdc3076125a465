/*
 * Keeps map state in a ViewModel. The current DataManager sits in observable LiveData, while the
 * floor id and vendor list are plain fields that notify no one when they change.
 */
package com.dorterix.reactPackage.otherSupport;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.data.DataManager;

public class LiveDataViewModel extends ViewModel {
    /**
     * Starts with a wrapper around null rather than null, so the first value an observer receives
     * can be unwrapped without a null check.
     */
    private MutableLiveData<CustomDataManager> currentCustomDataManager = new MutableLiveData<>(new CustomDataManager(null));
    private String currentFloorId;
    private List<Vender> venders = new ArrayList<>();

    public MutableLiveData<CustomDataManager> getCustomDataManager() {
        return currentCustomDataManager;
    }

    public void postNewDataManager(DataManager newManager) {
        CustomDataManager newCustomManager = new CustomDataManager(newManager);
        // postValue hands the value to the main thread later, so it can be called from a
        // background thread; of several quick posts, observers see only the last.
        currentCustomDataManager.postValue(newCustomManager);
    }

    public String getCurrentFloorId() {
        return currentFloorId;
    }

    public void setCurrentFloorId(String currentFloorId) {
        this.currentFloorId = currentFloorId;
    }

    public List<Vender> getVenders() {
        return venders;
    }

    public void setVenders(List<Vender> venders) {
        this.venders = venders;
    }
}
