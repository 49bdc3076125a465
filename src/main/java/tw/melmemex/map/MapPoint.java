/*
 * Holds a mutable position on one floor: x/y in pixels, a floor id, and an integer type tag
 * limited by the Type annotation. Equality and hashing cover all four values, so two points at the
 * same coordinates but on different floors or with different types are not equal.
 * computeDistanceBetween measures straight-line distance only within one floor and converts pixels
 * to meters with PerfectConstant.PIXEL_PER_METER. The two copy methods carry over all four values,
 * one into a new object and one into an object the caller supplies.
 */
package tw.melmemex.map;

import android.graphics.PointF;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;
import java.util.Objects;

import tw.melmemex.map.data.Floor;

public class MapPoint implements Serializable {
    public static final int TYPE_NONE = -1;
    public static final int TYPE_EXHIBITOR = -2;
    public static final int TYPE_USER_LOCATION = -3;

    public static final int TYPE_WALL = 0;
    public static final int TYPE_ESCALATOR = 5;
    public static final int TYPE_ELEVATOR = 8;
    public static final int TYPE_ENTRANCE_IN = 11;
    public static final int TYPE_ENTRANCE_OUT = 12;
    public static final int TYPE_ENTRANCE = 13;

    public static final int UNIT_PIXEL = 0;
    public static final int UNIT_METER = 1;

    private String floorId;

    private float x;
    private float y;
    private int type = TYPE_NONE;


    /**
     * Returns -1 when the floor ids differ and 0 for a unit outside the two constants; mapPoint1
     * must have a non-null floor id. Example: (0,0) and (30,40) on one floor give 50 pixels, or 50
     * / 20 = 2.5 meters.
     */
    public static float computeDistanceBetween(@NonNull MapPoint mapPoint1, @NonNull MapPoint mapPoint2, @Unit int unit) {
        if (!mapPoint1.floorId.equals(mapPoint2.floorId)) {
            return -1;
        }
        float distance = (float)Math.hypot(mapPoint1.getX() - mapPoint2.getX(), mapPoint1.getY() - mapPoint2.getY());
        switch (unit) {
            case UNIT_PIXEL:
                return distance;

            case UNIT_METER:
                return distance / PerfectConstant.PIXEL_PER_METER;

            default:
                return 0;
        }
    }


    public MapPoint(String floorId, float x, float y) {
        this.floorId = floorId;
        this.x = x;
        this.y = y;
    }

    public MapPoint copy() {
        MapPoint mapPoint = new MapPoint(floorId, x, y);
        mapPoint.setType(type);
        return mapPoint;
    }


    @Override
    public boolean equals(Object object) {
        if (object instanceof MapPoint) {
            MapPoint mapPoint = (MapPoint)object;
            return mapPoint.getFloorId().equals(floorId) && mapPoint.getX() == x && mapPoint.getY() == y && mapPoint.getType() == type;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(floorId, x, y, type);
    }


    public Floor getFloor() {
        return Floor.getFloorById(floorId);
    }

    public String getFloorId() {
        return floorId;
    }

    public PointF getPointF() {
        return new PointF(x, y);
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }


    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public void setType(@Type int type) {
        this.type = type;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setY(float y) {
        this.y = y;
    }


    @Override
    public String toString() {
        // Coordinates are cut to int rather than rounded, so x = 12.9 prints as 12, giving for
        // example "(F1_12,7)". Locale.ENGLISH keeps the digits ASCII whatever the device locale
        // is.
        return String.format(Locale.ENGLISH, "(%s_%d,%d)", floorId, (int)x, (int)y);
    }


    /**
     * Writes this point into the given object and returns it, creating one only when null is
     * passed, so a caller can reuse a single instance across many calls.
     */
    public MapPoint copy(@Nullable MapPoint mapPoint) {
        if (mapPoint == null) {
            mapPoint = new MapPoint(floorId, x, y);
        }
        mapPoint.setFloorId(floorId);
        mapPoint.setXY(x, y);
        mapPoint.setType(type);
        return mapPoint;
    }


    /**
     * Source retention means only lint checks that setType gets one of these constants; nothing
     * checks the value at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef ({TYPE_NONE, TYPE_EXHIBITOR, TYPE_USER_LOCATION, TYPE_WALL, TYPE_ESCALATOR, TYPE_ELEVATOR,
            TYPE_ENTRANCE_IN, TYPE_ENTRANCE_OUT, TYPE_ENTRANCE})
    public @interface Type {}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNIT_PIXEL, UNIT_METER})
    public @interface Unit {}
}
