/*
 * Receives the server version string and always forwards it to prepareDataManager with the map's
 * context, access key and preload path, whatever the lookup returned. When the version is empty,
 * code 101 is also logged after that call.
 */
package tw.melmemex.map;

import android.util.Log;

import tw.melmemex.utils.PerfectUtils;

class PrepareDataCallback implements PerfectMap.GetServerVersion.MyCallback {

    final PerfectMap map;
    final PerfectMap.PrepareForDataManagerCallback callback;

    PrepareDataCallback(PerfectMap map, PerfectMap.PrepareForDataManagerCallback callback) {
        this.map = map;
        this.callback = callback;
    }

    @Override
    public void callback(String serverVersion) {
        PerfectMap.prepareDataManager(map.getContext(), map.mAccessKey, serverVersion,
                map.preloadPath, callback);
        if (PerfectUtils.isEmptyString(serverVersion)) {
            Log.e("PrepareForDataManager", "Response code= 101");
        }
    }

}
