/*
 * Describes one floor of a building: its size, north value and owning building id. Every related
 * collection is fetched from DataManager by this floor's id. Floor ordering is delegated to
 * DataManager as well.
 */
package tw.melmemex.map.data;

import java.util.List;

public class Floor extends DataItem {
    private String floorId;
    private String floorName;
    private String buildingId;
    private int width;
    private int height;
    /**
     * Stored exactly as given to the constructor; this class does no conversion or range check on
     * it.
     */
    private float north;

    public Floor(String floorId, String floorName, int width, int height, float north, String buildingId) {
        this.floorId = floorId;
        this.floorName = floorName;
        this.width = width;
        this.height = height;
        this.north = north;
        this.buildingId = buildingId;
    }

    /**
     * Its signature matches Comparator<Floor>.compare, so Floor::compareFloor can serve as a
     * comparator; the ordering rule itself comes from DataManager.
     */
    public static int compareFloor(Floor f1, Floor f2) {
        return DataManager.getInstance().compareFloors(f1, f2);
    }

    public static Floor getFloorById(String id) {
        return DataManager.getInstance().findFloorById(id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on floorId.
        return (o instanceof Floor) && ((Floor) o).getFloorId().equals(this.floorId);
    }

    /**
     * Beacons, exhibitors, categories and facilities are looked up by this floor's id on every
     * call; none are cached in this object.
     */
    public List<Beacon> getBeacons() {
        return DataManager.getInstance().filterBeaconsByFloor(this.floorId);
    }

    public Building getBuilding() {
        return DataManager.getInstance().findBuildingById(buildingId);
    }

    public String getBuildingId() {
        return buildingId;
    }

    public List<ExhibitorCategory> getExhibitorCategories() {

        return DataManager.getInstance().getExhibitorCategoriesByFloor(floorId);
    }

    public List<Exhibitor> getExhibitors() {
        return DataManager.getInstance().getExhibitorsByFloor(floorId);
    }

    public List<Facility> getFacilities() {
        return DataManager.getInstance().filterFacilitiesByFloor(floorId);
    }

    public String getFloorId() {
        return floorId;
    }

    public String getFloorName() {
        return floorName;
    }

    public int getHeight() {
        return height;
    }

    public float getNorth() {
        return north;
    }

    public int getWidth() {
        return width;
    }
}
