/*
 * Draws every visible polyline of the map view's model as a path on the displayed floor, with an
 * optional wider outline underneath and arrow dashes on top. Each point is converted to screen
 * coordinates and then divided by the canvas scale. A segment whose ends are on other floors
 * breaks the path. Each segment's ends are stepped along the line until they fall inside padded
 * view bounds, so long segments that run off screen are trimmed. Redraw requests go to a
 * debouncer; its onFire callback re-sorts the polylines with the z-order comparator and posts an
 * invalidate. Sorting and drawing hold the same list monitor.
 */
package tw.melmemex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Comparator;

import tw.melmemex.map.MapPoint;
import tw.melmemex.map.R;
import tw.melmemex.map.model.Polyline;
import tw.melmemex.utils.Debouncer;

class PolylineView extends ViewGroup implements Debouncer.DebounceCallback {
    private MapView mapView;
    /**
     * Debouncer keyed "TAG_PATH" with a 150 ms delay; its callback is onFire.
     */
    private Debouncer refreshTimer = new Debouncer("TAG_PATH", this, 150L);
    private final float density;
    private Paint strokePaint = new Paint();
    private Paint outlinePaint;
    private Paint arrowPaint;
    private Path linePath = new Path();
    /**
     * Rounds path corners with a radius of 30. The outline paint inherits it by copy, and the
     * arrow effect composes it.
     */
    private CornerPathEffect cornerEffect = new CornerPathEffect(30);
    private PathEffect dashEffect;
    private Path arrowPath = new Path();
    /**
     * Arrow size the cached dashEffect was built for; buildDashEffect rebuilds the effect only
     * when the size changes.
     */
    private float lastDashWidth;
    private float dashPhase;
    /**
     * Scratch pair reused for every map-to-screen conversion, so no array is allocated per point.
     */
    private float[] pointBuffer = new float[2];

    /**
     * Defines the drawing order of the polylines; onFire sorts the shared list with it.
     */
    private Comparator zOrderComparator = new PolylineZOrderComparator(this);

    public PolylineView(Context context, MapView mapView) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        this.mapView = mapView;
        // A ViewGroup skips onDraw by default; clearing this flag lets the polylines paint.
        setWillNotDraw(false);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(ContextCompat.getColor(context, R.color.imap_default_path));
        strokePaint.setStrokeWidth(context.getResources().getDimension(R.dimen.imap_default_path_width));
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setPathEffect(cornerEffect);
        // The arrow and outline paints copy the stroke settings, including the corner effect.
        // onDraw sets their width, and the arrow dash effect, for each polyline.
        arrowPaint = new Paint(strokePaint);
        outlinePaint = new Paint(strokePaint);
    }

    private void applyArrowStyle() {
        arrowPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        // Arrow size is two thirds of the line width; for example, width 12 gives arrows of size
        // 8.
        final float arrowSize = arrowPaint.getStrokeWidth() / 1.5f;
        arrowPaint.setPathEffect(buildDashEffect(arrowSize));
    }

    private void applyOutlineStyle() {
        // The outline is 20% wider than the line (width 10 gives 12), so it shows as a border once
        // the line is drawn over it.
        outlinePaint.setStrokeWidth(strokePaint.getStrokeWidth() * 1.2f);
    }

    @Override
    public void onFire(String param) {
        // postInvalidate may be called from any thread, unlike invalidate. The sort holds the
        // list's monitor, as onDraw does.
        synchronized (mapView.getModelWrapper().getPolylines()) {
            Collections.sort(mapView.getModelWrapper().getPolylines(), zOrderComparator);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Holds the same monitor under which onFire sorts, so the list is not reordered during
        // iteration.
        synchronized (mapView.getModelWrapper().getPolylines()) {
            // Upper bound on the step length, in the canvas units set up below, used when walking
            // segment ends into view.
            final float maxDrawLength = density * 50.0f;

            canvas.clipRect(0, 0, getWidth(), getHeight());

            // Canvas scale of 0.6 × density; for example, density 2 gives 1.2. Screen points are
            // divided by it, so they land back on their screen positions.
            final float scale = 0.5f * density * 1.2f;
            canvas.scale(scale, scale);

            for (Polyline line : mapView.getModelWrapper().getPolylines()) {
                // Each polyline, visible or not, gets this view as its host.
                line.setHostView(this);
                if (!line.isVisible()) {
                    continue;
                }
                // rewind clears the path but keeps its storage for reuse.
                linePath.rewind();

                // prevDraw holds the last point added to the path, so a repeated start point is
                // not added twice. first forces a moveTo after any break.
                float prevDrawX = -1, prevDrawY = -1;
                boolean first = true;
                for (int i = 0; i < line.getPoints().size() - 1; i++) {
                    MapPoint start = line.getPoints().get(i);
                    MapPoint end = line.getPoints().get(i + 1);
                    // A segment is drawn only if both ends are on the displayed floor; otherwise
                    // the path breaks and the next drawn segment starts a new subpath.
                    if (!start.getFloorId().equals(end.getFloorId())
                            || !start.getFloorId().equals(mapView.getMapID())) {
                        first = true;
                        continue;
                    }

                    // Map point to screen pixels, then divided by scale to get canvas units; the
                    // end point below follows the same steps.
                    pointBuffer[0] = start.getX();
                    pointBuffer[1] = start.getY();
                    mapView.toScreenPoints(pointBuffer);
                    float drawStartX = pointBuffer[0] / scale;
                    float drawStartY = pointBuffer[1] / scale;

                    pointBuffer[0] = end.getX();
                    pointBuffer[1] = end.getY();
                    mapView.toScreenPoints(pointBuffer);
                    float drawEndX = pointBuffer[0] / scale;
                    float drawEndY = pointBuffer[1] / scale;

                    float dx = drawEndX - drawStartX;
                    float dy = drawEndY - drawStartY;

                    // Zero-length segments are skipped
                    if (dx == 0 && dy == 0) {
                        continue;
                    }

                    float fixFactor = 1;
                    // The step vector is the segment direction, capped so its larger component is
                    // at most maxDrawLength. For example, dx 300 and dy 100 with a cap of 100 give
                    // factor 1/3 and a step of (100, 33.3).
                    if (Math.max(Math.abs(dx), Math.abs(dy)) > maxDrawLength) {
                        fixFactor = maxDrawLength / Math.max(Math.abs(dx), Math.abs(dy));
                    }

                    dx = dx * fixFactor;
                    dy = dy * fixFactor;

                    float roundedStartX = drawStartX;
                    float roundedStartY = drawStartY;

                    // Step the start point towards the end until it lies within the padded view bounds
                    boolean inViewport = false;
                    // The view bounds, in canvas units (size / scale), are padded by one step on
                    // each side. If stepping passes the end point, the segment is treated as off
                    // screen.
                    while (true) {
                        // Each out-of-bounds step also sets first, so the visible part starts a
                        // new subpath at the trimmed point instead of joining the previous point.
                        if (!(roundedStartX >= -Math.abs(dx) && roundedStartX <= getWidth() / scale + Math.abs(dx)
                                && roundedStartY >= -Math.abs(dy) && roundedStartY <= getHeight() / scale + Math.abs(dy))) {
                            if (((dx > 0) && (roundedStartX > drawEndX)) || ((dx < 0) && (roundedStartX < drawEndX))
                                    || ((dy > 0) && (roundedStartY > drawEndY)) || ((dy < 0) && (roundedStartY < drawEndY))) {
                                break;
                            }
                            roundedStartX += dx;
                            roundedStartY += dy;
                            first = true;
                            continue;
                        }

                        inViewport = true;
                        break;
                    }

                    if (inViewport) {
                        // Stepping can overshoot the end point; in that case the start is clamped
                        // onto the end.
                        if (((dx > 0) && (roundedStartX > drawEndX)) || ((dx < 0) && (roundedStartX < drawEndX))
                                || ((dy > 0) && (roundedStartY > drawEndY)) || ((dy < 0) && (roundedStartY < drawEndY))) {
                            roundedStartX = drawEndX;
                            roundedStartY = drawEndY;
                        }
                    }

                    float roundedEndX = drawEndX;
                    float roundedEndY = drawEndY;

                    // Step the end point back towards the start until it lies within the padded view bounds
                    while (!(roundedEndX >= -Math.abs(dx) && roundedEndX <= getWidth() / scale + Math.abs(dx)
                            && roundedEndY >= -Math.abs(dy) && roundedEndY <= getHeight() / scale + Math.abs(dy))) {
                        // If the end walks back past the start, no part of the segment is in view,
                        // and the segment is dropped.
                        if (((dx > 0) && (roundedStartX > roundedEndX)) || ((dx < 0) && (roundedStartX < roundedEndX))
                                || ((dy > 0) && (roundedStartY > roundedEndY)) || ((dy < 0) && (roundedStartY < roundedEndY))) {
                            inViewport = false;
                            break;
                        }

                        roundedEndX -= dx;
                        roundedEndY -= dy;
                    }

                    if (inViewport) {
                        // If the backward walk overshot the start, the end is clamped onto the
                        // start, which leaves a zero-length piece.
                        if (((dx > 0) && (roundedStartX > roundedEndX)) || ((dx < 0) && (roundedStartX < roundedEndX))
                                || ((dy > 0) && (roundedStartY > roundedEndY)) || ((dy < 0) && (roundedStartY < roundedEndY))) {
                            roundedEndX = roundedStartX;
                            roundedEndY = roundedStartY;
                        }

                        // moveTo begins a subpath after a break. Otherwise lineTo bridges to the
                        // start only when trimming moved it away from the previous end.
                        if (first) {
                            linePath.moveTo(roundedStartX, roundedStartY);
                            first = false;
                        } else if (roundedStartX != prevDrawX || roundedStartY != prevDrawY) {
                            linePath.lineTo(roundedStartX, roundedStartY);
                        }

                        linePath.lineTo(roundedEndX, roundedEndY);
                        prevDrawX = roundedEndX;
                        prevDrawY = roundedEndY;
                    } else {
                        // A segment that is off screen breaks the path, so the next visible
                        // segment is not joined to it.
                        first = true;
                    }
                }

                // Nothing of this polyline is in view, so it is not painted.
                if (linePath.isEmpty()) {
                    continue;
                }

                // Dividing by scale cancels the canvas scaling, so the line appears
                // line.getWidth() pixels wide. This must run before the arrow and outline widths
                // are derived from it.
                strokePaint.setStrokeWidth(line.getWidth() / scale);
                applyArrowStyle();
                applyOutlineStyle();

                strokePaint.setColor(line.getColor());
                outlinePaint.setColor(line.getOutlineColor());
                arrowPaint.setColor(line.getArrowColor());

                // Layers are drawn outline first, then the line, then the arrows. A color of 0
                // (fully transparent) or a width of 0 skips that layer.
                if (outlinePaint.getColor() != 0 && outlinePaint.getStrokeWidth() != 0f) {
                    canvas.drawPath(linePath, outlinePaint);
                }
                if (strokePaint.getColor() != 0 && strokePaint.getStrokeWidth() != 0f) {
                    canvas.drawPath(linePath, strokePaint);
                }
                if (arrowPaint.getColor() != 0 && arrowPaint.getStrokeWidth() != 0f) {
                    canvas.drawPath(linePath, arrowPaint);
                }

            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is placed at the top-left corner at its layout-param size; the bounds
            // passed in are not used.
            child.layout(0, 0, child.getLayoutParams().width, child.getLayoutParams().height);
        }
    }

    private PathEffect buildDashEffect(float arrowSize) {
        // Arrows are spaced 20 × size apart, with a phase of 0.7 × spacing; for example, size 8
        // gives a spacing of 160 and a phase of 112.
        if (arrowSize != lastDashWidth) {
            lastDashWidth = arrowSize;
            dashPhase = (lastDashWidth * 20);
            arrowPath.rewind();
            // Arrowhead pointing along +x: tip at (size, 0), back corners at (0, ±size/2), with a
            // notch at (size/3, 0). The ROTATE style turns it to follow the path direction.
            arrowPath.moveTo(0, (lastDashWidth / 2));
            arrowPath.lineTo(lastDashWidth, 0);
            arrowPath.lineTo(0, (-lastDashWidth / 2));
            arrowPath.lineTo(lastDashWidth / 3, 0);
            arrowPath.close();
            // Corners are rounded first and the arrows are stamped on the result, so they follow
            // the same curves as the line.
            dashEffect = new ComposePathEffect(
                    new PathDashPathEffect(arrowPath, dashPhase, 0.7f * dashPhase, PathDashPathEffect.Style.ROTATE),
                    cornerEffect);
        }
        return (dashEffect);
    }

    /*
     * Schedules a delayed redraw through the debouncer while the map zoom is finite and non-zero.
     */
    protected void requestRedraw() {
        if (mapView.getMapTransform().getBaseScale() == 0.0f || Float.isInfinite(mapView.getMapTransform().getBaseScale())) {
            return;
        }

        refreshTimer.trigger();
    }

}
