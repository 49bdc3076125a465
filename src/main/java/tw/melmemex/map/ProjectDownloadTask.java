/*
 * Starts one project download. When the space check for projectInfo.second passes, it puts a new
 * client into the static DataManagerPreparer.client and enqueues a tagged request for
 * ProjectDownloadCallback to handle. When space is short, no error response is posted: preparation
 * is rerun with a null server version and cacheInfo, and 106 is logged.
 */
package tw.melmemex.map;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import okhttp3.Call;
import okhttp3.Request;

/**
 * projectInfo.second is the download URL, used for the space check and as the download source.
 */
final class ProjectDownloadTask implements Runnable {

    final Context context;
    final Pair<Float, String> projectInfo;
    final PerfectMap.PrepareForDataManagerCallback callback;
    final String projectId;
    /**
     * The fallback pair passed to prepareDataManager when space is short, here or in
     * ProjectDownloadCallback.
     */
    final Pair<Float, String> cacheInfo;

    ProjectDownloadTask(Context context, Pair<Float, String> projectInfo,
                        PerfectMap.PrepareForDataManagerCallback callback, String projectId,
                        Pair<Float, String> cacheInfo) {
        this.context = context;
        this.projectInfo = projectInfo;
        this.callback = callback;
        this.projectId = projectId;
        this.cacheInfo = cacheInfo;
    }

    @Override
    public void run() {
        if (PerfectMap.hasEnoughSpace(context, projectInfo.second)) {
            // client is static, so each run replaces the one client shared by all data
            // preparations.
            PerfectMap.DataManagerPreparer.client = PerfectMap.createHttpClient();
            final Request request = new Request.Builder()
                    .tag(PerfectMap.DataManagerPreparer.tag)
                    .url(projectInfo.second)
                    .build();

            Call call = PerfectMap.DataManagerPreparer.client.newCall(request);
            call.enqueue(new ProjectDownloadCallback(this));
        }
        else {
            PerfectMap.prepareDataManager(context, projectId, null, cacheInfo, callback);
            Log.e(PerfectMap.DataManagerPreparer.tag, "Response code= 106");
        }

    }

}
