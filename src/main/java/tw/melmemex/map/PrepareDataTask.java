/*
 * A Runnable that starts data preparation with a null server version, the map's context, access
 * key and preload path, and the given callback.
 */
package tw.melmemex.map;

class PrepareDataTask implements Runnable {

    final PerfectMap map;
    final PerfectMap.PrepareForDataManagerCallback callback;

    PrepareDataTask(PerfectMap map, PerfectMap.PrepareForDataManagerCallback callback) {
        this.map = map;
        this.callback = callback;
    }

    @Override
    public void run() {
        PerfectMap.prepareDataManager(map.getContext(), map.mAccessKey, null,
                map.preloadPath, callback);
    }

}
