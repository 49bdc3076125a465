package tw.melmemex.map;

import b.F;

import java.io.IOException;

/**
 * Forwards the result to MyCallback. The callback may be null, in which case the result is
 * dropped.
 */
final class ServerVersionCallback implements b.g {
    final PerfectMap.GetServerVersion.MyCallback callback;

    ServerVersionCallback(PerfectMap.GetServerVersion.MyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void a(b.f call, IOException e) {
        e.printStackTrace();
        PerfectMap.GetServerVersion.MyCallback callback;
        if ((callback = this.callback) != null) {
            callback.callback(null);
        }
    }

    @Override
    public void a(b.f call, F response) throws IOException {
        // The version string is passed on unchecked.
        String serverVrsion = response.k().p();
        PerfectMap.GetServerVersion.MyCallback callback;
        if ((callback = this.callback) != null) {
            callback.callback(serverVrsion);
        }
    }
}
