// Stand-in for React Native (the host of this package), which cannot run here: only the members this package calls.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
