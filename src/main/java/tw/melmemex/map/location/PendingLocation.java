/*
 * Pairs a pooled Location with a weight for LocationManager's history.
 */
package tw.melmemex.map.location;

class PendingLocation {
    public Location location;
    int weight;//僅在init的地方使用
}
