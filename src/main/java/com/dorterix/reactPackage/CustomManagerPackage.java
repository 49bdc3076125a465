package com.dorterix.reactPackage;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the map views with React Native, handing each manager the activity it was constructed
 * with.
 */
public class CustomManagerPackage implements ReactPackage {
  private FragmentActivity mCurrentActivity;

  public CustomManagerPackage(FragmentActivity currentActivity) {
    this.mCurrentActivity = currentActivity;
  }

  @Override
  public List<ViewManager> createViewManagers(
      ReactApplicationContext reactContext) {
    return Arrays.<ViewManager>asList(
        new ImapViewManager(mCurrentActivity),
        new EachImapViewManager(mCurrentActivity)
    );
  }

  /**
   * Each call builds new manager instances, so the objects registered as native modules are
   * separate from those React uses as view managers.
   */
  @Override
  public List<NativeModule> createNativeModules(
      ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new ImapViewManager(mCurrentActivity));
    modules.add(new EachImapViewManager(mCurrentActivity));
    return modules;
  }
}
