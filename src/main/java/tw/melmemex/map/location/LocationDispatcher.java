/*
 * Carries one location result (position, matched beacons and response) to the location listener
 * when it runs on the thread whose Handler posted it.
 */
package tw.melmemex.map.location;

import java.util.List;

import tw.melmemex.map.Response;
import tw.melmemex.map.data.Beacon;

class LocationDispatcher implements Runnable {

    final LocationManager manager;
    final Location location;
    final List<Beacon> beacons;
    final Response response;

    LocationDispatcher(LocationManager manager, Location location, List<Beacon> beaconsFiltered, Response response) {
        this.manager = manager;
        this.location = location;
        this.beacons = beaconsFiltered;
        this.response = response;
    }

    @Override
    public void run() {
        // The listener is read when run() executes, not when the result is posted. A listener set
        // or cleared in between decides who gets the result, and with none set the result is
        // dropped.
        if (manager.locationListener != null) {
            manager.locationListener.updateLocationListener(location, beacons, response);
        }
    }
}
