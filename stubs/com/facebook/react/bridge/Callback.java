// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.bridge;

/** A JavaScript function handed to a module method; the host implements it. */
public interface Callback {
  void invoke(Object... args);
}
