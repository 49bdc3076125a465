/*
 * Turns a server version string into a project-version result using the first value from
 * parseServerVersion; a null parse is handled as a first value of -1. A value of -1 reports
 * GetVersionFailed with version -1, and any other value reports Ready with that version. Both
 * results carry defaultVersion as the fallback.
 */
package tw.melmemex.map;

import androidx.core.util.Pair;

class VersionCheckCallback implements PerfectMap.GetServerVersion.MyCallback {

    final PerfectMap map;
    final float defaultVersion;
    final PerfectMap.CheckProjectVersionCallback checkCallback;

    VersionCheckCallback(PerfectMap map, float defaultVersion, PerfectMap.CheckProjectVersionCallback checkCallback) {
        this.map = map;
        this.defaultVersion = defaultVersion;
        this.checkCallback = checkCallback;
    }

    @Override
    public void callback(String serverVersion) {
        Pair<Float, String> versions = PerfectMap.parseServerVersion(serverVersion);
        if (versions == null) {
            versions = new Pair<>(-1f, null);
        }
        // Example: a string that fails to parse gives (-1, null) and so GetVersionFailed; a parsed
        // 3.0 is posted as Ready with version 3.0.
        if (versions.first == -1) {
            map.postProjectVersionResult(-1f, defaultVersion,
                    new Response(Response.Status.Error, Response.GetVersionFailed), checkCallback);
        }
        else {
            map.postProjectVersionResult(versions.first, defaultVersion,
                    new Response(Response.Status.Ready, Response.Ready), checkCallback);
        }
    }

}
