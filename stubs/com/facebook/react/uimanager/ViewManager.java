// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View> implements NativeModule {
  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public Map getExportedCustomBubblingEventTypeConstants() {
    return null;
  }

  /** The host's side: creates the view for a React tag. */
  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  /**
   * The host's side: hands a prop's value from JavaScript to the setter marked with its name; a
   * null value for a boolean prop gives the setter its default.
   */
  public void updateProperty(T view, String name, Object value) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop == null || !prop.name().equals(name)) continue;
      if (value == null && method.getParameterTypes()[1] == boolean.class) {
        value = prop.defaultBoolean();
      }
      try {
        method.invoke(this, view, value);
      } catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      } catch (InvocationTargetException e) {
        throw new RuntimeException(e.getCause());
      }
      return;
    }
    throw new IllegalArgumentException("No prop " + name + " on " + getName());
  }
}
