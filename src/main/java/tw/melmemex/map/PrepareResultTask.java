/*
 * Packs a data-preparation Response into a Runnable so its delivery can be scheduled; run() only
 * passes the response on, and map is not read.
 */
package tw.melmemex.map;

class PrepareResultTask implements Runnable {

    final PerfectMap map;
    final PerfectMap.PrepareForDataManagerCallback callback;
    final Response response;

    PrepareResultTask(PerfectMap map, PerfectMap.PrepareForDataManagerCallback callback, Response response) {
        this.map = map;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        callback.prepareForDataManagerCallback(response);
    }

}
