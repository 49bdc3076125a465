/*
 * Handles the HTTP result of a project download. The body is written to a temp zip, which is
 * checked and extracted into the project's root directory, and the temp directory is then removed.
 * Success reports Ready through postDataManagerResult. Any error in the zip stage instead reruns
 * prepareDataManager with a null server version and cacheInfo, and logs the code. A connection
 * failure reports ConnectFailed directly.
 */
package tw.melmemex.map;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.Callback;

class ProjectDownloadCallback implements Callback {

    final ProjectDownloadTask task;

    ProjectDownloadCallback(ProjectDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        PerfectMap map = PerfectMap.getInstance();
        map.postDataManagerResult(task.context, task.callback, new Response(Response.Status.Error, Response.ConnectFailed));
    }

    @Override
    public void onResponse(Call call, okhttp3.Response response) throws IOException {
        Response.Status status = Response.Status.Ready;
        int responseCode = Response.Ready;

        // The temp folder name is fixed and does not include the project, so every project
        // download uses the same temp.zip path.
        String tempDir = PerfectMap.dataDir + File.separator + "temp";
        File dir = new File(tempDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String path = tempDir + "/temp.zip";
        FileOutputStream stream = new FileOutputStream(path);

        // The whole body is written in one call, so no progress is posted for projects. A read or
        // write error closes the file, removes the temp directory and reports Error 109.
        try {
            // bytes() first reads the whole body into memory, so memory use grows with the size of
            // the archive.
            stream.write(response.body().bytes());
        } catch (IOException e) {
            stream.close();
            PerfectMap.deleteRecursively(dir);
            // onFailure posts ConnectFailed through getInstance(); the return keeps extraction
            // from running on a partial file.
            onFailure(call, e);
            return;
        }

        stream.flush();
        stream.close();

        try {
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(path);
            zipFile.setFileNameCharset("GBK");
            if (!zipFile.isValidZipFile()) {
                status = Response.Status.Error;
                responseCode = Response.ZipFileNotValid;
            }
            else {
                // The root directory is formatted from the data directory and projectId; the
                // building callback uses the access key in this position.
                String dirPath = String.format(N_String.getRootDir(), PerfectMap.dataDir.getAbsolutePath(), task.projectId);
                File buildingDir = new File(dirPath);
                if (!buildingDir.exists()) {
                    buildingDir.mkdir();
                }
                // The path check runs before the space check and extraction, so a rejected archive
                // has nothing extracted.
                if (!entriesStayInside(path, dirPath)) {
                    status = Response.Status.Error;
                    responseCode = Response.ZipFileUnknownError;
                }
                else if (PerfectMap.hasEnoughSpaceForZip(task.context, zipFile)) {
                    zipFile.extractAll(dirPath);
                }
                else {
                    status = Response.Status.Error;
                    responseCode = Response.StorageSpaceNotEnough;
                }
            }
        } catch (ZipException zipException) {
            zipException.printStackTrace();
            status = Response.Status.Error;
            responseCode = Response.ZipFileUnknownError;
        }
        finally {
            // delete temp directory
            PerfectMap.deleteRecursively(new File(tempDir));
        }

        if (status == Response.Status.Ready) {
            PerfectMap map = PerfectMap.getInstance();
            map.postDataManagerResult(task.context, task.callback, new Response(status, responseCode));
        }
        else {
            // The callback gets whatever this fallback preparation reports, not the zip error
            // code, which appears only in the log.
            PerfectMap.prepareDataManager(task.context, task.projectId, null, task.cacheInfo, task.callback);
            Log.e(PerfectMap.DataManagerPreparer.tag, "Response code= " + responseCode);
        }
    }

    /**
     * Same check as in the building callback: entry "a/b.txt" under /d/p resolves to /d/p/a/b.txt
     * and passes, while "../../x" escapes and returns false. An archive with no entries returns
     * true, and any I/O or runtime error returns false.
     */
    private static boolean entriesStayInside(String zipPath, String dirPath) {
        try (ZipFile archive = new ZipFile(new File(zipPath), Charset.forName("GBK"))) {
            String base = new File(dirPath).getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = archive.entries();
            while (entries.hasMoreElements()) {
                String target = new File(dirPath, entries.nextElement().getName()).getCanonicalPath();
                if (!(target + File.separator).startsWith(base)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
