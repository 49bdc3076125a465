/*
 * Singleton entry point that gets project data and per-building map files ready before managers
 * are used. init must be called before getInstance, because the constructor reads the files
 * directory through getContext. A caller sets the host path and access key with the chained
 * setters, then calls startPrepareForDataManager. That method fetches the server version, or works
 * offline, and prepareDataManager then chooses between downloading, using local data or unpacking
 * a preloaded zip. startPrepareForMapManagerWithBuilding checks the building's SQL and XML files
 * against the stored map version. Every result and progress report is posted through the
 * main-thread handler, and pending HTTP calls are found for cancellation by their request tag.
 */
package tw.melmemex.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import tw.melmemex.map.data.Building;
import tw.melmemex.map.data.DataManager;
import tw.melmemex.map.location.LocationManager;
import tw.melmemex.map.route.RouteManager;
import tw.melmemex.utils.PerfectUtils;

@Keep
@SuppressWarnings("unused")
public final class PerfectMap {
    /**
     * Created lazily by getInstance with double-checked locking; the setters return this field for
     * chaining.
     */
    private static PerfectMap sPerfectMap;

    /**
     * Bound to the main looper, so every callback posted through it runs on the UI thread, even
     * when the work ran on a background thread or an OkHttp thread.
     */
    private static @NonNull Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the application context taken in init rather than the caller's context, so an Activity
     * passed to init is not kept alive by this static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context sContext;

    /**
     * Set once in the constructor to the app's private files directory; temp folders, project
     * roots and map files are all placed under it.
     */
    static File dataDir;

    public interface PrepareForDataManagerCallback {

        void prepareForDataManagerCallback(@NonNull Response response);
    }

    public interface PrepareForMapManagerCallback {

        void prepareForMapManagerCallback(@Nullable MapManager mapManager, @NonNull Response response);

        /**
         * currentLength and totalLength are byte counts for the building download that is in
         * progress.
         */
        void prepareForMapManagerDownloadProgress(@NonNull Building building, long currentLength, long totalLength);
    }

    public interface CheckProjectVersionCallback {

        void checkProjectVersionCallback(float serverVersion, float localVersion, @NonNull Response response);
    }


    /**
     * Also used as a path segment for the map SQL and XML files and in the version URL, so
     * changing it points at different stored data.
     */
    String mAccessKey;
    private String mHostPath;
    /**
     * When true, both prepare methods skip the network even when a connection is available.
     */
    private boolean mIsStandAlone = false;

    // key: building id, value: map manager
    Map<String, MapManager> mapManagers = new HashMap<>();

    // key: building id, value: task
    private Map<String, MapManagerPreparer> mapManagerPreparers = new HashMap<>();

    /**
     * The default version -2 is below the -1 that prepareDataManager uses for a missing server
     * version. The path stays null until setPreloadPath gets a non-empty zip path.
     */
    Pair<Float, String> preloadPath = new Pair<>(-2f, null);


    /**
     * Must run before getInstance or any getContext call; a null argument is rejected with
     * NullPointerException.
     */
    public static void init(@NonNull Context appContext) {
        if (appContext == null) {
            throw new NullPointerException("Sets null parameters");
        }
        sContext  =  appContext.getApplicationContext();
    }

    public @NonNull
    static PerfectMap getInstance() {
        if (sPerfectMap == null) {
            synchronized (PerfectMap.class) {
                if (sPerfectMap == null) {
                    sPerfectMap = new PerfectMap();
                }
            }
        }
        return sPerfectMap;
    }


    @Keep
    public static String getSDKVersion(){
        return "2.6.14";
    }

    /**
     * Needs init to have run, because getContext throws otherwise; it also gives MapDatabase the
     * base directory used by its lookups.
     */
    private PerfectMap() {
        dataDir = getContext().getFilesDir();
        MapDatabase.setBaseDirectory(dataDir);
    }


    /**
     * Cancels the tagged version request and data download calls, and deletes the shared temp
     * folder under dataDir.
     */
    @Keep
    public void cancelPrepareForDataManager() {
        GetServerVersion.cancelRequests();
        DataManagerPreparer.cancelAll();
    }

    /**
     * Does nothing when no preparer was registered for this building id. The preparer stays in the
     * map after cancelling, and a later start for the same building replaces it.
     */
    @Keep
    public void cancelPrepareForMapManager(@NonNull Building building) {
        if (building != null) {
            MapManagerPreparer task = mapManagerPreparers.get(building.getBuildingId());
            if (task != null) {
                task.cancelDownloads(building);
            }
        }
    }


    @Keep
    public void checkProjectVersion(@NonNull CheckProjectVersionCallback checkProjectVersionCallback) {
        PerfectUtils.checkNull(true,checkProjectVersionCallback);

        // Clamps the local version to at least -1, so a callback never sees a lower local value.
        float localVer = Math.max(-1, MapDatabase.getProjectVersion(getContext()));

        if (PerfectUtils.isConnected(getContext())) {
            GetServerVersion.fetch(getContext(), new VersionCheckCallback(this, localVer, checkProjectVersionCallback));
        } else {
            // Offline, the result is posted at once with -1 as the server version and
            // NetworkStatusError.
            Response response =new Response(Response.Status.Error, Response.NetworkStatusError);
            postProjectVersionResult(-1, localVer,response,checkProjectVersionCallback);
        }
    }

    synchronized void postProjectVersionResult(float serverVer,float localVer,Response response,@NonNull CheckProjectVersionCallback checkProjectVersionCallback){
        sHandler.post(new CheckVersionCallbackTask(this,checkProjectVersionCallback,serverVer,localVer,response));
    }

    @Keep
    public void clearData() {
        clearData("");
    }

    /**
     * The folder path comes from the native root-dir pattern filled with dataDir and the project
     * name; whether the delete succeeds is not reported.
     */
    @Keep
    public void clearData(@NonNull String projectName) {
        File f = new File(String.format(N_String.getRootDir(), dataDir.getAbsolutePath(), projectName));
        deleteRecursively(f);
    }

    @Keep
    public String getAccessKey() {
        return mAccessKey;
    }

    /**
     * Throws if init was never called. Callers need it from the constructor onward.
     */
    public @NonNull
    Context getContext() {
        if (sContext == null) {
            throw new RuntimeException("Please call Perfect.init" + "(context) first");
        }
        return sContext;
    }

    @Keep
    public String getHostPath() {
        return mHostPath;
    }

    /* Get map manager by building id
     *
     * @param buildingId
     *
     * @return MapManager
     */
    @Keep
    public synchronized MapManager getMapManagerByBuildingId(String buildingId) {
        return mapManagers.get(buildingId);
    }

    @Keep
    public PerfectMap setAccessKey(String accessKey) {
        this.mAccessKey = accessKey;
        // Returns the singleton rather than this; the two are the same once getInstance has built
        // the instance.
        return sPerfectMap;
    }

    @Keep
    public PerfectMap setHostPath(String hostPath) {
        this.mHostPath = hostPath;
        return sPerfectMap;
    }


    // zipPath names a zip in the app's assets holding data of version preloadVer
    @Keep
    public PerfectMap setPreloadPath(float preloadVer, String zipPath) {
        // An empty or null path is ignored and keeps the previous pair, so the preload can't be
        // cleared through this method.
        if (!PerfectUtils.isEmptyString(zipPath)) {
            preloadPath = new Pair<>(preloadVer, zipPath);
        }
        return sPerfectMap;
    }

    @Keep
    public PerfectMap setStandAlone(boolean isStandAlone) {
        mIsStandAlone = isStandAlone;
        return sPerfectMap;
    }


    @Keep
    public void startPrepareForDataManager(@NonNull PrepareForDataManagerCallback prepareForDataManagerCallback) {
        // The steps run in a fixed order: the managers are reset, earlier work is cancelled, the
        // configuration is checked, and only then does new work start. The destroy calls and the
        // cancel run even when the method then posts HostPathOrAccessKeyNotSet.
        PerfectUtils.checkNull(true,prepareForDataManagerCallback);
        // 重置所有 manager, 有需要才 new
        DataManager.destroy();
        LocationManager.destroy();
        RouteManager.destroy();
        cancelPrepareForDataManager();

        if (PerfectUtils.isEmptyString(mHostPath) || PerfectUtils.isEmptyString(mAccessKey)){
            postDataManagerResult(getContext(), prepareForDataManagerCallback, new Response(Response.Status.Error,Response.HostPathOrAccessKeyNotSet));
            return;
        }
        // In stand-alone mode or offline, the decision runs on a new thread without a server
        // version, keeping disk and zip work off the caller's thread.
        if (!mIsStandAlone && PerfectUtils.isConnected(getContext())) {
            GetServerVersion.fetch(getContext(), new PrepareDataCallback(this,prepareForDataManagerCallback));
        } else {
            // handle data in new thread
            new Thread(new PrepareDataTask(this,prepareForDataManagerCallback)).start();
        }
    }


    @Keep
    public void startPrepareForMapManagerWithBuilding(@NonNull Building building, @NonNull PrepareForMapManagerCallback prepareForMapManagerCallback) {
        // Cancels any earlier preparation for the same building first, so its temp folder and
        // tagged calls are cleared before new work starts.
        PerfectUtils.checkNull(true ,building, prepareForMapManagerCallback);

        // 重置 manager, 有需要才 new
        RouteManager.destroy();

        cancelPrepareForMapManager(building);

        // Both file paths are built from the native patterns with dataDir, the access key and the
        // building id. Changing the access key therefore looks for different files.
        File sqlFile = new File(String.format(N_String.getMapSQL(), dataDir.getAbsolutePath(), this.mAccessKey, building.getBuildingId()));
        File xmlFile = new File(String.format(N_String.getMapXML(), dataDir.getAbsolutePath(), this.mAccessKey, building.getBuildingId()));
        // Ready at once only when both files exist and the building's version is not newer than
        // the stored map version. Example: stored 3 and building 3 gives Ready; building 4 goes on
        // to a download or the offline checks.
        if (sqlFile.exists() && xmlFile.exists() && !(building.getVer() > MapDatabase.getMapVersion(getContext(), building.getBuildingId()))) {
            postMapManagerResult(getContext(),building,prepareForMapManagerCallback, new Response(Response.Status.Ready, Response.Ready));
            return;
        }
        if (!mIsStandAlone && PerfectUtils.isConnected(getContext())) {
            MapManagerPreparer mapManagerPreparer = new MapManagerPreparer();
            // Registers the preparer before starting it, so cancelPrepareForMapManager can reach
            // it while the download runs.
            mapManagerPreparers.put(building.getBuildingId(), mapManagerPreparer);
            mapManagerPreparer.prepare(getContext(), building, prepareForMapManagerCallback);
            return;
        }
        // Offline with stale but present files still reports Ready, with IsOfflineState; missing
        // files report PrepareForMapManagerFailed.
        if (sqlFile.exists() && xmlFile.exists()) {
            postMapManagerResult(getContext(),building,prepareForMapManagerCallback, new Response(Response.Status.Ready, Response.IsOfflineState));
        } else {
            postMapManagerResult(getContext(),building,prepareForMapManagerCallback,  new Response(Response.Status.Error, Response.PrepareForMapManagerFailed));
        }
    }


    // HTTP client with a 10 s timeout
    static OkHttpClient createHttpClient() {
        // Every call builds a separate client, so each tagged cancel can only reach calls made on
        // the client its owner stored.
        return new OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Keeps one pending version request. fetch cancels any earlier one, then replaces the static
     * client, and the URL needs the host path and access key to be set.
     */
    static class GetServerVersion {
        private final static String tag = "GetServerVersion";
        private static OkHttpClient client;

        interface MyCallback {
            void callback(@Nullable String projectVer);
        }

        public static void fetch(final Context context, final MyCallback callback) {
            cancelRequests();

            client = createHttpClient();

            Request request = new Request.Builder()
                    .tag(tag)
                    .url(String.format(N_String.getJasonUrl(), PerfectMap.getInstance().getHostPath(), PerfectMap.getInstance().getAccessKey()))
                    .build();

            client.newCall(request).enqueue(new ServerVersionCallback(callback));

        }

        public static void cancelRequests() {
            if (client != null) {
                // Checks both the queued and the running calls, because a request may not have
                // started yet when the cancel arrives. Only calls tagged with this class's tag are
                // touched.
                for (Call call : client.dispatcher().queuedCalls()) {
                    if (call.request().tag().equals(tag)) {
                        call.cancel();
                    }
                }
                for (Call call : client.dispatcher().runningCalls()) {
                    if (call.request().tag().equals(tag)) {
                        call.cancel();
                    }
                }
            }
        }
    }

    /**
     * Tracks project data downloads by tag and clears the shared "temp" folder under dataDir
     * whenever they are cancelled.
     */
    static class DataManagerPreparer {

        final static String tag = "DataManagerPreparer";
        static OkHttpClient client;

        public static void cancelAll() {
            if (client != null) {
                for (Call call : client.dispatcher().queuedCalls()) {
                    if (call.request().tag().equals(tag)) {
                        call.cancel();
                    }
                }
                for (Call call : client.dispatcher().runningCalls()) {
                    if (call.request().tag().equals(tag)) {
                        call.cancel();
                    }
                }
            }
            final String tempPath = dataDir + File.separator + "temp";
            deleteRecursively(new File(tempPath));
        }

        public static void prepare(final Context context, final String platform, @NonNull final Pair<Float, String> latestVersion, @NonNull final Pair<Float, String> localVersion, @NonNull PrepareForDataManagerCallback prepareForDataManagerCallback) {
            // Cancels first, so a new project download never runs alongside an older one that is
            // still writing into the temp folder.
            cancelAll();

            new Thread(new ProjectDownloadTask(context, latestVersion, prepareForDataManagerCallback, platform, localVersion)).start();
        }
    }


    /**
     * One instance per building, registered in mapManagers' sibling map. Its tag is the simple
     * class name, and its temp folder is dataDir/temp_<building id>; building "B1", for example,
     * uses temp_B1.
     */
    class MapManagerPreparer {
        final PerfectMap map = PerfectMap.this;
        OkHttpClient client;

        final String tag = MapManagerPreparer.class.getSimpleName();

        private MapManagerPreparer() {
        }

        public void prepare(final Context context, @NonNull Building building, @NonNull PrepareForMapManagerCallback callback) {
            cancelDownloads(building);
            // The download URL comes from the project database. An empty result posts
            // DownloadUrlError without starting any thread.
            String url = MapDatabase.getBuildingFile(context, building.getBuildingId());
            if (!PerfectUtils.isEmptyString(url)) {
                new Thread(new BuildingDownloadTask(this,context,url,building,callback)).start();
            } else {
                postMapManagerResult(context,building,callback, new Response(Response.Status.Error, Response.DownloadUrlError));
            }
        }

        public void cancelDownloads(Building building) {
            if (client != null) {
                for (Call call : client.dispatcher().queuedCalls()) {
                    if (call.request().tag().equals(tag)) {
                        call.cancel();
                    }
                }
                for (Call call : client.dispatcher().runningCalls()) {
                    if (call.request().tag().equals(tag)) {
                        call.cancel();
                    }
                }
            }
            final String tempPath = dataDir + File.separator + "temp_" + building.getBuildingId();
            PerfectMap.deleteRecursively(new File(tempPath));
        }
    }

    // Chooses between server data, local data and the preloaded zip by comparing their versions
    static void prepareDataManager(Context context, String projectName, String serverVersionJson,
            Pair<Float, String> preload, PrepareForDataManagerCallback callback) {
        // A response that is missing or can't be parsed becomes version -1, so local or preloaded
        // data can still win the comparison below.
        Pair<Float, String> serverVersion = parseServerVersion(serverVersionJson);
        Float noVersion = -1f;
        if (serverVersion == null) {
            serverVersion = new Pair<>(noVersion, null);
        }
        Pair<Float, String> localVersion = new Pair<>(MapDatabase.getProjectVersion(context), null);

        float localVer = localVersion.first;
        float serverVer = serverVersion.first;
        float preloadVer = preload.first;

        // 0: download from server, 1: use local data, 2: unpack preloaded zip
        int action;
        // The highest version wins. A tie between server and preload goes to the preload, and a
        // tie with local keeps local. Examples: local 3, server 2, preload 1 gives 1; local 1,
        // server 3, preload 2 gives 0; local 2, server 3, preload 4 gives 2; local 1, server 2,
        // preload 2 gives 2.
        if (localVer >= serverVer) {
            action = preloadVer > localVer ? 2 : 1;
        } else if (!(preloadVer >= serverVer)) {
            action = localVer >= preloadVer && !(serverVer > localVer) ? 1 : 0;
        } else {
            action = preloadVer > localVer ? 2 : 1;
        }

        if (action == 0) {
            // A download chosen while no server version was known cannot proceed, so it is
            // reported as NetworkStatusError.
            if (serverVersion.first.equals(noVersion)) {
                getInstance().postDataManagerResult(context, callback, new Response(Response.Status.Error, Response.NetworkStatusError));
            } else {
                DataManagerPreparer.prepare(context, projectName, serverVersion, preload, callback);
            }
        } else if (action == 1) {
            getInstance().postDataManagerResult(context, callback, new Response(Response.Status.Ready, Response.IsOfflineState));
        } else {
            Response.Status status = Response.Status.Ready;
            int responseCode = Response.IsPreloadState;
            // A folder named after the current time in milliseconds keeps each unpack apart; the
            // finally block removes it whether the unpack succeeds or fails.
            String tempPath = dataDir + File.separator + System.currentTimeMillis();
            File tempDir = new File(tempPath);
            if (!tempDir.exists()) {
                tempDir.mkdir();
            }
            try {
                // copy the zip out of the assets before unpacking it
                File zipPath = new File(tempPath, preload.second);
                try (InputStream inputStream = context.getAssets().open(preload.second);
                     FileOutputStream outputStream = new FileOutputStream(zipPath)) {
                    // Copies in 4096-byte chunks until read returns -1, because zip4j needs a real
                    // file rather than an asset stream.
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                }

                ZipFile zipFile = new ZipFile(zipPath);
                // Makes zip4j decode entry names as GBK, so names stored in that encoding come out
                // right on extraction.
                zipFile.setFileNameCharset("GBK");
                if (!zipFile.isValidZipFile()) {
                    status = Response.Status.Error;
                    responseCode = Response.ZipFileNotValid;
                } else {
                    String rootPath = String.format(N_String.getRootDir(), dataDir.getAbsolutePath(), projectName);
                    File rootDir = new File(rootPath);
                    if (!rootDir.exists()) {
                        rootDir.mkdir();
                    }
                    // Extraction happens only when free space is more than twice the uncompressed
                    // size; otherwise the result is StorageSpaceNotEnough and nothing is written
                    // into the root folder.
                    if (hasEnoughSpaceForZip(context, zipFile)) {
                        zipFile.extractAll(rootPath);
                    } else {
                        status = Response.Status.Error;
                        responseCode = Response.StorageSpaceNotEnough;
                    }
                }
            } catch (IOException | ZipException e) {
                e.printStackTrace();
                status = Response.Status.Error;
                responseCode = Response.ZipFileUnknownError;
            } finally {
                deleteRecursively(new File(tempPath));
            }
            getInstance().postDataManagerResult(context, callback, new Response(status, responseCode));
        }
    }

    /**
     * Sends a blocking HEAD request, so it must not be called on the main thread. The file needs
     * free space above twice its Content-Length; for example, 100 MB needs more than 200 MB free.
     * An unknown length, which OkHttp reports as -1, gives -2 here. An IOException returns false.
     */
    static boolean hasEnoughSpace(Context context, String url) {
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .head()
                .build();

        okhttp3.Response response = null;
        try {
            response = client.newCall(request).execute();

            long totalZipSpace = response.body().contentLength();
            long freeDataSpace = dataDir.getFreeSpace();
            return freeDataSpace > (totalZipSpace * 2);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return false;
    }

    /**
     * Sums the uncompressed sizes of all entries and needs free space above twice that total.
     * Example: entries of 30 MB and 20 MB need more than 100 MB free.
     */
    static boolean hasEnoughSpaceForZip(Context context, ZipFile zipFile) throws ZipException {
        List<?> fileHeaderList = zipFile.getFileHeaders();
        long size = 0;
        for (int i = 0; i < fileHeaderList.size(); i++) {
            FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
            size += fileHeader.getUncompressedSize();
        }
        long freeDataSpace = dataDir.getFreeSpace();
        return freeDataSpace > (size * 2);

    }


    /**
     * Empties a folder depth-first and then deletes the folder itself. A plain file has no
     * listing, so only the final delete runs. The result reflects just that last delete, and a
     * missing path returns false.
     */
    static boolean deleteRecursively(File f) {
        if (f.exists()) {
            final File[] files = f.listFiles();

            for (File eachF : files != null ? files : new File[0]) {
                if (eachF.isDirectory()) {
                    deleteRecursively(eachF);
                } else {
                    eachF.delete();
                }
            }
        }
        return f.delete();
    }


    /**
     * Posts the result to the main thread, so the callback never runs on the download or HTTP
     * thread.
     */
    final synchronized void postDataManagerResult(Context context, PrepareForDataManagerCallback callback, Response response) {
        sHandler.post(new PrepareResultTask(this,callback,response));
    }


    synchronized void postMapManagerResult(final Context context,Building building,final PrepareForMapManagerCallback callback,  Response response) {

        sHandler.post(new MapManagerTask(this,response,building,context,callback));
    }

    /**
     * Static, so download code can report progress without holding the instance; like the other
     * results, it is delivered on the main thread.
     */
    synchronized  static  void  postMapManagerProgress(final Context context,final Building building,final PrepareForMapManagerCallback callback,long bytesDone ,long totalBytes){

        sHandler.post(new DownloadProgressTask(callback, building, bytesDone, totalBytes));
    }


    /**
     * Reads "ver" through getString and parses it as a float, so both "2.5" and 2.5 work. Any
     * failure, such as bad JSON, a missing key or a non-numeric version, returns null instead of
     * throwing.
     */
    static Pair<Float, String> parseServerVersion(String serverVer) {
        Pair<Float, String> version;
        try {
            // expects an object with "ver" and "db" fields
            JSONObject json = new JSONObject(serverVer);
            float ver = Float.valueOf(json.getString("ver"));
            String db = json.getString("db");

            version = new Pair<>(ver, db);

        } catch (Exception e) {
            e.printStackTrace();
            version = null;

        }
        return version;
    }



}
