/*
 * Covers three PerfectMap behaviours. The first is startPrepareForDataManager without a host path
 * or access key. The second is a building download whose body stream fails partway. The third is
 * parsing of the server's version JSON. The first two tests build a ReactHost first, which gives
 * the PerfectMap singleton its context.
 */
package tw.melmemex.map;

import android.os.Looper;

import androidx.core.util.Pair;

import com.dorterix.reactPackage.ReactHost;

import tw.melmemex.map.data.Building;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PerfectMapTest {

    @Test
    public void prepareWithoutHostOrKeyAnswersAnErrorOnTheMainLooper() {
        new ReactHost();
        // A null host, an empty key and the literal string null as key are each expected to fail
        // in the same way.
        String[][] settings = {{null, "key"}, {"https://maps.example/", ""}, {"https://maps.example/", "null"}};
        for (String[] hostAndKey : settings) {
            List<Response> answers = new ArrayList<>();
            PerfectMap.getInstance().setHostPath(hostAndKey[0]).setAccessKey(hostAndKey[1])
                    .startPrepareForDataManager(response -> {
                        assertSame(Looper.getMainLooper(), Looper.myLooper());
                        answers.add(response);
                    });
            // Nothing is answered synchronously: the error is posted to the main looper and
            // arrives only once the looper runs.
            assertTrue(answers.isEmpty());

            ReactHost.idle();

            assertEquals(1, answers.size());
            assertEquals(Response.Status.Error, answers.get(0).status);
            assertEquals(Response.HostPathOrAccessKeyNotSet, answers.get(0).responseCode);
        }
    }

    @Test
    public void aBuildingDownloadThatBreaksOffReportsAnErrorAndLeavesNoTempFiles() throws Exception {
        new ReactHost();
        Building building = new Building("B1", 1f, 0, "Hall 1");
        List<Response> answers = new ArrayList<>();
        PerfectMap.PrepareForMapManagerCallback callback = new PerfectMap.PrepareForMapManagerCallback() {
            @Override
            public void prepareForMapManagerCallback(MapManager mapManager, Response response) {
                answers.add(response);
            }

            @Override
            public void prepareForMapManagerDownloadProgress(Building building, long totalLength, long currentLength) {
            }
        };
        // The constructor is reached by reflection, and it takes the enclosing PerfectMap as its
        // parameter, as an inner class constructor does.
        Constructor<PerfectMap.MapManagerPreparer> preparer =
                PerfectMap.MapManagerPreparer.class.getDeclaredConstructor(PerfectMap.class);
        preparer.setAccessible(true);
        BuildingDownloadTask task = new BuildingDownloadTask(preparer.newInstance(PerfectMap.getInstance()),
                PerfectMap.getInstance().getContext(), "https://maps.example/b1.zip", building, callback);
        // Yields 10000 bytes of 'x' and then throws, while the body declares a length of 20000, so
        // reading breaks off halfway.
        InputStream breaksOff = new InputStream() {
            int left = 10000;

            @Override
            public int read() throws IOException {
                if (left == 0) throw new IOException("connection reset");
                left--;
                return 'x';
            }
        };
        okhttp3.Response response = new okhttp3.Response.Builder()
                .request(new Request.Builder().url("https://maps.example/b1.zip").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, 20000, Okio.buffer(Okio.source(breaksOff))))
                .build();

        // The download callback is driven directly with the prepared response, so no network is
        // used and the call argument is null.
        new BuildingDownloadCallback(task).onResponse(null, response);
        ReactHost.idle();

        assertEquals(Response.Status.Error, answers.get(answers.size() - 1).status);
        // The last answer must be an error with code 109, and the partly written temp_B1 file in
        // the data directory must be gone.
        assertEquals(109, answers.get(answers.size() - 1).responseCode);
        assertFalse(new File(PerfectMap.dataDir, "temp_B1").exists());
    }

    @Test
    public void serverVersionNeedsANumericVerAndADb() {
        // A valid answer gives the version as a float and the db URL; a non-numeric ver, a missing
        // db or text that is not JSON each give null.
        Pair<Float, String> version = PerfectMap.parseServerVersion("{\"ver\":\"3.5\",\"db\":\"https://maps.example/p.zip\"}");
        assertEquals(3.5f, version.first, 0f);
        assertEquals("https://maps.example/p.zip", version.second);
        assertNull(PerfectMap.parseServerVersion("{\"ver\":\"new\",\"db\":\"x\"}"));
        assertNull(PerfectMap.parseServerVersion("{\"ver\":\"3.5\"}"));
        assertNull(PerfectMap.parseServerVersion("not json"));
    }
}
