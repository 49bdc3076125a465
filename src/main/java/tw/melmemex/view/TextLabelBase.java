package tw.melmemex.view;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import tw.melmemex.utils.Taggable;

/**
 * The paints are created lazily on first request and reused afterwards. The outline paint strokes
 * with fake bold, and the state (-1 not worked out, 0 hidden, 1 shown) stays -1 until setState is
 * called.
 */
public abstract class TextLabelBase<T> extends Taggable<T> {

    private TextPaint outlinePaint;
    private TextPaint textPaint;
    private int state = -1;

    private SpriteLayer owner;

    protected void attachLayer(SpriteLayer owner) {
        this.owner = owner;
    }

    /**
     * This does nothing while no owner is set.
     */
    protected void notifyOwner() {
        if (owner != null) {
            owner.scheduleSpriteUpdate();
        }
    }

    abstract protected Rect getPositionRec();

    protected TextPaint getTextOutlinePaint() {
        if (outlinePaint == null) {
            outlinePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setFakeBoldText(true);
        }
        return outlinePaint;
    }

    protected TextPaint getTextPaint() {
        if (textPaint == null) {
            textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        }
        return textPaint;
    }

    protected int getState() {
        return state;
    }

    protected void setState(int state) {
        this.state = state;
    }
}
