/*
 * Wraps a map point tagged as the user's location, plus a tolerance value. Updates to floor or
 * coordinates change that held point in place.
 */
package tw.melmemex.map.location;

import tw.melmemex.map.MapPoint;

public class Location {
  private MapPoint mapPoint;
  private float tolerance;


  public Location(String floorId, float x, float y) {
    this(new MapPoint(floorId, x, y));
  }

  public Location(MapPoint mapPoint) {
    setMapPoint(mapPoint);
  }

  /**
   * Copies the point and carries the tolerance over, so changes to the copy do not touch this
   * location's point.
   */
  public Location copy() {
    Location copy = new Location(mapPoint.copy());
    copy.setTolerance(tolerance);
    return copy;
  }

  public MapPoint getMapPoint() {
    return mapPoint;
  }

  public float getTolerance() {
    return tolerance;
  }

  /**
   * Mutates the held point, so a reference obtained earlier from getMapPoint sees the change.
   */
  public void setFloorId(String floorId) {
    mapPoint.setFloorId(floorId);
  }

  /**
   * Marks the given point as a user location, changing the caller's object as well as storing it.
   */
  public void setMapPoint(MapPoint mapPoint) {
    this.mapPoint = mapPoint;
    mapPoint.setType(MapPoint.TYPE_USER_LOCATION);
  }

  public void setTolerance(float tolerance) {
    this.tolerance = tolerance;
  }

  public void setXY(float pdrX, float pdrY) {
    this.mapPoint.setXY(pdrX, pdrY);
  }

}
