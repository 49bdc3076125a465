package tw.melmemex.view;

import android.graphics.PointF;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.model.Sprite;

class LongPressTask implements Runnable{
    final MapView.GestureHandler gestureHandler;

    LongPressTask(MapView.GestureHandler gestureHandler) {
        this.gestureHandler = gestureHandler;
    }

    @Override
    public void run() {
        // Fire only when more than 500ms passed since the last touch and neither touch state flag is set
        if (System.currentTimeMillis() - gestureHandler.lastTouchTime > 500 &&
                !gestureHandler.mapView.touchState.isScaling() && !gestureHandler.mapView.touchState.isZooming()) {
            if (gestureHandler.mapView.listener != null) {
                // The touch-down position is converted to map coordinates. A sprite hit takes
                // precedence, and otherwise the map callback also learns whether the point lies
                // outside the map.
                PointF p = gestureHandler.mapView.toMapPoint(gestureHandler.downX, gestureHandler.downY);
                Sprite sprite = gestureHandler.findSpriteAt(p, false, true);
                if (sprite != null) {
                    gestureHandler.mapView.listener.onSpriteLongPress(sprite, new MapPoint(gestureHandler.mapView.mapID, p.x, p.y));
                } else {
                    gestureHandler.mapView.listener.onMapLongPress(new MapPoint(gestureHandler.mapView.mapID, p.x, p.y), gestureHandler.isOutsideMap(p));
                }
            }
        }
    }
}
