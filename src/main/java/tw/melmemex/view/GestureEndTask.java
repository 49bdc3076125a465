/*
 * Runnable that, when run, tells the gesture handler to fling the map.
 */
package tw.melmemex.view;

class GestureEndTask implements Runnable{
    final MapView.GestureHandler gestureHandler;

    GestureEndTask(MapView.GestureHandler gestureHandler) {
        this.gestureHandler = gestureHandler;
    }

    @Override
    public void run() {
        gestureHandler.flingMap();
    }
}
