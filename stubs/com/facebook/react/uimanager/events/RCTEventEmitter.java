// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

/** Carries a view's event to JavaScript; the host registers what receives it. */
public interface RCTEventEmitter {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
