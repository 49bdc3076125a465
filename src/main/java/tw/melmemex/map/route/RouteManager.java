/*
 * Singleton entry point for routing. Building it checks that every building's database opens and
 * creates one shared route finder. startRoute runs one routing task at a time, registered in
 * activeTasks under its request, and cancel finds it by that request, sets the shared finder's
 * cancel flag and cancels the task. updateRouteWithLocation runs on the caller's thread, snapping
 * a location onto a route and reporting the remaining route and the distance off it. destroy
 * cancels registered tasks and clears the instance, so the next getInstance builds a new one.
 */
package tw.melmemex.map.route;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.melmemex.map.MapDatabase;
import tw.melmemex.map.MapPoint;
import tw.melmemex.map.PerfectConstant;
import tw.melmemex.map.PerfectMap;
import tw.melmemex.map.Response;
import tw.melmemex.map.data.Building;
import tw.melmemex.map.data.DataManager;
import tw.melmemex.map.exception.PrepareMapException;
import tw.melmemex.map.location.Location;

public final class RouteManager {

    /**
     * Volatile so the unlocked read in getInstance sees a fully built manager.
     */
    private static volatile RouteManager instance;

    // Active tasks
    final Map<RouteRequest, AsyncTask> activeTasks = new HashMap<>();
    /**
     * Plans every route. cancel sets its cancel flag for whichever task is running.
     */
    final RouteFinder2 routeFinder;

    private RouteManager() {
        // Check database
        DataManager.getInstance();
        // A building database that fails to open aborts construction with PrepareMapException, so
        // getInstance throws and stores no instance; each opened database is closed at once.
        for (Building b : DataManager.getInstance().getBuildings()) {
            SQLiteDatabase database = openBuildingDatabase(b.getBuildingId());
            if (database == null) {
                throw new PrepareMapException();
            } else {
                database.close();
            }
        }

        this.routeFinder = new RouteFinder2();
    }

    // Singleton
    public static void destroy() {
        // Holds the class lock, then the activeTasks lock, while cancelling; cancel takes the
        // activeTasks lock again, which works because Java monitors are reentrant.
        synchronized (RouteManager.class) {
            if (instance != null) {
                // Cancel tasks
                synchronized (instance.activeTasks) {
                    for (Map.Entry<RouteRequest, AsyncTask> entry : instance.activeTasks.entrySet()) {
                        instance.cancel(entry.getKey());
                    }
                }
            }

            instance = null;
            System.gc();
            System.runFinalization();
        }
    }
    public static RouteManager getInstance() {
        // Double-checked locking: one volatile read on the fast path, and the second check under
        // the lock stops two threads building two managers.
        RouteManager manager = instance;
        if (manager == null) {
            synchronized (RouteManager.class) {
                if (instance == null) {
                    instance = new RouteManager();
                }
                manager = instance;
            }
        }
        return  manager;
    }

    // Interfaces
    public interface StartRouteCallback {
        void startRouteCallback(RouteResponse response, Response status);
    }

    public interface UpdateRouteWithLocationCallback {
        void updateRouteWithLocationCallback(RouteResponse response, float distanceBetween, Response status);
    }

    // Operations
    /**
     * Start routing task described by RouteRequest
     * @param request Route request
     * @param callback callback
     */
    public void startRoute(RouteRequest request, final StartRouteCallback callback) {
        // A null callback means nothing starts.
        if (callback != null) {
            synchronized (activeTasks) {
                // Create new AsyncTask to start route
                if (activeTasks.size() == 0) {
                    AsyncTask<Void, Void, RouteResponse> task = new RouteTask(this, request, callback);
                    activeTasks.put(request, task);
                    task.execute();
                } else {
                    callback.startRouteCallback(null, new Response(Response.Status.Error, Response.LastStartRouteTaskStillRunning));
                }
            }
        }
    }

    /**
     * Cancel the routing task registered for the given RouteRequest object
     * @param request Route request
     */
    public void cancel(RouteRequest request) {
        // RouteRequest does not override equals, so only the very object passed to startRoute
        // finds its task; an unknown request does nothing. The flag goes on the finder shared by
        // all tasks.
        synchronized (activeTasks) {
            // Find task according to RouteRequest
            AsyncTask task = activeTasks.get(request);
            if (task != null) {
                this.routeFinder.setCancelled(true);
                task.cancel(true);
            }
        }
    }

    /**
     * Projecting current route with user location
     * @param location User location
     * @param route Current route
     * @param callback callback
     */
    public void updateRouteWithLocation(Location location, Route route, UpdateRouteWithLocationCallback callback) {
        // With a null callback nothing happens; otherwise null arguments, empty steps and no step
        // on the location's floor are each reported as errors with a null response and distance 0.
        if (callback != null) {
            if (location != null && route != null) {

                MapPoint locationCoord = location.getMapPoint();

                MapPoint projectedCoord = null;
                int projectedStepIndex = -1;
                int projectedPointIndex = -1;
                double projectedDistance = -1.0;

                List<RouteStep> steps = route.getSteps();
                if (steps.size() > 0) {
                    // Calculate current step and point
                    for (int i = 0; i < steps.size(); i++) {
                        RouteStep step = steps.get(i);
                        if (step.getFloor().getFloorId().equals(locationCoord.getFloorId())) {
                            for (int p = 1; p < step.getPolyline().size(); p++) {
                                MapPoint projected = this.projectOntoSegment(locationCoord, step.getPolyline().get(p - 1), step.getPolyline().get(p));
                                double dist = Math.hypot(locationCoord.getX() - projected.getX(), locationCoord.getY() - projected.getY());

                                if (projectedDistance == -1.0 || dist < projectedDistance) {
                                    projectedCoord = projected;

                                    projectedDistance = dist;

                                    projectedStepIndex = i;
                                    projectedPointIndex = p;
                                }
                            }
                        }
                    }

                    if (projectedCoord != null) {
                        // Construct new route with projected coordinate
                        List<RouteStep> projectedSteps = new ArrayList<>(steps.subList(projectedStepIndex, steps.size()));

                        // A projection exactly on the first remaining step's end point drops that
                        // step, unless no step would remain.
                        if (projectedCoord.equals(projectedSteps.get(0).getEndPoint()) && projectedSteps.size() > 1) {
                            // Reach the end of the first step
                            projectedSteps.remove(0);
                        } else {

                            // getPolyline returns a new list, so adding through this subList
                            // touches only that copy: for A,B,C,D with the hit X inside B–C the
                            // result is X,C,D, and X is left out when it equals C.
                            List<MapPoint> polyline = projectedSteps.get(0).getPolyline().subList(projectedPointIndex, projectedSteps.get(0).getPolyline().size());
                            if (!projectedCoord.equals(polyline.get(0))) {
                                polyline.add(0, projectedCoord);
                            }

                            RouteStep projectedStep = new RouteStep(polyline, projectedSteps.get(0).getNextAction());
                            projectedSteps.remove(0);
                            projectedSteps.add(0, projectedStep);
                        }

                        // The response ends at the original route's last end point, even when
                        // earlier steps were dropped.
                        RouteResponse response = new RouteResponse(projectedCoord, steps.get(steps.size() - 1).getEndPoint());
                        Route projectedRoute = new Route(projectedSteps);
                        response.setRoute(projectedRoute);
                        // Pixels divided by PIXEL_PER_METER and rounded give the distance from the
                        // route in whole meters.
                        callback.updateRouteWithLocationCallback(response, Math.round(projectedDistance / (double) PerfectConstant.PIXEL_PER_METER), new Response(Response.Status.Ready, Response.Ready));
                    } else {
                        callback.updateRouteWithLocationCallback(null, 0, new Response(Response.Status.Error, Response.RouteNotContainLocationFloor));
                    }

                } else {
                    callback.updateRouteWithLocationCallback(null, 0, new Response(Response.Status.Error, Response.EmptyRouteSteps));
                }
            } else {
                callback.updateRouteWithLocationCallback(null, 0, new Response(Response.Status.Error, Response.HaveNullParameter));
            }
        }
    }

    // Privates
    private SQLiteDatabase openBuildingDatabase(String buildingId) {
        return MapDatabase.openDatabase(PerfectMap.getInstance().getContext(), buildingId);
    }

    // Projects point onto the segment from-to, clamped to its end points
    private MapPoint projectOntoSegment(MapPoint point, MapPoint from, MapPoint to) {
        // A zero-length segment returns from, which also avoids dividing by zero below.
        if (from.equals(to)) {
            return from;
        } else {
            float px = point.getX();
            float py = point.getY();
            float x1 = from.getX();
            float y1 = from.getY();
            float x2 = to.getX();
            float y2 = to.getY();

            float dx = x2 - x1;
            float dy = y2 - y1;
            // r is the position along the segment, 0 at from and 1 at to: from (0,0), to (10,0)
            // and point (4,3) give r = 40 / 100 = 0.4 and (4,0); r outside 0 to 1 snaps to the
            // nearer end.
            float r = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);

            if (r <= 0) {
                return from;
            } else if (r >= 1) {
                return to;
            } else {
                float newX = from.getX() + r * (to.getX() - from.getX());
                float newY = from.getY() + r * (to.getY() - from.getY());
                return new MapPoint(point.getFloorId(), newX, newY);
            }
        }
    }
}
