// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  /** A missing key throws, as it does in React Native; a key put with null reads as null. */
  String getString(String name);
}
