/*
 * Prints a trace instead of asserting. A ReactHost is created, and an event emitter that prints
 * each event is registered. Every view manager then gets a view, props and vender lists, and each
 * IMapManager entry point is called with callbacks and promises that print their answers. Every
 * step goes through call, so a failing step is printed and the run carries on.
 */
package com.dorterix.reactPackage;

import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.dorterix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does React Native's part, under Robolectric: loads the package into an activity, creates its
 * modules and views, sets props and calls IMapManager as JavaScript would, and prints what comes
 * back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {

    /**
     * Like Runnable but allowed to throw checked exceptions, so property updates and module calls
     * can be passed as lambdas.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Runs one step and then the main-looper tasks that are due, so anything the step posted
     * prints under it. Any Throwable, errors included, is printed with the step's name instead of
     * ending the test.
     */
    static void call(String what, Call call) {
        try {
            call.run();
            ShadowLooper.idleMainLooper();
        } catch (Throwable e) {
            System.out.println(what + " threw " + e);
        }
    }

    static Callback printCallback(String what) {
        // Prints only the first argument, which is where IMapManager's list answers arrive.
        return args -> System.out.println(what + " callback: " + args[0]);
    }

    static Promise printPromise(String what) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                System.out.println(what + " resolved: " + value);
            }

            @Override
            public void reject(String code, String message) {
                System.out.println(what + " rejected: " + code + " (" + message + ")");
            }

            @Override
            public void reject(String code, Throwable throwable) {
                System.out.println(what + " rejected: " + code + " (" + throwable + ")");
            }
        };
    }

    /**
     * A null boothNo leaves the key out of the map instead of storing null.
     */
    static WritableMap vender(String boothNo) {
        WritableMap map = Arguments.createMap();
        if (boothNo != null) map.putString("boothNo", boothNo);
        return map;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void run() {
        ReactHost host = new ReactHost();
        host.reactContext.registerJSModule(RCTEventEmitter.class, (tag, name, event) ->
                System.out.println("event " + name + " from view " + tag + ": " + event));

        for (NativeModule module : host.modules) System.out.println("native module: " + module.getName());
        for (ViewManager manager : host.managers) System.out.println("view manager: " + manager.getName());

        for (ViewManager manager : host.managers) {
            View view = host.createView(manager.getName());
            // The fragment id to look up depends on the view's class: an ImapView holds myMap, and
            // any other view holds eachMyMap.
            int fragmentId = view instanceof ImapView ? R.id.myMap : R.id.eachMyMap;
            System.out.println(manager.getName() + " view created, map fragment found: "
                    + (host.activity.getSupportFragmentManager().findFragmentById(fragmentId) != null));

            WritableArray venders = Arguments.createArray();
            venders.pushMap(vender("A101"));
            venders.pushMap(vender("B202"));
            venders.pushMap(vender(null));
            // Props are set by name through updateProperty, as the React Native bridge does.
            call(manager.getName() + ".zoomEnabledValue", () -> manager.updateProperty(view, "zoomEnabledValue", true));
            call(manager.getName() + ".venders", () -> manager.updateProperty(view, "venders", venders));
            System.out.println(manager.getName() + " venders kept: "
                    + host.viewModel().getVenders());
            call(manager.getName() + ".selectedVender", () -> manager.updateProperty(view, "selectedVender", vender("A101")));
            // The second selection has no boothNo, to show how a selection without a booth is
            // handled.
            call(manager.getName() + ".selectedVender", () -> manager.updateProperty(view, "selectedVender", vender(null)));
        }

        IMapManager iMapManager = host.iMapManager();
        call("getExhibitors", () -> iMapManager.getExhibitors(printCallback("getExhibitors")));
        call("getBuildingList", () -> iMapManager.getBuildingList(printCallback("getBuildingList")));
        call("updateFloorId(\"F1\")", () -> iMapManager.updateFloorId("F1", printPromise("updateFloorId(\"F1\")")));
        call("updateFloorId(null)", () -> iMapManager.updateFloorId(null, printPromise("updateFloorId(null)")));
        // The empty key takes the rejection path; the call with a key after it goes on to
        // configure PerfectMap.
        call("updatePath without key", () -> iMapManager.updatePath("org", "expo", "", printPromise("updatePath without key")));
        call("updatePath with key", () -> iMapManager.updatePath("org", "expo", "key", printPromise("updatePath with key")));
    }
}
