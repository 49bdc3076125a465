// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
  public IllegalViewOperationException(String message) {
    super(message);
  }
}
