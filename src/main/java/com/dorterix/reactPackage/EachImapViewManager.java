/*
 * Exposes EachImapView to React Native under the name RCTEachImap and builds each view with the
 * activity given at construction. The three props are passed straight to the matching view
 * methods. A topChange event is registered to bubble to JavaScript as onChange.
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

public class EachImapViewManager extends SimpleViewManager<EachImapView> {
  private FragmentActivity mCurrentActivity;

  public static final String REACT_CLASS = "RCTEachImap";

  public EachImapViewManager(FragmentActivity currentActivity) {
    this.mCurrentActivity = currentActivity;
  }

  @Override
  public EachImapView createViewInstance(ThemedReactContext themedReactContext) {
    return new EachImapView(themedReactContext, mCurrentActivity);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  /**
   * When the prop is removed in JavaScript, React Native passes the default false, which turns
   * zoom off.
   */
  @ReactProp(name = "zoomEnabledValue", defaultBoolean = false)
  public void setZoomEnabledValue(EachImapView view, boolean value) {
    view.setZoomEnabledValue(value);
  }

  @ReactProp(name = "venders")
  public void setVenders(EachImapView view, ReadableArray value) {
    view.setVenders(value);
  }

  @ReactProp(name = "selectedVender")
  public void setSelectedVender(EachImapView view, ReadableMap vender) {
    view.setSelectedVender(vender);
  }

  /**
   * Maps the native topChange event to the onChange handler in the bubbling phase.
   */
  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    return MapBuilder.builder()
        .put(
            "topChange",
            MapBuilder.of(
                "phasedRegistrationNames",
                MapBuilder.of("bubbled", "onChange")))
        .build();
  }

}
