package tw.melmemex.map;

import android.os.Looper;

import androidx.core.util.Pair;

import com.dorterix.reactPackage.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PerfectMapTest {

    @Test
    public void prepareWithoutHostOrKeyAnswersAnErrorOnTheMainLooper() {
        new ReactHost();
        String[][] settings = {{null, "key"}, {"https://maps.example/", ""}, {"https://maps.example/", "null"}};
        for (String[] hostAndKey : settings) {
            List<Response> answers = new ArrayList<>();
            PerfectMap.getInstance().setHostPath(hostAndKey[0]).setAccessKey(hostAndKey[1])
                    .startPrepareForDataManager(response -> {
                        assertSame(Looper.getMainLooper(), Looper.myLooper());
                        answers.add(response);
                    });
            assertTrue(answers.isEmpty());

            ReactHost.idle();

            assertEquals(1, answers.size());
            assertEquals(Response.Status.Error, answers.get(0).status);
            assertEquals(Response.HostPathOrAccessKeyNotSet, answers.get(0).responseCode);
        }
    }

    @Test
    public void serverVersionNeedsANumericVerAndADb() {
        Pair<Float, String> version = PerfectMap.parseServerVersion("{\"ver\":\"3.5\",\"db\":\"https://maps.example/p.zip\"}");
        assertEquals(3.5f, version.first, 0f);
        assertEquals("https://maps.example/p.zip", version.second);
        assertNull(PerfectMap.parseServerVersion("{\"ver\":\"new\",\"db\":\"x\"}"));
        assertNull(PerfectMap.parseServerVersion("{\"ver\":\"3.5\"}"));
        assertNull(PerfectMap.parseServerVersion("not json"));
    }
}
