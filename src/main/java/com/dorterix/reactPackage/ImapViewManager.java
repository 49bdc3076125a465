/*
 * A React Native view manager that exposes ImapView as RCTImap and creates each view with the
 * activity given at construction. It forwards three props to the matching view setters. It also
 * registers exhibitorPress as a bubbling event delivered to the JavaScript onChange handler.
 */
package com.dorterix.reactPackage;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class ImapViewManager extends SimpleViewManager<ImapView> {
    public static final String REACT_CLASS = "RCTImap";
    private FragmentActivity mCurrentActivity;
    public ImapViewManager(FragmentActivity currentActivity) {
        this.mCurrentActivity = currentActivity;
    }
    @Override
    public ImapView createViewInstance(ThemedReactContext reactContext) {
        return new ImapView(reactContext, mCurrentActivity);
    }
    /**
     * When the prop is unset or removed, false is passed, so zoom is off by default.
     */
    @ReactProp(name = "zoomEnabledValue", defaultBoolean = false)
    public void setZoomEnabledValue(ImapView view, boolean value) {
        view.setZoomEnabledValue(value);
    }
    @ReactProp(name = "venders")
    public void setVenders(ImapView view, ReadableArray venders) {
        view.setVenders(venders);
    }
    @ReactProp(name = "selectedVender")
    public void setSelectedVender(ImapView view, ReadableMap vender) {
        view.setSelectedVender(vender);
    }
    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Only the bubbled phase is registered, so JavaScript receives exhibitorPress through
        // onChange.
        return MapBuilder.builder()
                .put("exhibitorPress", MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", "onChange")))
                .build();
    }
    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
