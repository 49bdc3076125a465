package tw.melmemex.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Loads the bitmap of one map tile; called on a background thread.
 */
public interface BitmapLoader {

    Bitmap loadBitmap(Context context, String filePath);
}
