/*
 * Names an exhibitor category by id. It lists the category's exhibitors by asking DataManager to
 * filter on the category id. Optional building or floor narrowing is then done locally on that
 * returned list.
 */
package tw.melmemex.map.data;

import java.util.List;

public class ExhibitorCategory extends DataItem {
    private String categoryId;
    private String categoryName;

    public ExhibitorCategory(String categoryId, String categoryName) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    public static ExhibitorCategory getExhibitorCategoryById(String id) {
        return DataManager.getInstance().findExhibitorCategoryById(id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on categoryId.
        return (o instanceof ExhibitorCategory) && ((ExhibitorCategory) o).getCategoryId().equals(this.categoryId);
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Exhibitor> getExhibitors() {
        return DataManager.getInstance().filterExhibitorsByCategory(categoryId);
    }

    /**
     * Removes non-matching entries in place from the list getExhibitors returns. Stepping i back
     * after each removal makes the element that shifted into slot i get checked. For buildings
     * B,B,A with target A, removing index 0 moves the second B to index 0, which the decrement
     * rechecks.
     */
    public List<Exhibitor> getExhibitorsByBuilding(String buildingId) {
        List<Exhibitor> exhibitors = getExhibitors();
        for (int i = 0; i < exhibitors.size(); i++) {
            if (!exhibitors.get(i).getBuildingId().equals(buildingId)) {
                exhibitors.remove(i);
                i--;
            }
        }
        return exhibitors;
    }

    /**
     * Same in-place filter as getExhibitorsByBuilding, comparing floor ids instead.
     */
    public List<Exhibitor> getExhibitorsByFloor(String floorId) {
        List<Exhibitor> exhibitors = getExhibitors();
        for (int i = 0; i < exhibitors.size(); i++) {
            if (!exhibitors.get(i).getFloorId().equals(floorId)) {
                exhibitors.remove(i);
                i--;
            }
        }
        return exhibitors;
    }
}
