/*
 * Handles the HTTP result of a building download. The body is streamed into a temp zip for that
 * building, checked and extracted into the building's directory, and the outcome goes back as one
 * Response through postMapManagerResult. The status starts as Ready and is replaced by whichever
 * check fails. The temp directory is removed whether extraction succeeds or not, and a transfer
 * failure is routed to onFailure, which reports ConnectFailed.
 */
package tw.melmemex.map;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.Callback;

class BuildingDownloadCallback implements Callback {

    final BuildingDownloadTask task;

    BuildingDownloadCallback(BuildingDownloadTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
        task.holder.map.postMapManagerResult(task.context, task.building, task.callback,
                new Response(Response.Status.Error, Response.ConnectFailed));
    }

    @Override
    public void onResponse(Call call, okhttp3.Response response) throws IOException {
        Response.Status status = Response.Status.Ready;
        int responseCode = Response.Ready;

        // The temp directory name includes the building ID, so different buildings download into
        // separate folders. mkdir creates only the last level, so dataDir must already exist, or
        // opening the FileOutputStream below throws.
        String tempDir = PerfectMap.dataDir + File.separator + "temp_" + task.building.getBuildingId();
        File dir = new File(tempDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String path = tempDir + "/temp.zip";
        FileOutputStream stream = new FileOutputStream(path);

        InputStream is = response.body().byteStream();
        int len = 0;
        byte[] buf = new byte[1024 * 4];
        // Progress is posted after every 4 KiB chunk, with the running total. A read or write
        // error partway closes both streams, removes the temp directory and reports Error 109.
        long readBytes = 0, totalBytes = response.body().contentLength();
        try {
            while ((len = is.read(buf)) != -1) {
                readBytes += len;
                stream.write(buf, 0, len);
                PerfectMap.postMapManagerProgress(task.context, task.building, task.callback,
                        readBytes, totalBytes);
            }
        } catch (IOException e) {
            stream.close();
            is.close();
            PerfectMap.deleteRecursively(dir);
            // The return keeps the extraction step from running on a partially written zip.
            onFailure(call, e);
            return;
        }

        stream.flush();
        stream.close();
        is.close();

        try {
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(path);
            // Entry names are decoded as GBK, the same charset entriesStayInside uses, so the path
            // check and extraction see the same names.
            zipFile.setFileNameCharset("GBK");
            // Result codes: 104 when the zip is not valid, 105 when an entry would leave dirPath
            // or the archive throws, 106 when space is short.
            if (!zipFile.isValidZipFile()) {
                status = Response.Status.Error;
                responseCode = Response.ZipFileNotValid;
            }
            else {
                // The building's folder sits under the root directory, which is formatted from the
                // data directory and the access key. mkdir does not create that root directory if
                // it is missing.
                String dirPath = String.format(N_String.getRootDir(), PerfectMap.dataDir.getAbsolutePath(), task.holder.map.mAccessKey) + File.separator + task.building.getBuildingId();
                File buildingDir = new File(dirPath);
                if (!buildingDir.exists()) {
                    buildingDir.mkdir();
                }
                // The path check runs before the space check and extraction, so an archive with
                // any escaping entry has nothing extracted.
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
        // Each download that gets this far posts exactly one result; success is sent as
        // Ready/Ready.
        task.holder.map.postMapManagerResult(task.context, task.building, task.callback,
                new Response(status, responseCode));
    }

    /**
     * Returns true only if every entry name, resolved against dirPath and made canonical, lies
     * inside dirPath's canonical path. A separator is appended to both sides, so a sibling such as
     * /d/b12 does not pass as inside /d/b1. Example: entry "../x" under /d/b1 resolves to /d/x,
     * and "/d/x/" does not start with "/d/b1/", so the result is false. An archive with no entries
     * passes, and any I/O or runtime error returns false.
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
