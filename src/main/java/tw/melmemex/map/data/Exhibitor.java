/*
 * Holds one exhibitor's booth record: its ids, name, booth number, floor, category and outline
 * polygon. It also offers static lookups that delegate to the DataManager singleton. The varargs
 * finders wrap their arguments into lists. The single-item finders take the first match, or null.
 * Floor and category are resolved by id on each call rather than stored. The polygon is loaded
 * lazily on first need, and getMapPoint derives the centroid from it and caches it for later
 * calls.
 */
package tw.melmemex.map.data;

import android.graphics.PointF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import tw.melmemex.map.MapPoint;

public class Exhibitor extends DataItem {

    /**
     * Fields a keyword search may match; the chosen values are passed unchanged to
     * DataManager.searchExhibitors.
     */
    public enum SearchField {
        ExhibitorPublicId,
        ExhibitorName,
        ExhibitorBoothNo,
        ExhibitorCategoryName
    }

    private String buildingId;
    private String floorId;
    private String exhibitorId;
    private String publicExhibitorId;
    private String exhibitorCategoryId;
    private String exhibitorName;
    private String boothNo;
    /**
     * Outline vertices as float arrays whose first two entries are x and y; null until supplied by
     * the constructor or loaded through DataManager on first use.
     */
    private List<float[]> polygon;

    /**
     * Set by getMapPoint after its first successful computation and reused afterwards;
     * centroidCopy holds what copy returned last time and is passed back into it on the next call.
     */
    private MapPoint centroid;
    private MapPoint centroidCopy;

    public Exhibitor(String buildingId, String floorId, String exhibitorId,
              String publicExhibitorId, String exhibitorCategoryId,
              String exhibitorName, String boothNo, List<float[]> polygon) {
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.exhibitorId = exhibitorId;
        this.publicExhibitorId = publicExhibitorId;
        this.exhibitorCategoryId = exhibitorCategoryId;
        this.exhibitorName = exhibitorName;
        this.boothNo = boothNo;
        this.polygon = polygon;
    }

    /**
     * Returns the first exhibitor DataManager matches for the id, or null when the filtered list
     * is empty; it assumes the list itself is non-null.
     */
    public static Exhibitor getExhibitorById(String id) {
        List<Exhibitor> exhibitors = Exhibitor.getExhibitorsByIds(id);
        if (exhibitors.size() > 0) {
            return exhibitors.get(0);
        }
        return null;
    }

    public static Exhibitor getExhibitorByMapPoint(MapPoint mapPoint) {
        return DataManager.getInstance().findExhibitorAt(mapPoint);
    }

    public static Exhibitor getExhibitorByPublicId(String id) {
        List<Exhibitor> exhibitors = Exhibitor.getExhibitorsByPublicIds(id);
        if (exhibitors.size() > 0) {
            return exhibitors.get(0);
        }
        return null;
    }

    public static List<Exhibitor> getExhibitorBySearchFields(String keyword, SearchField... searchFields) {
        return DataManager.getInstance().searchExhibitors(keyword, searchFields);
    }

    /**
     * Varargs forms wrap their arguments with Arrays.asList and defer to the list overloads, which
     * do the filtering in DataManager.
     */
    public static List<Exhibitor> getExhibitorsByBooths(String... boothNos) {
        return Exhibitor.getExhibitorsByBooths(Arrays.asList(boothNos));
    }

    public static List<Exhibitor> getExhibitorsByBooths(List<String> boothNos) {
        return DataManager.getInstance().filterExhibitorsByBoothNo(boothNos);
    }

    public static List<Exhibitor> getExhibitorsByIds(String... ids) {
        return Exhibitor.getExhibitorsByIds(Arrays.asList(ids));
    }

    public static List<Exhibitor> getExhibitorsByIds(List<String> ids) {
        return DataManager.getInstance().filterExhibitorsByExhibitorId(ids);
    }

    public static List<Exhibitor> getExhibitorsByPublicIds(String... publicIds) {
        return Exhibitor.getExhibitorsByPublicIds(Arrays.asList(publicIds));
    }

    public static List<Exhibitor> getExhibitorsByPublicIds(List<String> publicIds) {
        return DataManager.getInstance().filterExhibitorsByPublicId(publicIds);
    }

    /**
     * Equality depends on exhibitorId alone, matching hashCode, so two records with the same id
     * are equal even if their names or polygons differ.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Exhibitor) && (((Exhibitor) o).getExhibitorId().equals(this.exhibitorId));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(exhibitorId);
    }

    public String getBoothNo() {
        return boothNo;
    }

    public String getBuildingId() {
        return buildingId;
    }

    /**
     * Resolved through DataManager from the stored category id on every call rather than held as a
     * reference.
     */
    public ExhibitorCategory getExhibitorCategory() {
        return DataManager.getInstance().findExhibitorCategoryById(exhibitorCategoryId);
    }

    public String getExhibitorCategoryId() {
        return exhibitorCategoryId;
    }

    public String getExhibitorId() {
        return exhibitorId;
    }

    public String getExhibitorName() {
        return exhibitorName;
    }

    public Floor getFloor() {
        return DataManager.getInstance().findFloorById(floorId);
    }

    public String getFloorId() {
        return floorId;
    }

    /**
     * Lazily computes the display point. One vertex is used as is, two give their midpoint, and
     * three or more give the area-weighted polygon centroid. When no points are available it
     * returns null without caching, so a later call retries the load.
     */
    public MapPoint getMapPoint() {
        if (centroid == null) {
            List<PointF> points = this.getPolygonPoints();
            if (points != null && points.size() != 0) {
                if (points.size() == 1) {
                    this.centroid = new MapPoint(this.floorId, points.get(0).x, points.get(0).y);
                    this.centroid.setType(MapPoint.TYPE_EXHIBITOR);
                } else if (points.size() == 2) {
                    this.centroid = new MapPoint(this.floorId, (points.get(0).x + points.get(1).x) / 2.0F, (points.get(0).y + points.get(1).y) / 2.0F);
                    this.centroid.setType(MapPoint.TYPE_EXHIBITOR);
                } else {
                    // polygon centroid from the signed area (shoelace formula)
                    float A = 0.0F;
                    float avgX = 0.0F;
                    float avgY = 0.0F;

                    // Each edge, wrapping back to vertex 0 after the last, adds half its cross
                    // product to A and weights its triangle's centroid share by it. For the square
                    // (0,0),(2,0),(2,2),(0,2), A is -4 and both sums are -4, giving (1,1). The
                    // sign of A follows the winding and cancels in the division.
                    for (int i = 0; i < points.size(); ++i) {
                        PointF p1 = points.get(i);
                        PointF p2;
                        if (i + 1 > points.size() - 1) {
                            p2 = points.get(0);
                        } else {
                            p2 = points.get(i + 1);
                        }

                        float geometry = ((p2.x * p1.y) - (p1.x * p2.y)) * 0.5F;
                        A += geometry;
                        avgX += ((p1.x + p2.x) / 3.0F) * geometry;
                        avgY += ((p1.y + p2.y) / 3.0F) * geometry;
                    }

                    this.centroid = new MapPoint(this.floorId, avgX / A, avgY / A);
                    this.centroid.setType(MapPoint.TYPE_EXHIBITOR);
                }
            } else {
                return null;
            }
        }
        // Returns the result of copying the cached centroid, passing the previously returned point
        // back into copy.
        centroidCopy = centroid.copy(centroidCopy);
        return centroidCopy;
    }

    /**
     * Loads the outline from DataManager when absent and logs if it is still missing. It always
     * returns a new list, empty rather than null when there are no vertices, with each PointF
     * built from the first two values of a float array.
     */
    public List<PointF> getPolygonPoints() {
        if (this.polygon == null) {
            this.polygon = DataManager.getInstance().loadExhibitorPolygons(this);
        }
        if (this.polygon == null) {
            Log.e(Exhibitor.class.getSimpleName(), "Exhibitor points not find (Exhibitor ID: " + this.exhibitorId + ")");
        }
        List<PointF> points = new ArrayList<>();
        if (this.polygon != null) {
            for (float[] p : this.polygon) {
                points.add(new PointF(p[0], p[1]));
            }
        }
        return points;
    }

    public String getPublicExhibitorId() {
        return publicExhibitorId;
    }


}
