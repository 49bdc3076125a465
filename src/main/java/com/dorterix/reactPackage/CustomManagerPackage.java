package com.dorterix.reactPackage;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.melmemex.map.PerfectMap;

/**
 * Registers the map views and the IMapManager module with React Native, handing each the activity
 * it was constructed with. Creating the package initialises the map SDK with that activity.
 */
public class CustomManagerPackage implements ReactPackage {
  private FragmentActivity mCurrentActivity;

  public CustomManagerPackage(FragmentActivity currentActivity) {
    this.mCurrentActivity = currentActivity;
    PerfectMap.init(currentActivity);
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
    modules.add(new IMapManager(reactContext, mCurrentActivity));
    return modules;
  }
}
