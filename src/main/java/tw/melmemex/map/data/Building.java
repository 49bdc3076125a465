/*
 * Holds a building's id, name and version. Each list getter asks the shared DataManager for items
 * filtered by this building's id on every call, so nothing is cached here and results follow the
 * manager's current data. Equality depends only on the building id.
 */
package tw.melmemex.map.data;

import java.util.List;

/**
 * Building data
 *
 */
public class Building extends DataItem {
    private String buildingId;
    private String buildingName;

    private float ver;

    public Building(String buildingId, float ver, int reserved, String buildingName) {
        this.buildingId = buildingId;
        this.ver = ver;
        this.buildingName = buildingName;
    }

    public static Building getBuildingById(String buildingId) {
        return DataManager.getInstance().findBuildingById(buildingId);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Building)) {
            return false;
        }

        // The call goes through the other building's id, so that id must be non-null; name and
        // version are ignored.
        return ((Building)other).getBuildingId().equals(buildingId);
    }

    public List<Beacon> getBeacons() {
        return DataManager.getInstance().filterBeaconsByBuilding(buildingId);
    }

    public String getBuildingId() {
        return buildingId;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public List<ExhibitorCategory> getExhibitorCategories() {
        // Categories come from a manager method keyed by building id, not from a filter over this
        // object's own data.
        return DataManager.getInstance().getExhibitorCategoriesByBuilding(buildingId);
    }

    public List<Exhibitor> getExhibitors() {
        return DataManager.getInstance().filterExhibitorsByBuilding(buildingId);
    }

    public List<Facility> getFacilities() {
        return DataManager.getInstance().filterFacilitiesByBuilding(buildingId);
    }

    public List<Floor> getFloors() {
        return DataManager.getInstance().filterFloorsByBuilding(buildingId);
    }

    public float getVer() {
        return ver;
    }
}
