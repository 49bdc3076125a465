/*
 * Adapts an OkHttp Callback to a one-argument callback. A response passes on its body text, and a
 * network failure prints the stack trace and passes null.
 */
package tw.melmemex.map;

import okhttp3.Call;
import okhttp3.Callback;

import java.io.IOException;

final class ServerVersionCallback implements Callback {
    final PerfectMap.GetServerVersion.MyCallback callback;

    ServerVersionCallback(PerfectMap.GetServerVersion.MyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        if (callback != null) {
            callback.callback(null);
        }
    }

    @Override
    public void onResponse(Call call, okhttp3.Response response) throws IOException {
        // string() reads the whole body into memory; the status code is not inspected, so every
        // response that arrives, whatever its code, reaches the callback as text.
        String serverVersion = response.body().string();
        if (callback != null) {
            callback.callback(serverVersion);
        }
    }
}
