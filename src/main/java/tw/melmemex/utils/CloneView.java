package tw.melmemex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a still copy of another view, taken when setSource is called, so the old floor stays on
 * screen while the next one loads.
 */
public class CloneView extends View {
    private Bitmap picture;

    public CloneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Copies what the source shows now; a source that has no size yet leaves nothing to show.
     */
    public void setSource(View source) {
        picture = null;
        if (source.getWidth() > 0 && source.getHeight() > 0) {
            picture = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            source.draw(new Canvas(picture));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture != null) {
            canvas.drawBitmap(picture, 0, 0, null);
        }
    }
}
