// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

/** Makes the maps and arrays that cross to JavaScript, backed by Java collections. */
public class Arguments {
  public static WritableMap createMap() {
    return new JavaMap();
  }

  public static WritableArray createArray() {
    return new JavaArray();
  }

  private static class JavaMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public boolean hasKey(String name) {
      return containsKey(name);
    }

    @Override
    public String getString(String name) {
      if (!containsKey(name)) throw new NoSuchElementException(name);
      return (String) get(name);
    }

    @Override
    public void putString(String key, String value) {
      put(key, value);
    }

    @Override
    public void putArray(String key, ReadableArray value) {
      put(key, value);
    }
  }

  private static class JavaArray extends ArrayList<ReadableMap> implements WritableArray {
    @Override
    public ReadableMap getMap(int index) {
      return get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
      add(map);
    }
  }
}
