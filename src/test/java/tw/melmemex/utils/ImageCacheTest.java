/*
 * Checks that a key whose first load yields no bitmap can be loaded again. The second load, with a
 * real 4x4 bitmap, must reach the listener, and only that load does, since the listener records
 * every key it is given.
 */
package tw.melmemex.utils;

import android.graphics.Bitmap;

import com.dorterix.reactPackage.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void aKeyWhoseFirstLoadGaveNoBitmapCanBeLoadedAgain() {
        // Runs AsyncTask work inline on the calling thread, so each load finishes in test order.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImageCache cache = new ImageCache(1024);
        List<String> ready = new ArrayList<>();
        cache.setListener((key, bitmap) -> ready.add(key));

        cache.load("1000_0_0.png", () -> null);
        ReactHost.idle();
        cache.load("1000_0_0.png", () -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ReactHost.idle();

        assertEquals(List.of("1000_0_0.png"), ready);
    }
}
