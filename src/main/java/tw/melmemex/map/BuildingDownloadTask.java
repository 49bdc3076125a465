/*
 * A Runnable that starts one building download. If the space check for the URL passes, it puts a
 * new HTTP client into holder.client, tags the request with holder.tag and enqueues it with a
 * BuildingDownloadCallback, which then carries the work forward on its own. Otherwise it posts
 * StorageSpaceNotEnough at once.
 */
package tw.melmemex.map;

import android.content.Context;

import okhttp3.Call;
import okhttp3.Request;

import tw.melmemex.map.data.Building;

class BuildingDownloadTask implements Runnable {

    final PerfectMap.MapManagerPreparer holder;
    final Context context;
    final String url;
    final Building building;
    final PerfectMap.PrepareForMapManagerCallback callback;

    BuildingDownloadTask(PerfectMap.MapManagerPreparer holder, Context context, String url,
                         Building building, PerfectMap.PrepareForMapManagerCallback callback) {
        this.holder = holder;
        this.context = context;
        this.url = url;
        this.building = building;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Space for the download at url is checked before any request. Without it, Error 106 is posted and
        // nothing is downloaded.
        if (PerfectMap.hasEnoughSpace(context, url)) {
            // holder.client is overwritten on every run, so it refers to the client of the latest
            // download started through this holder.
            holder.client = PerfectMap.createHttpClient();
            final Request request = new Request.Builder()
                    .tag(holder.tag)
                    .url(url)
                    .build();

            Call call = holder.client.newCall(request);
            // enqueue returns at once; the callback later runs on OkHttp's dispatcher thread, not
            // on the caller's thread.
            call.enqueue(new BuildingDownloadCallback(this));
        }
        else {
            holder.map.postMapManagerResult(context, building, callback, new Response(Response.Status.Error, Response.StorageSpaceNotEnough));
        }

    }

}
