// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putString(String key, String value);

  void putArray(String key, ReadableArray value);
}
