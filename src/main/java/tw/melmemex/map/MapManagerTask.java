/*
 * Applies a building-preparation result to the shared mapManagers cache, then reports it. On Ready
 * it reuses the cached MapManager for the building ID after updating it with the new building, or
 * else creates and caches one. On any other status it removes the cached entry and passes null.
 * The callback always runs last, after the cache has been updated.
 */
package tw.melmemex.map;

import android.content.Context;

import tw.melmemex.map.data.Building;

class MapManagerTask implements Runnable {

    final PerfectMap map;
    final Response response;
    final Building building;
    final Context context;
    final PerfectMap.PrepareForMapManagerCallback callback;

    MapManagerTask(PerfectMap map, Response response, Building building, Context context,
                   PerfectMap.PrepareForMapManagerCallback callback) {
        this.map = map;
        this.response = response;
        this.building = building;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        MapManager manager = null;
        if (response.status == Response.Status.Ready) {
            // The cache is reached through PerfectMap.getInstance(); the map field is not read
            // here.
            MapManager item = PerfectMap.getInstance().mapManagers.get(building.getBuildingId());
            if (item == null) {
                item = new MapManager(context, building);
                PerfectMap.getInstance().mapManagers.put(building.getBuildingId(), item);
            } else {
                item.updateBuilding(building);
            }
            manager = item;
        } else {
            PerfectMap.getInstance().mapManagers.remove(building.getBuildingId());
        }

        callback.prepareForMapManagerCallback(manager, response);
    }

}
