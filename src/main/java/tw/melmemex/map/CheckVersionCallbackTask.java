/*
 * Packs a version-check result into a Runnable so its delivery can be scheduled; run() only passes
 * the version, the fallback version and the response to the callback, and never reads map.
 */
package tw.melmemex.map;

class CheckVersionCallbackTask implements Runnable {

    final PerfectMap map;
    final PerfectMap.CheckProjectVersionCallback callback;
    final float version, fallbackVersion;
    final Response response;

    CheckVersionCallbackTask(PerfectMap map, PerfectMap.CheckProjectVersionCallback callback,
                             float version, float fallbackVersion, Response response) {

        this.map = map;
        this.callback = callback;
        this.version = version;
        this.fallbackVersion = fallbackVersion;
        this.response = response;
    }

    @Override
    public void run() {
        callback.checkProjectVersionCallback(version, fallbackVersion, response);
    }

}
