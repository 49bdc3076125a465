/*
 * Text sprite whose width and height come from the text and paint, not from callers. setTextSize
 * measures the text with the outline paint and stores the size through Sprite's setters, while
 * this class's own setWidth and setHeight ignore their argument. The text paint and outline paint
 * from TextLabelBase hold color, size and alpha, so most getters read straight from them.
 * applyDefaults runs from each constructor.
 */
package tw.melmemex.map.model;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import tw.melmemex.map.MapPoint;

public class TextSprite extends Sprite<TextSprite> {
    private Paint.FontMetrics fontMetrics;
    private String text;
    /**
     * -1 means no width has been set, so setTextSize derives the outline width from the text size.
     */
    private float outlineWidth = -1;
    private int background;

    public TextSprite(String id, MapPoint location, String text) {
        super(TYPE_TEXT, id, location, 0, 0);
        applyDefaults(text);
    }

    public TextSprite(String id, String floorId, float x, float y, String text) {
        super(TYPE_TEXT, id, floorId, x, y, 0, 0);
        applyDefaults(text);
    }

    private void applyDefaults(String text) {
        this.text = text;
        this.background = Color.TRANSPARENT;
        // Set default text color and size
        setTextColor(Color.parseColor("#555555"));
        // Also sets fontMetrics, width and height, which getVOffSet and getPositionRec depend on.
        setTextSize(30F);
        setTextOutlineColor(Color.WHITE);
    }

    public int getBackground() {
        return this.background;
    }

    public float getHOffSet() {
        return getTextPaint().getTextSize() / 4;
    }

    @Override
    public Rect getPositionRec() {
        // Offsets are the anchor ratios times the measured width and height.
        float offsetX = this.width * this.anchorWH[0];
        float offsetY = this.height * this.anchorWH[1];
        positionRect.set((int) (point.getX() - offsetX), (int) (point.getY() - offsetY), (int) (point.getX() - offsetX + width), (int) (point.getY() - offsetY + height));
        return this.positionRect;
    }

    public String getText() {
        return this.text;
    }

    public int getTextColor() {
        return getTextPaint().getColor();
    }

    public int getTextOutlineColor() {
        return getTextOutlinePaint().getColor();
    }

    @Override
    public TextPaint getTextOutlinePaint() {
        return super.getTextOutlinePaint();
    }

    public float getTextOutlineWidth() {
        return getTextOutlinePaint().getStrokeWidth();
    }

    @Override
    public TextPaint getTextPaint() {
        return super.getTextPaint();
    }

    public float getTextSize() {
        return getTextPaint().getTextSize();
    }

    public float getVOffSet() {
        // fontMetrics.top is negative above the baseline, so this is the positive distance from
        // the box top to the baseline.
        return -fontMetrics.top;
    }

    public TextSprite setBackground(int color) {
        this.background = color;
        notifyOwner();
        return this;
    }

    @Override
    public TextSprite setHeight(int height) {
        return this;
    }

    public TextSprite setText(String text) {
        this.text = text;
        // Reapplies the current size so width and height are measured again for the new text;
        // notifyOwner is reached through that call.
        setTextSize(getTextPaint().getTextSize());
        return this;
    }

    public TextSprite setTextColor(int color) {
        getTextPaint().setColor(color);
        notifyOwner();
        return this;
    }

    public TextSprite setTextOutlineColor(int outlineColor) {
        getTextOutlinePaint().setColor(outlineColor);
        notifyOwner();
        return this;
    }

    public TextSprite setTextOutlineWidth(float width) {
        outlineWidth = width;
        getTextOutlinePaint().setStrokeWidth(width);
        notifyOwner();
        return this;
    }

    public TextSprite setTextSize(float textSize) {
        // Rejects zero, negative and NaN sizes and leaves everything unchanged.
        if (!(textSize > 0)) return this;
        getTextPaint().setTextSize(textSize);
        getTextOutlinePaint().setTextSize(textSize);
        fontMetrics = getTextOutlinePaint().getFontMetrics();
        // Example: size 30 gives a horizontal offset of 7.5 on each side, so text measuring 100
        // gets width 115. The stroke becomes 3.75 while outlineWidth is still -1.
        super.setWidth((int) (getTextOutlinePaint().measureText(text) + 2 * getHOffSet()));
        super.setHeight((int) Math.abs((fontMetrics.bottom - fontMetrics.top)));
        if (outlineWidth == -1)
            getTextOutlinePaint().setStrokeWidth(textSize / 8); // default outline width is 1/8 text size

        notifyOwner();
        return this;
    }

    @Override
    public TextSprite setWidth(int width) {
        return this;
    }

    @Override
    public TextSprite setAlpha(int alpha) {
        // Applies alpha to both paints, then Sprite.setAlpha stores it and calls notifyOwner.
        getTextPaint().setAlpha(alpha);
        getTextOutlinePaint().setAlpha(alpha);
        return super.setAlpha(alpha);
    }
}
