/*
 * Receives the result of a background load for ImageCache: frees the key's task slot, stores a
 * non-null bitmap and passes it on to the cache's current listener.
 */
package tw.melmemex.utils;

import android.graphics.Bitmap;

class CacheWriteListener implements ImageCache.BitmapReadyListener {
    final ImageCache cache;

    CacheWriteListener(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void onBitmapReady(String key, Bitmap bitmap) {
        cache.removeTask(key);
        if (bitmap == null)
            return;
        cache.put(key, bitmap);
        if (cache.getListener() != null)
            cache.getListener().onBitmapReady(key, bitmap);
    }
}
