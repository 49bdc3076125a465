/*
 * Pairs a coarse Status with a numeric code; both are final once the Response is built. The codes
 * fall into the ranges 0–3, 100–111, 201–202, 300–305 and 400–404. PerfectMap pairs Ready status
 * with Ready, IsOfflineState or IsPreloadState, and pairs Error with the other codes it posts,
 * such as NetworkStatusError or ZipFileNotValid.
 */
package tw.melmemex.map;

import androidx.annotation.Keep;

@Keep
public class Response {
    public static final int Ready = 0;
    public static final int Other = 1;
    public static final int HaveNullParameter = 2;
    public static final int ShouldDownloadBuildingDataFirst = 3;
    /**
     * Declared out of order: its value 202 sits in the 2xx range beside GetFloorDataFailed.
     */
    public static final int ShouldPrepareMapManagerFirst = 202;
    public static final int GetVersionFailed = 101;
    public static final int IsOfflineState = 102;
    public static final int IsPreloadState = 103;
    public static final int ZipFileNotValid = 104;
    public static final int ZipFileUnknownError = 105;
    public static final int StorageSpaceNotEnough = 106;
    public static final int StorageNotMounted = 107;
    public static final int NetworkStatusError = 108;
    public static final int ConnectFailed = 109;
    public static final int DownloadUrlError = 110;
    public static final int PrepareForMapManagerFailed = 111;
    /**
     * Declared after 111 but valued 100, the start of the 1xx range.
     */
    public static final int HostPathOrAccessKeyNotSet = 100;
    public static final int GetFloorDataFailed = 201;
    public static final int DeviceNotSupportedBLE = 300;
    public static final int BluetoothNotEnabled = 301;
    public static final int GPSNotEnabled = 302;
    public static final int NotFindBeacons = 303;
    public static final int NotFindUserLocation = 304;
    public static final int ProjectNotSupportedLocation = 305;
    public static final int RouteCancel = 400;
    public static final int RouteFailed = 401;
    public static final int LastStartRouteTaskStillRunning = 402;
    public static final int EmptyRouteSteps = 403;
    public static final int RouteNotContainLocationFloor = 404;

    /**
     * Public and final, so receivers read both values directly and can't change them after
     * construction.
     */
    public final Status status;
    public final int responseCode;


    @Keep
    public enum Status {
        Ready,
        Info,
        Error
    }

    public Response(Status status, int responseCode) {
        this.status = status;
        this.responseCode = responseCode;
    }
}
