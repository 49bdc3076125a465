/*
 * Turns MotionEvents for pointer ids 0 and 1 into a one-finger pan offset, or into a two-finger
 * pinch scale and rotation. Each event given to onTouchEvent first refreshes the pointer positions
 * in updatePointers. The action switch then records start points on down events; on moves it waits
 * until a 30 dp slop is crossed before it updates the offset, or the scale and rotation. Scale and
 * rotation carry over between pinches, because their current values are committed as the base when
 * each pinch begins. Callers read getOffset, getScale, getRotation and getCenter after each event.
 */
package tw.melmemex.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

public class TwoFingerGestureDetector {
    /**
     * Latest positions of pointer ids 0 and 1; a pointer that is up keeps its last position.
     */
    private Point pointer0, pointer1;
    /**
     * Positions from the previous event, copied at the start of updatePointers; updateOffset takes
     * the difference from them.
     */
    private Point previousPointer0, previousPointer1;
    /**
     * Where each pointer went down, with pointer 0 set on ACTION_DOWN and pointer 1 on
     * ACTION_POINTER_DOWN; the drag and pinch slop is measured from these.
     */
    private Point startPoint0, startPoint1;
    /**
     * Pan step of the active pointer, previous minus current position; the same object is
     * overwritten on each drag move.
     */
    private Point offset;
    /**
     * Midpoint of the two pointers, updated only while both are down.
     */
    private Point center;
    /**
     * Clamped to the range minScale to maxScale by updateScale; setScale stores its value
     * unclamped.
     */
    private float currentScale = 1.0f;
    private boolean gestureInProgress;
    private boolean dragStarted;
    private boolean pinchStarted;
    private boolean secondPointerDown;
    private boolean firstPointerDown;
    private boolean enabled;
    private boolean scaleEnabled;
    private boolean rotationEnabled;
    /**
     * Scale when the current pinch began; updateScale multiplies it by the span ratio.
     */
    private float startScale = 1.0f;
    private float startSpan;
    private float startAngle = 0;
    private float rotation = 0;
    /**
     * Rotation in degrees is baseRotation plus how far the line between the pointers has turned
     * since startAngle.
     */
    private float baseRotation = 0;
    private float minScale = 1.0f, maxScale = 5.0f;
    /**
     * Times of the last pan and pinch updates; isScaling and isZooming stay true for 100 ms after
     * them.
     */
    private long lastPanTime;
    private long lastZoomTime;
    /**
     * Slop in pixels, equal to 30 dp: at density 2.0 both are 60.
     */
    public final int thumbWidth, thumbHeight;
    public final int minWidth = 100, minHeight = 100;

    public double distance(Point p0, Point p1) {
        int dx = p0.x - p1.x;
        int dy = p0.y - p1.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public TwoFingerGestureDetector(Context context) {
        pointer0 = new Point();
        pointer1 = new Point();
        previousPointer0 = new Point();
        previousPointer1 = new Point();
        startPoint0 = new Point();
        startPoint1 = new Point();
        offset = new Point();
        center = new Point();
        enabled = true;
        scaleEnabled = true;
        rotationEnabled = true;
        gestureInProgress = false;
        thumbWidth = ((int) (30 * context.getResources().getDisplayMetrics().density));
        thumbHeight = ((int) (30 * context.getResources().getDisplayMetrics().density));
    }

    // Offset of the active pointer since the previous event.
    private void updateOffset() {
        // When only pointer 1 is down it is the moving one; otherwise pointer 0 is used.
        if (secondPointerDown && !firstPointerDown) {
            offset.set(previousPointer1.x, previousPointer1.y);
            offset.offset(-pointer1.x, -pointer1.y);
        } else {
            // Example: previous (100, 200) and current (90, 230) give an offset of (10, -30).
            offset.set(previousPointer0.x, previousPointer0.y);
            offset.offset(-pointer0.x, -pointer0.y);
        }
    }

    private void saveStartPoints() {
        // Records only pointer 0's start; saveStartSecond records pointer 1.
        startPoint0.set(pointer0.x, pointer0.y);
    }

    private void commitRotation() {
        // Keeps the rotation reached so far, so the next pinch continues from it.
        baseRotation = rotation;
    }

    private void saveStartAngle(MotionEvent event) {
        startAngle = computeAngle(event);
    }

    private void measureStartSpan() {
        int dx = pointer0.x - pointer1.x;
        int dy = pointer0.y - pointer1.y;
        // Finger distance when the pinch began; updateScale divides the current distance by it.
        startSpan = (float) Math.sqrt(dx * dx + dy * dy);
    }

    private void commitScale() {
        startScale = currentScale;
    }

    private void saveStartSecond() {
        startPoint1.set(pointer1.x, pointer1.y);
    }


    private void updateScale() {
        int dx = pointer0.x - pointer1.x;
        int dy = pointer0.y - pointer1.y;
        double currentSpan = Math.sqrt(dx * dx + dy * dy);
        float scale = (float) currentSpan / startSpan;

        // Example: startScale 2, startSpan 100 and a current span of 150 give 2 * 1.5 = 3, within
        // the default range of 1 to 5; a span of 400 would give 8, which is clamped to 5.
        currentScale = Math.min(Math.max(startScale * scale, minScale), maxScale);
    }

    public void onTouchEvent(MotionEvent event) {
        // Events with three or more pointers are skipped entirely, pointer positions included.
        if (!enabled || event.getPointerCount() > 2) {
            return;
        }

        // Must come before the switch, which reads the refreshed positions and down flags.
        updatePointers(event);

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                gestureInProgress = true;
                // A new down clears both flags, so the slop has to be crossed again.
                dragStarted = false;
                pinchStarted = false;
                saveStartPoints();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                gestureInProgress = true;
                dragStarted = false;
                pinchStarted = false;
                // Only pointer 1's start is reset; pointer 0 keeps the start it got on
                // ACTION_DOWN.
                saveStartSecond();
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstPointerDown && secondPointerDown) {
                    if (!pinchStarted) {
                        // The pinch starts once the two pointers' average distance from their
                        // start points reaches thumbHeight. Example at density 2.0: moves of 40
                        // and 90 px average 65, which is at least 60.
                        pinchStarted = (distance(pointer0, startPoint0) + distance(pointer1, startPoint1)) * 0.5f >= thumbHeight;
                        if (pinchStarted) {
                            if (scaleEnabled) {
                                // The base span, scale and angle are captured once, at the move
                                // that crosses the slop, so later moves measure from there.
                                measureStartSpan();
                                commitScale();
                            }
                            if (rotationEnabled) {
                                commitRotation();
                                saveStartAngle(event);
                            }
                        }
                    }
                    if (pinchStarted) {
                        lastZoomTime = System.currentTimeMillis();
                        if (scaleEnabled) {
                            updateScale();
                        }
                        if (rotationEnabled) {
                            updateRotation(event);
                        }
                    }
                } else {
                    // While a pinch is active, or ended less than 100 ms ago, a remaining single
                    // finger does not pan.
                    if (!isZooming()) {
                        if (!dragStarted) {
                            // A drag starts when whichever pointer is down has moved thumbWidth
                            // from its start point.
                            dragStarted = (firstPointerDown
                                    ?
                                    distance(pointer0, startPoint0)
                                    :
                                    distance(pointer1, startPoint1)) >= thumbWidth;
                        }
                        if (dragStarted) {
                            lastPanTime = System.currentTimeMillis();
                            updateOffset();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragStarted = false;
                pinchStarted = false;
                // Lifting one of two fingers ends the drag and pinch but keeps the gesture in
                // progress; only the last finger up or a cancel ends it.
                if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_CANCEL) {
                    gestureInProgress = false;
                }
                break;
            default:
                break;
        }
    }

    public Point getOffset() {
        return offset;
    }

    public Point getCenter() {
        return center;
    }

    public float getScale() {
        return currentScale;
    }

    public boolean isScaling() {
        // True during a drag and for 100 ms after its last pan update.
        return dragStarted || System.currentTimeMillis() - lastPanTime < 100;
    }

    public boolean isZooming() {
        return pinchStarted || System.currentTimeMillis() - lastZoomTime < 100;
    }

    public boolean isGesturing() {
        return gestureInProgress;
    }

    public void reset() {
        // Restarts the slop measurement from the current positions, so a pinch must cross
        // thumbHeight again; dragStarted is left as it is.
        pinchStarted = false;
        saveStartPoints();
        saveStartSecond();
    }

    private void updatePointers(MotionEvent event) {
        // The previous positions are saved before they are overwritten, for use by updateOffset.
        previousPointer0.set(pointer0.x, pointer0.y);
        previousPointer1.set(pointer1.x, pointer1.y);

        // The down flags are rebuilt from this event; pointer ids other than 0 and 1 are ignored.
        firstPointerDown = false;
        secondPointerDown = false;
        for (int i = 0; i < event.getPointerCount(); i++) {
            int id = event.getPointerId(i);
            int x = (int) event.getX(i);
            int y = (int) event.getY(i);
            switch (id) {
                case 0:
                    firstPointerDown = true;
                    pointer0.set(x, y);
                    break;
                case 1:
                    secondPointerDown = true;
                    pointer1.set(x, y);
                    break;
                default:
                    break;
            }
        }
        if (firstPointerDown && secondPointerDown) {
            center.set((pointer0.x + pointer1.x) / 2, (pointer0.y + pointer1.y) / 2);
        }
    }

    private void updateRotation(MotionEvent event) {
        // Example: baseRotation 30, startAngle 10 and a current angle of 25 give 45 degrees.
        rotation = baseRotation + computeAngle(event) - startAngle;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    public void setScale(float scale) {
        currentScale = scale;
    }

    // Angle in degrees of the line between the first two pointers.
    private float computeAngle(MotionEvent event) {
        try {
            // atan2 yields angles from -180 to 180 degrees; if reading the pointers throws, 0 is
            // returned.
            return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
        } catch (Exception ex) {
            return 0;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling also ends any drag, pinch and gesture in progress, so isGesturing returns
        // false at once.
        if (!enabled) {
            gestureInProgress = false;
            dragStarted = false;
            pinchStarted = false;
        }
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getRotation() {
        return rotation;
    }
}
