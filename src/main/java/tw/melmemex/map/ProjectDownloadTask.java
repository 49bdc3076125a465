package tw.melmemex.map;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import okhttp3.Call;
import okhttp3.Request;

/**
 * projectInfo.second must be a String. It is the space-check key and the download source, and the
 * casts throw otherwise.
 */
final class ProjectDownloadTask implements Runnable {

    final Context context;
    final Pair projectInfo;
    final PerfectMap.PrepareForDataManagerCallback callback;
    final String projectId;
    final Pair cacheInfo;

    ProjectDownloadTask(Context context, Pair projectInfo,
                        PerfectMap.PrepareForDataManagerCallback callback, String projectId,
                        Pair cacheInfo) {
        this.context = context;
        this.projectInfo = projectInfo;
        this.callback = callback;
        this.projectId = projectId;
        this.cacheInfo = cacheInfo;
    }

    @Override
    public void run() {
        if (PerfectMap.hasEnoughSpace(context, (String)projectInfo.second)) {
            // The client is kept in DataManagerPreparer.client, and the request is tagged with
            // DataManagerPreparer.tag.
            PerfectMap.DataManagerPreparer.client = PerfectMap.createHttpClient();
            final Request request = new Request.Builder()
                    .tag((Object) PerfectMap.DataManagerPreparer.tag)
                    .url((String)projectInfo.second)
                    .build();

            Call call = PerfectMap.DataManagerPreparer.client.newCall(request);
            call.enqueue(new ProjectDownloadCallback(this));
        }
        else {
            // Without enough space nothing is downloaded. Preparation reruns with a null server
            // version, and 106 is only logged.
            PerfectMap.prepareDataManager(context, projectId, null, cacheInfo, callback);
            Log.e(PerfectMap.DataManagerPreparer.tag, "Response code= 106");
        }

    }

}
