/*
 * Holds fixed tuning values. MapPoint divides pixel distances by PIXEL_PER_METER, so 40 pixels
 * becomes 2 meters.
 */
package tw.melmemex.map;

public class PerfectConstant {

    public static final float METER_PER_SEC = 1.4f;                 // 每秒幾公尺
    public static final int PIXEL_PER_METER = 20;                   // 每公尺幾 pixel
    public static final int MERGE_DIRECTION_METERS = 3;
    public static final int MIN_LOCATION_TOLERANCE = 6;

    public static final int MIN_VISIBLE_METERS = 20;
    public static final int MERGE_ARRIVE_FACILITY_METERS = 5;



    public static final String DEF_BEACON_GROUP = "-1";
}
