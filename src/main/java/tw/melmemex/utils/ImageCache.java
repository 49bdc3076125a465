/*
 * Keeps decoded bitmaps in a memory LRU cache sized in kilobytes and loads missing ones in the
 * background, with at most one pending task per key. When a listener is set, load hands it a
 * cached bitmap straight away; otherwise it may start a LoadTask that runs the BitmapProvider on
 * an AsyncTask thread. On the main thread, the task's result goes to a CacheWriteListener, which
 * drops the task entry, stores the bitmap through put and forwards it to the same listener. The
 * tasks map has its own lock, separate from the instance lock that guards the cache and the
 * listener.
 */
package tw.melmemex.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageCache {
    public interface BitmapReadyListener {
        void onBitmapReady(String key, Bitmap bitmap);
    }

    public interface BitmapProvider {
        Bitmap provide();
    }

    private static class LoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String key;
        private final BitmapProvider provider;
        private final BitmapReadyListener listener;

        public LoadTask(String key, BitmapProvider provider, BitmapReadyListener listener) {
            this.key = key;
            this.provider = provider;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the main thread; the provider may return null.
            return provider.provide();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result is passed on too, so the cache drops the task and a later load of the
            // key can try again.
            if (!isCancelled()) {
                if (listener != null)
                    listener.onBitmapReady(this.key, result);
            }
        }
    }

    private LruCache<String, Bitmap> memoryCache;
    private BitmapReadyListener listener;
    /**
     * Pending loads by key; an entry is removed when its result arrives through
     * CacheWriteListener, or by clear.
     */
    private final Map<String, LoadTask> tasks = new HashMap<>();

    public ImageCache(int memoryKb) {
        memoryCache = new BitmapLruCache(this, memoryKb);
    }

    private LoadTask getTask(String key) {
        synchronized (tasks) {
            return tasks.get(key);
        }
    }

    final void removeTask(String key) {
        synchronized (tasks) {
            tasks.remove(key);
        }
    }

    /**
     * The check and the put share one lock, so two callers cannot both start a task for the same
     * key.
     */
    private void startTask(String key, LoadTask task) {
        synchronized (tasks) {
            if (tasks.get(key) == null) {
                tasks.put(key, task);
                task.execute();
            }
        }
    }

    public static int maxMemoryKb() {
        // Example: a 512 MB heap limit gives 524288 KB; callers can pass a share of this to the
        // constructor.
        return ((int) (Runtime.getRuntime().maxMemory() / 1024));
    }

    public synchronized BitmapReadyListener getListener() {
        return listener;
    }

    public synchronized void setListener(BitmapReadyListener listener) {
        this.listener = listener;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        // A bitmap already stored for the key is kept, so the first one stored wins.
        if (get(key) == null) {
            memoryCache.put(key, bitmap);
        }
    }

    public synchronized Bitmap get(String key) {
        return memoryCache.get(key);
    }

    // Delivers a cached bitmap right away, otherwise loads it in the background once per key.
    public synchronized void load(String key, BitmapProvider provider) {
        // A cache hit is delivered synchronously on the calling thread; a load reports later
        // through CacheWriteListener.
        Bitmap bitmap = get(key);
        if (bitmap != null && listener != null) {
            listener.onBitmapReady(key, bitmap);
        } else {
            if (getTask(key) == null)
                startTask(key, new LoadTask(key, provider, new CacheWriteListener(this)));
        }
    }

    public synchronized void clear() {
        if (memoryCache != null)
            memoryCache.evictAll();
        // Entries are copied out first so the map can be changed inside the loop.
        List<Map.Entry<String, LoadTask>> tasksArray = new ArrayList<>();
        tasksArray.addAll(tasks.entrySet());
        for (int i = 0; i < tasksArray.size(); i++) {
            Map.Entry<String, LoadTask> entry = tasksArray.get(i);
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its entry would
            // not be removed without the next line.
            tasks.get(entry.getKey()).cancel(true);
            tasks.remove(entry.getKey());
        }
    }
}
