/*
 * Describes a facility icon placed on a floor by its top-left offset and pixel size. A center
 * point is derived once in the constructor and handed out through getMapPoint. Floor and lookups
 * by id go through DataManager.
 */
package tw.melmemex.map.data;

import tw.melmemex.map.MapPoint;

/**
 * Facility item.
 */
public class Facility extends DataItem {

    private MapPoint mapPoint;
    /**
     * Fixed at construction from left, top, width and height; never updated afterwards, since the
     * position fields have no setters.
     */
    private MapPoint centerPoint;
    private String iconPath;
    private int width;
    private int height;
    private float left;
    private float top;
    private String facilityId;
    private String buildingId;
    private String floorId;
    private String name;

    public Facility(String facilityId, String buildingId,
             String floorId, float left, float top, String iconPath,
             int width, int height, String name) {
        this.facilityId = facilityId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.left = left;
        this.top = top;
        this.name = name;
        this.iconPath = iconPath;
        this.width = width;
        this.height = height;
        // The half-sizes use integer division before being added to the float offsets: left 10
        // with width 5 gives x 12.0, not 12.5.
        this.centerPoint = new MapPoint(floorId, left + width / 2, top + height / 2);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Facility) && ((Facility) o).getFacilityId().equals(this.facilityId);
    }

    public String getBuildingId() {
        return this.buildingId;
    }

    /**
     * Looks the id up through DataManager and does not use this instance's own fields.
     */
    public Facility getFacilityById(String id) {
        return DataManager.getInstance().findFacilityById(id);
    }

    public String getFacilityId() {
        return this.facilityId;
    }

    public Floor getFloor() {
        return DataManager.getInstance().findFloorById(floorId);
    }

    public String getFloorId() {
        return this.floorId;
    }

    public int getHeight() {
        return height;
    }

    public String getIconPath() {
        return iconPath;
    }

    public MapPoint getMapPoint() {
        // Copies the stored center, passing the previously returned point back into copy, and
        // remembers the result for the next call.
        mapPoint = centerPoint.copy(mapPoint);
        return mapPoint;
    }

    public String getName() {
        return this.name;
    }


    public int getWidth() {
        return width;
    }
}
