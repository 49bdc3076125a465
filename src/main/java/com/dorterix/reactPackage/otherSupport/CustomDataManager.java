/*
 * Wraps a DataManager, which may be null, so that each replacement can be published as a new
 * object.
 */
package com.dorterix.reactPackage.otherSupport;

import tw.melmemex.map.data.DataManager;

public class CustomDataManager {
    private DataManager dataManager = null;

    public CustomDataManager(DataManager newManager) {
        dataManager = newManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }
}
