/*
 * Builds and drives the two views that mark a position: an ImageView icon and a tolerance View
 * drawn with a drawable background. Callers get both views from the getters and place them. setX
 * and setY then center each view on a coordinate, and setTolerance scales the tolerance view to
 * the accuracy radius. Rotation and heading affect the icon only. Both views start at the side
 * length given by the location view dimension.
 */
package tw.melmemex.map.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tw.melmemex.map.PerfectConstant;
import tw.melmemex.map.R;

public class LocationView {
    private boolean enableHeading = false;
    private float tolerance;
    private float x;
    private float y;
    private ImageView centerView;
    private View toleranceView;
    private final int size;
    private Context context;

    public LocationView(Context context) {
        // The default icon goes in as a resource id and is decoded in the private int constructor.
        // No colors are given, so the tolerance drawable keeps its own colors.
        this(context, R.drawable.imap_location, null);
    }

    public LocationView(Context context, int resId) {
        this(context, BitmapFactory.decodeResource(context.getResources(), resId), null);
    }

    private LocationView(Context context, int resId, String colorString) {
        this(context, BitmapFactory.decodeResource(context.getResources(), resId), colorString);
    }

    private LocationView(Context context, Bitmap bitmap, String colorString) {
        this(context, bitmap, colorString, colorString);
    }

    private LocationView(Context context, Bitmap bitmap, String startColor, String endColor) {
        this.context = context;
        // Side length in pixels shared by both views. setTolerance divides by it, so tolerance
        // scales are relative to this starting size.
        size = (int) context.getResources().getDimension(R.dimen.imap_location_view_size);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(size, size);
        centerView = new ImageView(context);
        centerView.setLayoutParams(layoutParams);
        centerView.setImageBitmap(bitmap);
        toleranceView = new View(context);
        toleranceView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        toleranceView.setBackgroundResource(R.drawable.imap_location_tolerance);
        // Both public constructors pass null colors, so only the private paths reach this branch.
        // The cast needs the background to be a GradientDrawable, and Color.parseColor throws
        // IllegalArgumentException on a string it cannot parse.
        if (startColor != null && endColor != null) {
            GradientDrawable gd = (GradientDrawable) toleranceView.getBackground();
            gd.setColors(new int[]{Color.parseColor(startColor), Color.parseColor(endColor),});
            toleranceView.setBackground(gd);
        }
    }

    public ImageView getCenterView() {
        return centerView;
    }

    public float getRotation() {
        return centerView.getRotation();
    }

    public float getTolerance() {
        return tolerance;
    }

    public View getToleranceView() {
        return toleranceView;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public boolean isShown() {
        return centerView.isShown();
    }

    public void setEnableHeading(boolean enableHeading) {
        // Swaps the icon only when the flag actually changes. Either branch replaces any bitmap
        // given to the constructor with a fixed drawable.
        if (this.enableHeading != enableHeading) {
            this.enableHeading = enableHeading;
            if (enableHeading)
                centerView.setImageResource(R.drawable.imap_location_heading);
            else
                centerView.setImageResource(R.drawable.imap_location);
        }
    }

    public void setRotation(float rotation) {
        centerView.setRotation(rotation);
    }

    public void setTolerance(float tolerance) {
        this.tolerance = tolerance;
        // Tolerance is a radius, so it is doubled to a diameter before converting meters to
        // pixels. For example, tolerance 5 with 10 pixels per meter and size 100 gives a scale of
        // 1.0.
        float scaleSize = (tolerance * 2 * PerfectConstant.PIXEL_PER_METER) / size;
        toleranceView.setScaleX(scaleSize);
        toleranceView.setScaleY(scaleSize);
    }

    public void setVisibility(int visibility) {
        centerView.setVisibility(visibility);
        toleranceView.setVisibility(visibility);
    }

    public void setX(float x) {
        this.x = x;
        // Uses the laid-out width, which is 0 before layout. Until then the pivot is 0, so the
        // view's left edge, not its center, lands on x.
        int width = centerView.getWidth();
        float pivot = width * 0.5f;
        centerView.setPivotX(pivot);
        centerView.setX(x - pivot);
        width = toleranceView.getWidth();
        pivot = width * 0.5f;
        toleranceView.setPivotX(pivot);
        toleranceView.setX(x - pivot);
    }

    public void setY(float y) {
        this.y = y;
        int height = centerView.getHeight();
        float pivot = height * 0.5f;
        centerView.setPivotY(pivot);
        centerView.setY(y - pivot);
        height = toleranceView.getHeight();
        pivot = height * 0.5f;
        toleranceView.setPivotY(pivot);
        toleranceView.setY(y - pivot);
    }

    /**
     * Animates the icon's rotation only. getRotation reports whatever value the animation has
     * reached so far.
     */
    public void setRotation(float rotation, long duration) {
        centerView.animate().rotation(rotation).setDuration(duration).start();
    }
}
