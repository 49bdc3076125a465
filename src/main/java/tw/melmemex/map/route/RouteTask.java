/*
 * Runs one route plan in the background through the manager's finder and reports the outcome to
 * the callback on the main thread. The callback gets a Ready response, RouteFailed when no route
 * came back, or RouteCancel when the task was cancelled. In each case the manager's active task
 * list is cleared before the callback runs.
 */
package tw.melmemex.map.route;

import android.os.AsyncTask;

import tw.melmemex.map.Response;

class RouteTask extends AsyncTask<Void, Void, RouteResponse> {
    final RouteRequest request;
    final RouteManager.StartRouteCallback callback;

    final RouteManager manager;

    RouteTask(RouteManager manager, RouteRequest request, RouteManager.StartRouteCallback callback) {
        this.manager = manager;

        this.request = request;
        this.callback = callback;
    }

    @Override
    protected RouteResponse doInBackground(Void... voids) {
        RouteResponse response = null;
        // When routeFinder is null, no planning runs and the null response is reported as 401.
        if (manager.routeFinder != null) {
            response = manager.routeFinder.planRoute(request);
        }

        return response;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        manager.activeTasks.clear();
        callback.startRouteCallback(null, new Response(Response.Status.Error, Response.RouteCancel));
    }

    @Override
    protected void onPostExecute(RouteResponse routeResponse) {
        super.onPostExecute(routeResponse);

        manager.activeTasks.clear();

        // A non-null response without a route also counts as a failure.
        if (routeResponse == null
                || routeResponse.getRoute() == null) {
            callback.startRouteCallback(null, new Response(Response.Status.Error, Response.RouteFailed));
        } else {
            callback.startRouteCallback(routeResponse, new Response(Response.Status.Ready, Response.Ready));
        }
    }
}
