/*
 * Mutable holder for the map view's scale, base scale, integer pixel offsets, rotation, maximum
 * scale, damping and center point, read and written through plain accessors. The effective zoom is
 * the product of scale and base scale. The center is one PointF that is created once and then
 * changed in place.
 */
package tw.melmemex.view;

import android.graphics.PointF;

/*
 * MapTransform: a container for the various transforms applied to the map scene.
 */
class MapTransform {
    /**
     * Class purpose: stores scale, offsets, rotation, maximum scale, damping and center for the map scene.
     */
    private float scale;
    private float baseScale;
    private int offsetY;
    private int offsetX;
    private float rotation;
    private float maxScale;
    private float damping;
    private PointF center;

    public MapTransform() {
        reset();
    }

    /*
     * getZoom: returns scale multiplied by base scale
     */
    public float getZoom() {
        // Effective zoom; for example, scale 2 with base scale 1.5 gives 3.
        return (scale * baseScale);
    }

    /**
     * Restores the defaults: offsets and center 0, all three scales 1, rotation 0, damping 0.25.
     * The center object is reused, so a PointF obtained earlier from getCenter now reads (0, 0).
     */
    public void reset() {
        if (center == null) {
            center = new PointF();
        }
        offsetX = 0;
        offsetY = 0;
        center.set(0, 0);
        scale = 1;
        baseScale = 1;
        maxScale = 1;
        rotation = 0;
        damping = 0.25f;
    }

    public float getBaseScale() {
        return (baseScale);
    }

    public void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    public int getOffsetX() {
        return (offsetX);
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return (offsetY);
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public float getScale() {
        return (scale);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getDamping() {
        return (damping);
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }

    public float getRotation() {
        return (rotation);
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * Returns the live PointF, not a copy, so writing to it changes this transform.
     */
    public PointF getCenter() {
        return (center);
    }

    /**
     * Writes into the existing center object rather than replacing it.
     */
    public void setCenter(float x, float y) {
        center.set(x, y);
    }

    public float getMaxScale() {
        return (maxScale);
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }
}
