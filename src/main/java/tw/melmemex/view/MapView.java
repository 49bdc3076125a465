/*
 * Shows a tiled map as a ViewGroup with three child layers: tiles, a path overlay and a sprite
 * overlay. The tile and sprite layers share one transform. Their X/Y hold the pan offset, their
 * scale is baseScale times the user scale, and their rotation and pivot follow gestures;
 * mapTransform holds these values. Touch events pass through a TwoFingerGestureDetector, which
 * drives panning, pinch and rotation, and then through a GestureDetector backed by GestureHandler
 * for taps, long presses and flings, which a Scroller animates in computeScroll. Screen and map
 * coordinates are converted with the tile layer's matrix and its inverse. loadMap must supply the
 * map size before layoutMap does anything, and every change is reported to an optional
 * MapListener.
 */
package tw.melmemex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import java.util.List;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.model.LocationView;
import tw.melmemex.map.model.Marker;
import tw.melmemex.map.model.Sprite;
import tw.melmemex.utils.BitmapLoader;
import tw.melmemex.utils.TwoFingerGestureDetector;

/**
 * 地圖View
 */

public class MapView extends ViewGroup {
    /**
     * Each MapPoint carries mapID and map-pixel coordinates. The `outside` flag is the result of
     * isOutsideMap. onMapOutOfBounds receives the suggested pull-back center computed by
     * clampToBounds, not the current center.
     */
    public interface MapListener {
        void onMapClick(MapPoint point, boolean outside);
        void onMapDoubleClick(MapPoint point, boolean outside);
        void onMapZoomChange(float scale, boolean animated);
        void onMapRotationChange(float rotation, boolean animated);
        void onLayout(int width, int height);
        void onSpriteLongPress(Sprite sprite, MapPoint point);
        void onSpriteClick(Sprite sprite, MapPoint point);
        void onMapOutOfBounds(MapPoint center);
        void onMapFling();
        void onMapMove(boolean animated);
        void onTouch(MotionEvent ev);

        void onMapLongPress(MapPoint point, boolean outside);
    }

    // 地圖手勢react物件
    class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        final MapView mapView = MapView.this;
        /**
         * idleDelay is the time after a press after which a touch counts as moving and any running
         * fling is stopped. A single tap is only reported when more than singleTapDelay has passed
         * since lastTouchTime, which computeScroll refreshes on every call.
         */
        protected final int idleDelay = 100, singleTapDelay = 500;
        protected final int longPressDelay = 700;
        /**
         * Converts 400 dp/s into px/s; for example, at density 2 a fling needs a speed above 800
         * px/s to start.
         */
        protected final float flingThreshold;
        long lastTouchTime; // 觸碰時間
        private long downTime;  // 按下時間
        float downX, downY; // 按下位置
        private boolean flinging = false;
        private Matrix tmpMatrix = new Matrix(); // Matrix物件
        /**
         * Posted idleDelay after onDown and startPress, and removed by onFling so that it cannot
         * cancel a fling that has just started. After cancelLongPress, downTime is
         * Integer.MAX_VALUE; System.currentTimeMillis() is far above that, so `moving` is true and
         * only flingMap runs. Otherwise, a pending zoom state (1) is settled by clamping to bounds
         * and going idle.
         */
        private Runnable shortPressTask = new Runnable() {
            @Override
            public void run() {
                // 是否有移動手勢
                boolean moving = System.currentTimeMillis() - downTime > idleDelay;
                if (moving) {
                    // 有執行停止捲動
                    flingMap();
                } else if (mapState == 1) {
                    clampToBounds();
                    setMapState(0);
                }
            }
        };
        /**
         * Fires longPressDelay after onDown unless cancelLongPress, startPress (a second finger)
         * or checkMove (the finger moved further than thumbWidth) removes it first. Only
         * long-pressable sprites are hit-tested here; otherwise the map long press is reported at
         * the original down position.
         */
        private Runnable longPressTask = new Runnable() {
            @Override
            public void run() {
                PointF realPoint = toMapPoint(downX, downY);
                if (listener != null) {
                    // 找到長按的圖層
                    Sprite sprite = findSpriteAt(realPoint, false, true);
                    if (sprite != null) {
                        listener.onSpriteLongPress(sprite, new MapPoint(mapID, realPoint.x, realPoint.y));
                    } else {
                        listener.onMapLongPress(new MapPoint(mapID, realPoint.x, realPoint.y), isOutsideMap(realPoint));
                    }
                }
            }
        };

        protected GestureHandler() {
            flingThreshold = 400 * getResources().getDisplayMetrics().density;
        }

        /**
         * Called on ACTION_UP. The sentinel downTime makes every later elapsed-time check in
         * shortPressTask and checkMove see a long press duration.
         */
        public void cancelLongPress() {
            downTime = Integer.MAX_VALUE;
            // 移除長按TASK
            getHandler().removeCallbacks(longPressTask);
        }

        // 停止飛(甩)
        public void flingMap() {
            // Stops a running fling by starting a zero-velocity fling at the current center
            // (truncated to int). The next computeScroll then finishes there, and computeScroll
            // clears the flag once the scroller reports it is done. Does nothing unless a fling is
            // marked as running.
            if (flinging) {
                flinging = false;
                scroller.fling(
                        (int) mapTransform.getCenter().x,
                        (int) mapTransform.getCenter().y,
                        0,
                        0,
                        -Integer.MAX_VALUE,
                        Integer.MAX_VALUE,
                        -Integer.MAX_VALUE,
                        Integer.MAX_VALUE
                );
                invalidate();
            }
        }

        // 2倍click
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap during a pan or pinch is ignored, but it is still consumed.
            if (!touchState.isScaling() && !touchState.isZooming()) {
                // 取得點擊位置
                float x = e.getX();
                float y = e.getY();
                PointF realPoint = toMapPoint(x, y);
                // 地圖監聽器
                if (listener != null) {
                    listener.onMapDoubleClick(new MapPoint(mapID, realPoint.x, realPoint.y), isOutsideMap(realPoint));
                }
                // The same event is changed in place to ACTION_UP and fed again to both detectors,
                // so both see the press as released after the double tap.
                e.setAction(MotionEvent.ACTION_UP);
                touchState.onTouchEvent(e);
                gestureDetector.onTouchEvent(e);
            }
            return true;
        }

        // 按下
        @Override
        public boolean onDown(MotionEvent e) {
            // downX/downY are later used by longPressTask and checkMove. Returning true makes
            // GestureDetector keep delivering the rest of this gesture.
            downTime = System.currentTimeMillis();
            downX = e.getX();
            downY = e.getY();

            // 有HANDLER
            if (getHandler() != null) {
                // 註冊短按推遲100m/s執行短按TASK
                getHandler().postDelayed(shortPressTask, idleDelay);
                // 註冊長按TASK
                getHandler().postDelayed(longPressTask, longPressDelay);
            }
            return true;
        }

        // 飛(甩)
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The pending short press is removed; otherwise its flingMap call would stop the fling
            // that starts below.
            if (getHandler() != null) {
                getHandler().removeCallbacks(shortPressTask);
            }
            if (!touchState.isZooming()) {
                // Speed is the vector length: for example, a velocity of (600, 800) gives 1000
                // px/s, which exceeds an 800 px/s threshold.
                double distance = Math.hypot(velocityX, velocityY);
                if (distance > flingThreshold) {
                    flinging = true;
                    // 開始飛
                    scroller.fling(
                            (int) mapTransform.getCenter().x,
                            (int) mapTransform.getCenter().y,
                            (int) (velocityX / 1.5f),
                            (int) (velocityY / 1.5f),
                            -Integer.MAX_VALUE,
                            Integer.MAX_VALUE,
                            -Integer.MAX_VALUE,
                            Integer.MAX_VALUE
                    );
                    invalidate();
                }
            }
            return true;
        }

        // 確定一次單點
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Taps are suppressed for singleTapDelay after the last computeScroll call and during
            // any gesture. A hit on a clickable sprite consumes the tap, so onMapClick is not also
            // called.
            if (System.currentTimeMillis() - lastTouchTime > singleTapDelay
                    && !touchState.isScaling()
                    && !touchState.isZooming()) {
                // 有監聽器
                if (listener != null) {
                    // 取得x,y
                    float x = e.getX();
                    float y = e.getY();
                    // 取得地圖座標
                    PointF realPoint = toMapPoint(x, y);
                    // 找到點擊的圖層
                    Sprite sprite = findSpriteAt(realPoint, true, false);
                    // 點到圖層
                    if (sprite != null){
                        // listener call sprite click
                        listener.onSpriteClick(sprite, new MapPoint(mapID, realPoint.x, realPoint.y));
                        return true;
                    }
                    // listener call map click
                    listener.onMapClick(new MapPoint(mapID, realPoint.x, realPoint.y), isOutsideMap(realPoint));
                }
            }
            return true;
        }

        //  是否有飛移動中
        public boolean isFlinging() {
            return flinging;
        }

        // 註冊短按&移除長按TASK
        public void startPress() {
            if (getHandler() != null) {
                // 短按
                getHandler().postDelayed(shortPressTask, idleDelay);
                // 移除長按TASK
                getHandler().removeCallbacks(longPressTask);
            }
        }

        // setFly
        public void setFlinging(boolean flinging) {
            this.flinging = flinging;
        }

        // 設置最近點擊時間
        public void setLastTouchTime(long lastTouchTime) {
            this.lastTouchTime = lastTouchTime;
        }

        // 取得最近點擊時間
        public long getLastTouchTime() {
            return lastTouchTime;
        }

        /**
         * Called for every ACTION_MOVE. For example, a press at (100,100) that moves to (130,140)
         * covers 50 px, and the long press is dropped if thumbWidth is smaller than that. Once
         * more than idleDelay has passed since the press, any move stops a running fling.
         */
        public void checkMove(MotionEvent event) {
            if (getHandler() != null) {
                float x = event.getX();
                float y = event.getY();
                double dis = Math.hypot(x - downX, y - downY);
                // 手移動距離大於FINGER SIZE，取消長按
                if (dis > touchState.thumbWidth) {
                    getHandler().removeCallbacks(longPressTask);
                }
                // 手按下時間大於100 m/s
                if (System.currentTimeMillis() - downTime > idleDelay) {
                    // 地圖是否有飛
                    flingMap();
                }
            }
        }

        // 是否是地圖外圍
        boolean isOutsideMap(PointF realPoint) {
            // 不在地圖寬高範圍之內
            return !(realPoint.x >= 0 && realPoint.x <= getMapWidth()
                    && realPoint.y >= 0 && realPoint.y <= getMapHeight());
        }
        // 找到指定座標的view
        final Sprite findSpriteAt(PointF realPoint, boolean clickable, boolean longPressable) {
            // sync visibleSprite
            synchronized (overlayLayer.getVisibleSprites()) {
                // 取得可視圖層
                List<Sprite> sprites = overlayLayer.getVisibleSprites();
                // 反向迴圈可視圖層
                for (int i = sprites.size() - 1; i >= 0; i--) {
                    // 取得圖層
                    Sprite sprite = sprites.get(i);
                    // 圖層是否建立完成
                    // 圖層是否可點擊或可長按
                    if (sprite.getState() == 1
                            && (clickable && sprite.isClickable()
                                || longPressable && sprite.isLongPressable())) {
                        // 取得圖層位置框
                        Rect rect = sprite.getPositionRec();
                        // clear matrix
                        tmpMatrix.reset();
                        // 圖層不是平放時跟著地圖旋轉
                        if (!sprite.isFlat()) {
                            // Non-flat sprites are rotated with the map, so the touch point is
                            // turned by the map rotation about the sprite's anchor first.
                            tmpMatrix.setRotate(mapTransform.getRotation(), sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
                        }
                        // The touch point is then scaled about the anchor into the sprite's
                        // unscaled box; for example, with sprite scale 2 and anchor (100,100), a
                        // touch at (110,100) becomes (105,100). For sprites sized in screen units,
                        // the factor is also multiplied by the map's real scale.
                        if (sprite.isUseScreenUnit()) {
                            float scaleX = getMapRealScale();
                            tmpMatrix.postScale(1/ sprite.getScale() * scaleX, 1/ sprite.getScale() * scaleX, sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
                        } else {
                            tmpMatrix.postScale(1 / sprite.getScale(), 1 / sprite.getScale(), sprite.getMapPoint().getX(), sprite.getMapPoint().getY());
                        }
                        // 取得真實座標
                        float[] fingerPos = new float[] { realPoint.x, realPoint.y };
                        tmpMatrix.mapPoints(fingerPos);
                        // fingerPos[0]:x,  fingerPos[1]:y
                        // 按下位置是否在圖層位置框之內
                        if (fingerPos[0] >= rect.left
                                && fingerPos[0] <= rect.right
                                && fingerPos[1] >= rect.top
                                && fingerPos[1] <= rect.bottom) {
                            // 回傳圖層
                            return sprite;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * Only the tile and sprite layers are panned, scaled and rotated; the path layer is laid out
     * at view size and redrawn instead.
     */
    private View[] layers;
    private SpriteLayer overlayLayer; // 圖層layer
    private TileLayerView tileLayer; // tile圖片layer
    private PolylineView pathLayer; // 路線layer

    MapListener listener; // 地圖監聽器
    String mapID; // mapKey id
    /**
     * The stored center is the layers' top-left translation on screen, not the map point in the
     * middle of the view (that is mapCenter).
     */
    private MapTransform mapTransform;                 // map transform (scale, rotation, center)
    /**
     * The map coordinates of the point at the middle of the view, recomputed by updateMapCenter.
     * While it is null, layoutMap centers the whole map instead of restoring a point; recycle sets
     * it back to null.
     */
    private float[] mapCenter;                  // 地圖中心位置
    /**
     * Screen position of the two-finger centroid at the last ACTION_POINTER_DOWN. It is used as
     * the zoom/rotation pivot when aroundCenter is false.
     */
    private PointF downPoint;                   // 按下位置
    /**
     * Minimum and maximum center in map coordinates; loadMap sets it to the whole map.
     */
    private Pair<PointF, PointF> mapBounds;       // 地圖邊界
    private GestureHandler gestureHandler; // GestureListenter物件
    private GestureDetector gestureDetector;
    TwoFingerGestureDetector touchState;  // multi finger touch manager
    private OverlayManager modelWrapper;    // overlay layer manager
    /**
     * Pivot in map coordinates for the current pinch. When it is null, the next ACTION_MOVE
     * computes it again.
     */
    private PointF zoomCenter;                  // zoom view center point
    private Scroller scroller;                  // fling delegate
    /**
     * Layer-local pivot last applied; applyPivot skips the work when asked for the same point.
     */
    private PointF pivot = new PointF();        // 目前layer的縮放/旋轉中心
    private boolean layoutDone = false;         // 地圖是否初始化完成
    /**
     * Set while a pan or pinch moves the map. onTouchEvent clears it at the start of each event,
     * and onInterceptTouchEvent returns it.
     */
    private boolean dragging = false;           // 是否正以手勢操控地圖
    private boolean touchEnabled = true;         // map touch enable
    private boolean rotateEnabled = true;       // map rotation enable
    private boolean scaleEnabled = true;        // map scaling enable
    private boolean aroundCenter = false;       // map scaling zoom around center
    /**
     * 0 means idle, 1 means scaling/rotating (set by setScaleAndRotation) and 2 means panning (set
     * by scrollTo). Any non-zero state falls back to 0 through mapStateResetTask.
     */
    private int mapState = 0;    // current map state
    /**
     * Runs 300 ms after the last non-zero setMapState call and sends one final onMapMove(true).
     */
    private Runnable mapStateResetTask = new Runnable() {
        @Override
        public void run() {
            mapState = 0;
            if (listener != null) {
                listener.onMapMove(true);
            }
        }
    };

    public MapView(Context context) {
        super(context);
        initViews();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * gestureHandler must exist before the GestureDetector that wraps it. Layers are added as
     * tile, path, then overlay, so the path draws above the tiles and below the sprites.
     */
    private void initViews() {
        // 初始化捲動物件
        scroller = new Scroller(getContext());
        // 初始化手勢Listener
        gestureHandler = new GestureHandler();
        // 初始化手勢react
        gestureDetector = new GestureDetector(getContext(), gestureHandler);
        // 初始化多用手勢class
        touchState = new TwoFingerGestureDetector(getContext());
        // 初始化地圖縮放class
        mapTransform = new MapTransform();
        // 初始化按下位置
        downPoint = new PointF(0, 0);
        // 初始化tile layer
        tileLayer = new TileLayerView(getContext(), this);
        // 初始化路線layer
        pathLayer = new PolylineView(getContext(), this);
        // 初始化圖層layer
        overlayLayer = new SpriteLayer(getContext(), this);
        // pathLayer is left out on purpose, so the transform loops never move it.
        layers = new View[] { tileLayer, overlayLayer };
        // 將tile,path,overlay viewAdd
        addView(tileLayer);
        addView(pathLayer);
        addView(overlayLayer);
    }

    // 佈局地圖
    private void layoutMap() {
        // view大小是否有初始化
        if (getWidth() == 0 || getHeight() == 0 || mapTransform.getOffsetX() == 0 || mapTransform.getOffsetY() == 0) {
            return;
        }
        // 路線layer
        pathLayer.layout(0, 0, getWidth(), getHeight());
        // 迴圈tile,overlay
        for (View layer : layers) {
            // 設置layer區域
            layer.layout(0, 0, mapTransform.getOffsetX(), mapTransform.getOffsetY());
            // 判斷view為直形還是橫行
            // 地圖適合的尺寸
            int heightOrWidth;
            // In portrait, the base scale fits the map width to the view; in landscape, it fits
            // the height. For example, a 1080x1920 view and a 2160 px wide map give a base scale
            // of 0.5.
            if (getHeight() > getWidth()) {
                mapTransform.setBaseScale((float) getWidth() / mapTransform.getOffsetX());
                heightOrWidth = mapTransform.getOffsetX();
            } else {
                mapTransform.setBaseScale((float)getHeight() / mapTransform.getOffsetY());
                heightOrWidth = mapTransform.getOffsetY();
            }
            // 設置最大縮放框
            setMaxScale(Math.max(heightOrWidth / 400f, 2f));
            if (mapTransform.getScale() > mapTransform.getMaxScale()) {
                mapTransform.setScale(mapTransform.getMaxScale());
            }
            // 設置中心點
            layer.setPivotX(0);
            layer.setPivotY(0);
            // 設置layerX,y,旋轉
            layer.setScaleX(mapTransform.getZoom());
            layer.setScaleY(mapTransform.getZoom());
            layer.setRotation(mapTransform.getRotation());
            // 沒有地圖中心時置中layer
            if (mapCenter == null) {
                // Centers the zoomed map: for a 1080 px wide view and a map 2160 px wide at zoom
                // 0.5, x = (1080 - 1080) / 2 = 0.
                mapTransform.setCenter((getWidth() - mapTransform.getOffsetX() * mapTransform.getZoom()) / 2,
                        (getHeight() - mapTransform.getOffsetY() * mapTransform.getZoom()) / 2);
                layer.setX(mapTransform.getCenter().x);
                layer.setY(mapTransform.getCenter().y);
            } else {
                // 設置地圖中心點
                centerOn(mapCenter);
            }
        }
        layoutDone = true;
        // 地圖listener call onLayout
        if (listener != null) {
            listener.onLayout(getWidth(), getHeight());
        }
    }

    /**
     * Maps the view's middle through the inverse tile matrix; for example, screen (540,960) in a
     * 1080x1920 view gives the map point under it. The array is reused after the first call.
     */
    private void updateMapCenter() {
        if (mapCenter == null) {
            mapCenter = new float[2];
        }
        mapCenter[0] = getWidth() / 2f;
        mapCenter[1] = getHeight() / 2f;
        toMapPoints(mapCenter);
    }

    // 設置地圖目前狀態
    final void setMapState(int state) {
        this.mapState = state;
        // 狀態非閒置&HANDLER
        if (mapState != 0 && getHandler() != null) {
            getHandler().removeCallbacks(mapStateResetTask);
            getHandler().postDelayed(mapStateResetTask, 300);
        }
    }

    //
    // FlingManager
    //
    @Override
    public void computeScroll() {
        // record the time of zoom progress
        gestureHandler.setLastTouchTime(System.currentTimeMillis());
        // scroll computeScrollOffset
        if (scroller.computeScrollOffset()) {
            // scroll to center (x,y)
            scrollTo(scroller.getCurrX(), scroller.getCurrY(), true);
            // invokeDraw
            invalidate();
            // 飛行中且超出邊界時停止飛行
            if (!gestureHandler.isFlinging() || !clampToBounds()){
                // clampToBounds is evaluated only while flinging. When it reports the map out of
                // bounds, the fling is stopped instead of calling onMapFling.
                if (listener != null) {
                    listener.onMapFling();
                }
            } else {
                gestureHandler.flingMap();
            }
        } else {
            gestureHandler.setFlinging(false);
        }
    }

    /**
     * This is the layers' top-left translation, the same coordinate space that scrollTo and the
     * scroller use.
     */
    public PointF getCurrentXY() {
        return this.mapTransform.getCenter();
    }

    public LocationView getLocationView() {
        return overlayLayer.getLocationView();
    }

    public Pair<PointF, PointF> getMapBounds() {
        return mapBounds;
    }

    protected float[] getMapCenterPoint() {
        return mapCenter;
    }

    public int getMapHeight() {
        return mapTransform.getOffsetY();
    }

    public String getMapID() {
        return mapID;
    }

    public float getMapRealScale() {
        return mapTransform.getZoom();
    }

    public float getMapRotation() {
        return mapTransform.getRotation();
    }

    public float getMapScale() {
        return mapTransform.getScale();
    }

    public int getMapState() {
        return mapState;
    }

    public int getMapWidth() {
        return mapTransform.getOffsetX();
    }

    public MapTransform getMapTransform() {
        return mapTransform;
    }

    public float getMaxScale() {
        return mapTransform.getMaxScale();
    }

    public OverlayManager getModelWrapper() {
        return modelWrapper;
    }

    public void redrawPath() {
        pathLayer.requestRedraw();
    }

    public void scheduleSpriteUpdate() {
        overlayLayer.scheduleSpriteUpdate();
    }

    /**
     * The view is disabled, so scrollTo and setScaleAndRotation return early until
     * setEnabled(true) is called. Clearing mapCenter makes the next layout center the map again.
     */
    public void recycle() {
        resetLayers();
        setEnabled(false);
        mapID = "";
        mapCenter = null;
        mapTransform.reset();
        setThumbnail(ContextCompat.getDrawable(getContext(), android.R.color.transparent));
        getLocationView().setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Takes touches away from child views only while the previous event left a pan or pinch in
        // progress.
        return dragging;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Layout is redone only when the bounds change; loadMap calls layoutMap directly for a new
        // map.
        if (changed) {
            layoutMap();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Before each event, the detector is given the current enable flags, maximum scale, scale
        // and rotation, so its results start from the real transform.
        int index;
        // map not dragging
        dragging = false;
        // touch state enable = map enable
        touchState.setEnabled(isTouchEnabled());
        // scale enable
        touchState.setScaleEnabled(scaleEnabled);
        // maxScale
        touchState.setMaxScale(mapTransform.getMaxScale());
        // set scale = mapTransform scale
        touchState.setScale(mapTransform.getScale());
        // rotate enable
        touchState.setRotationEnabled(rotateEnabled);
        // setRotation
        touchState.setRotation(mapTransform.getRotation());
        // 傳入觸控事件
        touchState.onTouchEvent(ev);
        // 動作種類
        index = ev.getAction() & MotionEvent.ACTION_MASK;
        // 按下點數量
        int fingers = ev.getPointerCount();
        switch (index) {
            case MotionEvent.ACTION_MOVE:
                gestureHandler.checkMove(ev);
                // Moves are applied only after more than 100 ms have passed since lastTouchTime,
                // which computeScroll refreshes.
                if (System.currentTimeMillis() - gestureHandler.getLastTouchTime() > 100) {
                    // enter zoom and rotate mode
                    if (zoomCenter == null) {
                        if (aroundCenter) {
                            zoomCenter = toMapPoint(getWidth() / 2f, getHeight() / 2f);
                        } else {
                            zoomCenter = toMapPoint(downPoint.x, downPoint.y);
                        }
                        applyPivot(zoomCenter.x, zoomCenter.y);
                        touchState.setScale(mapTransform.getScale());
                        touchState.setRotation(mapTransform.getRotation());
                        touchState.reset();
                    }
                    // With one finger, the detector's offset pans the map: the new translation is
                    // the current one minus the offset.
                    if (fingers == 1 && touchState.isScaling()) {
                        // 1指移動
                        dragging = true;
                        scrollTo(
                                mapTransform.getCenter().x - touchState.getOffset().x,
                                mapTransform.getCenter().y - touchState.getOffset().y, true);
                    } else if (fingers == 2 && touchState.isZooming()) {
                        // 2指移動
                        dragging = true;
                        // With two fingers, the detector's absolute scale and rotation are applied
                        // around the pivot chosen above.
                        setScaleAndRotation(touchState.getScale(), touchState.getRotation(), true);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                gestureHandler.cancelLongPress();
                clampToBounds();
                break;
            // A second finger restarts the short-press timer and cancels the long press. The pivot
            // becomes the finger centroid, or the view center when aroundCenter is set, and is
            // converted to map coordinates.
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureHandler.startPress();
                // get finger down position
                downPoint.set(touchState.getCenter().x, touchState.getCenter().y);
                if (!gestureHandler.isFlinging()){
                    if (aroundCenter) {
                        zoomCenter = toMapPoint(getWidth() / 2f, getHeight() / 2f);
                    } else {
                        zoomCenter = toMapPoint(downPoint.x, downPoint.y);
                    }
                    applyPivot(zoomCenter.x, zoomCenter.y);
                } else {
                    // During a fling, the pivot is left unset; the next ACTION_MOVE picks it.
                    zoomCenter = null;
                }
                break;
        }
        // When touch is disabled, false is returned and the GestureDetector never sees the event.
        if (isTouchEnabled()) {
            if (listener != null) {
                listener.onTouch(ev);
            }
            return gestureDetector.onTouchEvent(ev);
        }
        return false;
    }

    public void setAroundCenter(boolean aroundCenter) {
        this.aroundCenter = aroundCenter;
    }

    public void setMapRotateEnable(boolean enable) {
        this.rotateEnabled = enable;
    }

    public void setMapScaleEnable(boolean enable) {
        this.scaleEnabled = enable;
    }

    /**
     * Values below 1 are ignored; for example, 0.5 keeps the previous maximum.
     */
    public void setMaxScale(float scale) {
        if (scale >= 1) {
            mapTransform.setMaxScale(scale);
        }
    }

    public void setModelWrapper(OverlayManager modelWrapper) {
        this.modelWrapper = modelWrapper;
        updateLayers(true);
    }

    public void setOnMapListener(MapListener listener) {
        this.listener = listener;
    }

    public void setThumbnail(int resId) {
        setThumbnail(ContextCompat.getDrawable(getContext(), resId));
    }

    public void setTouchEnable(boolean enable) {
        touchEnabled = enable;
    }

    // 設置layer的pivot並保持畫面位置不變
    private void applyPivot(float toX, float toY) {
        if (isFinite(toX) && isFinite(toY) && (toX != pivot.x || toY != pivot.y)) {
            pivot.set(toX, toY);
            // layers: tileLayer, overlayLayer
            for (View view : layers) {
                // setPivot
                int[] loc1 = new int[2];
                view.getLocationOnScreen(loc1);
                view.setPivotX(toX);
                view.setPivotY(toY);
                int[] loc2 = new int[2];
                view.getLocationOnScreen(loc2);
                view.setX(view.getX() - loc2[0] + loc1[0]);
                view.setY(view.getY() - loc2[1] + loc1[1]);
                mapTransform.setCenter(view.getX(), view.getY());
            }
        }
    }

    // 設置scale & rotation
    public void setScaleAndRotation(float scale, float rotation, boolean animated) {
        // 判斷是否有錯誤
        if (!isEnabled() || !isFinite(scale) || !isFinite(rotation) || (mapTransform.getScale() == scale && mapTransform.getRotation() == rotation)) {
            return;
        }
        // state = map zoom
        setMapState(1);
        // layers in tile & overlay
        for (View layer : layers) {
            // The scale on screen is baseScale times the user scale; for example, 0.5 × 2 draws
            // map pixels at 1:1.
            layer.setScaleX(mapTransform.getBaseScale() * scale);
            layer.setScaleY(mapTransform.getBaseScale() * scale);
            layer.setRotation(rotation);
        }
        // 更新地圖中心
        updateMapCenter();
        // Listeners are notified before mapTransform is updated, because these checks compare against
        // the old scale and rotation.
        if (listener != null) {
            if (mapTransform.getScale() != scale) {
                listener.onMapZoomChange(scale, animated);
            }
            if (mapTransform.getRotation() != rotation) {
                listener.onMapRotationChange(rotation, animated);
            }
        }
        mapTransform.setScale(scale);
        mapTransform.setRotation(rotation);
        // Passing true refreshes sprites at once instead of scheduling the update.
        updateLayers(true);
    }

    public boolean isScaling() {
        return touchState != null && touchState.isZooming();
    }

    public boolean isRotating() {
        return touchState != null && touchState.isGesturing();
    }

    /**
     * True while a finger is on the map.
     */
    public boolean isInteracting() {
        return touchState != null && touchState.isGesturing();
    }

    /**
     * Touch works only when the view is enabled and touch has not been turned off separately.
     */
    public boolean isTouchEnabled() {
        return isEnabled() && touchEnabled;
    }

    public void refreshOverlays() {
        tileLayer.requestRedraw();
        overlayLayer.scheduleSpriteUpdate();
        overlayLayer.scheduleMarkerUpdate();
        pathLayer.requestRedraw();
    }

    public void setThumbnail(Bitmap thumb) {
        setThumbnail(new BitmapDrawable(getResources(), thumb));
    }

    private boolean isFinite(float v) {
        // finite
        return !Float.isNaN(v) && !Float.isInfinite(v);
    }

    public void setThumbnail(Drawable drawable) {
        tileLayer.applyBackground(drawable);
    }

    /**
     * The map size must be stored before layoutMap, which returns early while it is 0. If the view
     * is not measured yet, the later onLayout finishes the layout. Bounds default to the full map,
     * from (0,0) to (width,height).
     */
    public void loadMap(String mapId, int totalWidth, int totalHeight, BitmapLoader loader) {
        this.mapID = mapId;
        mapTransform.setOffsetX(totalWidth);
        mapTransform.setOffsetY(totalHeight);
        tileLayer.setTileLoader(loader);
        setBounds(new PointF(0, 0), new PointF(totalWidth, totalHeight));
        layoutMap();
    }

    // scroll to center (x,y)
    public void scrollTo(float newCenterX, float newCenterY, boolean animated) {
        // enable scroll
        if (!isEnabled() || !isFinite(newCenterX) || !isFinite(newCenterY)
                || mapTransform.getCenter().equals(newCenterX, newCenterY)) {
            return;
        }
        // map state = dragging
        setMapState(2);
        // 設置新中心點(x,y)
        mapTransform.setCenter(newCenterX, newCenterY);
        // 迴圈layer
        for (View layer : layers) {
            layer.setX(mapTransform.getCenter().x);
            layer.setY(mapTransform.getCenter().y);
        }
        // 更新中心點
        updateMapCenter();
        // 地圖listener
        if (listener != null) {
            listener.onMapMove(animated);
        }
        updateLayers(false);
    }

    public boolean isLayoutDone() {
        return layoutDone;
    }

    // 將地圖座標移到畫面中心
    public void centerOn(float[] realXY) {
        // 無realXY
        if (realXY == null) {
            return;
        }
        // clone array
        float[] targetPoint = realXY.clone();
        // 轉換真實位置成螢幕位置
        toScreenPoints(targetPoint);
        // 中心距離(x,y)
        float dx = targetPoint[0] - getWidth() / 2f;
        float dy = targetPoint[1] - getHeight() / 2f;
        // scroll to
        scrollTo(mapTransform.getCenter().x  - dx, mapTransform.getCenter().y - dy, false);
    }

    /**
     * The pivot is given in map coordinates. Scale is clamped to the range 1..maxScale: 0.8
     * becomes 1, and 9 becomes 5.4 when the maximum is 5.4. The view must be attached (have a
     * Handler).
     */
    public void zoomAt(float newScale, PointF newZoomCenter, boolean animated) {
        if (!scaleEnabled || getHandler() == null) {
            return;
        }
        if (newScale < 1f) {
            newScale = 1;
        }
        if (newScale > getMaxScale()) {
            newScale = getMaxScale();
        }
        applyPivot(newZoomCenter.x, newZoomCenter.y);
        setScaleAndRotation(newScale, mapTransform.getRotation(), animated);
    }

    // 超出邊界時通知listener拉回的位置
    public boolean clampToBounds() {
        if (listener == null || mapBounds == null) {
            return false;
        }
        updateMapCenter();
        if (mapCenter[0] < mapBounds.first.x || mapCenter[0] > mapBounds.second.x
                || mapCenter[1] < mapBounds.first.y || mapCenter[1] > mapBounds.second.y) {
            if (mapCenter[0] < mapBounds.first.x || mapCenter[0] > mapBounds.second.x) {
                // For each axis that is out of range, the suggestion lies 200 map units inside the
                // nearer edge. For example, with x bounds 0..1000, a center at -50 gives 200 and a
                // center at 1100 gives 800. mapCenter keeps this suggested value until the next
                // updateMapCenter.
                if (Math.abs(mapCenter[0] - mapBounds.second.x) > Math.abs(mapCenter[0] - mapBounds.first.x)) {
                    mapCenter[0] = mapBounds.first.x + 200;
                } else {
                    mapCenter[0] = mapBounds.second.x - 200;
                }
            }
            if (mapCenter[1] < mapBounds.first.y || mapCenter[1] > mapBounds.second.y) {
                if (Math.abs(mapCenter[1] - mapBounds.second.y) > Math.abs(mapCenter[1] - mapBounds.first.y)) {
                    mapCenter[1] = mapBounds.first.y + 200;
                } else {
                    mapCenter[1] = mapBounds.second.y - 200;
                }
            }
            listener.onMapOutOfBounds(new MapPoint(mapID, mapCenter[0], mapCenter[1]));
        } else {
            return false;
        }
        return true;
    }

    // 真實座標換螢幕座標
    public PointF toScreenPoint(float mapX, float mapY) {
        float[] result = new float[] { mapX, mapY };
        float[] values = new float[] { mapX, mapY };
        // The tile layer's matrix (scale, rotation and translation) maps map pixels into this
        // view's coordinates, since the layer is laid out at 0,0. The sprite layer shares the same
        // transform.
        tileLayer.getMatrix().mapPoints(result, values);
        return new PointF(result[0], result[1]);
    }

    // 轉換真實位置成螢幕位置
    public void toScreenPoints(float[] dst) {
        tileLayer.getMatrix().mapPoints(dst);
    }

    public void resetLayers() {
        tileLayer.clearBitmapCache();
        overlayLayer.clearBitmapCache();
    }

    public void setBounds(PointF min, PointF max) {
        // Equal minimum and maximum values are allowed on either axis; a maximum below its minimum
        // throws.
        if (max.x >= min.x && max.y >= min.y) {
            mapBounds = Pair.create(min, max);
        } else {
            throw new IllegalArgumentException("max bounds x,y must greater than min bounds");
        }
    }

    /**
     * The pivot is given in map coordinates, and the scale is kept unchanged.
     */
    public void rotateAround(float newRotation, PointF newRotationCenter, boolean animated) {
        if (!rotateEnabled || getHandler() == null) {
            return;
        }
        applyPivot(newRotationCenter.x, newRotationCenter.y);
        setScaleAndRotation(mapTransform.getScale(), newRotation, animated);
    }

    // 螢幕位置轉換成真實位置
    public PointF toMapPoint(float screenX, float screenY) {
        float[] result = new float[] { screenX, screenY };
        float[] values = new float[] { screenX, screenY };
        // Inverts the tile layer's matrix, so this is the exact reverse of toScreenPoint.
        Matrix m = new Matrix();
        tileLayer.getMatrix().invert(m);
        m.mapPoints(result, values);
        return new PointF(result[0], result[1]);
    }

    public void toMapPoints(float[] dst) {
        Matrix m = new Matrix();
        tileLayer.getMatrix().invert(m);
        m.mapPoints(dst);
    }

    /**
     * true refreshes sprites immediately (used after zoom and rotation); false only schedules an
     * update (used while panning).
     */
    public void updateLayers(boolean sprite) {
        tileLayer.requestRedraw();
        pathLayer.onFire("TAG_PATH");
        if (sprite) {
            overlayLayer.refreshSprites();
        } else {
            overlayLayer.scheduleSpriteUpdate();
        }
    }

    public void addMarker(Marker marker) {
        overlayLayer.addMarkerView(marker);
    }
}
