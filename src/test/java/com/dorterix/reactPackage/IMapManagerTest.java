/*
 * Drives the IMapManager module through a ReactHost and records how it settles promises and calls
 * callbacks. The cases are a missing access key, a module with no view model, no posted data and
 * unknown floors. updatePath with a key is followed only up to the point where it throws.
 */
package com.dorterix.reactPackage;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.dorterix.reactPackage.otherSupport.CustomDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tw.melmemex.map.PerfectMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class IMapManagerTest {
    private final ReactHost host = new ReactHost();
    private final IMapManager module = host.iMapManager();

    /** Records what a promise was settled with, as "resolve:value" or "reject:code". */
    static class RecordingPromise implements Promise {
        final List<String> answers = new ArrayList<>();

        @Override
        public void resolve(Object value) {
            answers.add("resolve:" + value);
        }

        @Override
        public void reject(String code, String message) {
            answers.add("reject:" + code);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            answers.add("reject:" + code);
        }
    }

    @Test
    public void updatePathWithoutAccessKeyClearsTheDataAndRejects() {
        // The empty string and null are both treated as a missing key, and each pass runs the same
        // checks.
        for (String accessKey : new String[]{"", null}) {
            CustomDataManager before = host.viewModel().getCustomDataManager().getValue();
            RecordingPromise promise = new RecordingPromise();

            module.updatePath("org", "expo", accessKey, promise);
            // Runs queued main-looper work, so anything updatePath posted has happened before the
            // checks.
            ReactHost.idle();

            assertEquals(List.of("reject:fail"), promise.answers);
            CustomDataManager after = host.viewModel().getCustomDataManager().getValue();
            // A fresh CustomDataManager with no data manager is posted, rather than the old one
            // being emptied in place.
            assertNotSame(before, after);
            assertNull(after.getDataManager());
        }
    }

    @Test
    public void updatePathWithAccessKeyConfiguresTheSdkUntilTheHiddenStringsAreNeeded() {
        RecordingPromise promise = new RecordingPromise();

        // iMapNative is not here: UnsatisfiedLinkError, or NoClassDefFoundError once N_String failed.
        assertThrows(LinkageError.class, () -> module.updatePath("org", "expo", "key", promise));

        // The settings made before the LinkageError stay in PerfectMap: the host path ends in
        // db_beta/ and the key is stored as given.
        assertEquals("https://maps.example/db_beta/", PerfectMap.getInstance().getHostPath());
        assertEquals("key", PerfectMap.getInstance().getAccessKey());
        // The promise is never settled, because the call threw before it answered.
        assertEquals(List.of(), promise.answers);
    }

    @Test
    public void moduleWithoutViewModelAnswersFail() {
        IMapManager bare = new IMapManager(host.reactContext);
        RecordingPromise promise = new RecordingPromise();

        bare.updateFloorId("F1", promise);
        bare.updatePath("org", "expo", "", promise);

        // Without a view model, updateFloorId resolves with the string fail while updatePath
        // rejects with code fail, so a caller must check both channels.
        assertEquals(List.of("resolve:fail", "reject:fail"), promise.answers);
    }

    @Test
    public void exhibitorsAndBuildingsAreEmptyWhileNoDataIsPosted() {
        List<Object> answers = new ArrayList<>();

        // Each callback receives its list as the first argument; both answer synchronously, since
        // no idle runs before the size check.
        module.getExhibitors(args -> answers.add(args[0]));
        module.getBuildingList(args -> answers.add(args[0]));

        assertEquals(2, answers.size());
        assertEquals(0, ((ReadableArray) answers.get(0)).size());
        assertEquals(0, ((ReadableArray) answers.get(1)).size());
    }

    @Test
    public void updateFloorIdFailsForNullAndUnknownFloors() {
        RecordingPromise promise = new RecordingPromise();

        module.updateFloorId(null, promise);
        module.updateFloorId("F1", promise);

        // An unknown floor is reported by resolving with fail rather than rejecting, and the
        // current floor id stays null.
        assertEquals(List.of("resolve:fail", "resolve:fail"), promise.answers);
        assertNull(host.viewModel().getCurrentFloorId());
    }
}
