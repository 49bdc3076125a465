/*
 * Checks what CustomManagerPackage hands React Native once ReactHost has loaded it into a
 * Robolectric activity: the native module names in order, the view manager names in order, the
 * bubbling event each view exports, and that creating the package gives the PerfectMap singleton
 * the application context.
 */
package com.dorterix.reactPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tw.melmemex.map.PerfectMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CustomManagerPackageTest {

    @Test
    public void registersTheModulesViewsAndEventsAndInitialisesTheSdk() {
        ReactHost host = new ReactHost();

        assertEquals(Arrays.asList("RCTImap", "RCTEachImap", "IMapManager"),
                host.modules.stream().map(NativeModule::getName).collect(Collectors.toList()));
        assertEquals(Arrays.asList("RCTImap", "RCTEachImap"),
                host.managers.stream().map(ViewManager::getName).collect(Collectors.toList()));
        // Both views register their event the same way, so JavaScript receives either one as
        // onChange in the bubble phase.
        Map onChange = MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChange"));
        assertEquals(onChange, host.manager("RCTImap").getExportedCustomBubblingEventTypeConstants().get("exhibitorPress"));
        assertEquals(onChange, host.manager("RCTEachImap").getExportedCustomBubblingEventTypeConstants().get("topChange"));
        // assertSame rather than assertEquals, because the SDK must hold the application context
        // object itself and not the activity.
        assertSame(host.activity.getApplicationContext(), PerfectMap.getInstance().getContext());
    }
}
