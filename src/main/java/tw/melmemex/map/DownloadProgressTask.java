/*
 * Packs one download progress update into a Runnable so it can be run later. Its fields are final,
 * so each instance keeps the byte counts from the moment it was created, and run() passes them to
 * the callback.
 */
package tw.melmemex.map;

import tw.melmemex.map.data.Building;

final class DownloadProgressTask implements Runnable {

    final PerfectMap.PrepareForMapManagerCallback callback;
    final Building building;
    final long bytesDone, totalBytes;

    DownloadProgressTask(PerfectMap.PrepareForMapManagerCallback callback, Building building,
                         long bytesDone, long totalBytes) {
        this.callback = callback;
        this.building = building;
        this.bytesDone = bytesDone;
        this.totalBytes = totalBytes;
    }

    @Override
    public void run() {
        callback.prepareForMapManagerDownloadProgress(building, bytesDone, totalBytes);
    }

}
