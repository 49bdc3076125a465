/*
 * Mutable record of a visibility flag, a grid position, start and end points and a scale.
 * computeBounds truncates the points to ints and writes them into one reused Rect, which each call
 * overwrites.
 */
package tw.melmemex.view;

import android.graphics.Rect;

/*
 * ViewportBounds: holds start and end points and the rectangle they span.
 */
class ViewportBounds {
    public boolean visible = false;
    public int[] gridPos = new int[2];
    public float[] startPoint = new float[2];
    public float[] endPoint = new float[2];
    public float scale;
    private Rect tmpRect = new Rect();
    private Rect bounds = new Rect();

    public ViewportBounds(float scale) {
        this.scale = scale;
    }

    public Rect computeBounds() {
        bounds.set((int) startPoint[0], (int) startPoint[1], (int) endPoint[0], (int) endPoint[1]);
        return bounds;
    }
}
