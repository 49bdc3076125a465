/*
 * LRU bitmap cache for ImageCache whose total budget and per-entry sizes are both counted in
 * kilobytes.
 */
package tw.melmemex.utils;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

class BitmapLruCache extends LruCache<String, Bitmap> {
    final ImageCache owner;

    BitmapLruCache(ImageCache owner, int memoryKb) {
        super(memoryKb);
        this.owner = owner;
    }

    // Entries are measured in kilobytes.
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Example: a 512x512 ARGB_8888 bitmap is 1,048,576 bytes, so it counts as 1024 KB.
        return bitmap.getByteCount() / 1024;
    }

}
