/*
 * Field initialisers run in declaration order. Each instance therefore builds a set-up activity,
 * wraps it in a React context, creates the package from the activity, and then creates the
 * package's modules and view managers. Tests reach these by name through the helper methods.
 */
package com.dorterix.reactPackage;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.dorterix.reactPackage.otherSupport.LiveDataViewModel;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does what a React Native app does with the package, in a Robolectric activity.
 */
public class ReactHost {
    public final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    public final ReactApplicationContext reactContext = new ReactApplicationContext(activity);
    public final CustomManagerPackage reactPackage = new CustomManagerPackage(activity);
    public final List<NativeModule> modules = reactPackage.createNativeModules(reactContext);
    public final List<ViewManager> managers = reactPackage.createViewManagers(reactContext);
    /**
     * Each created view takes the next tag, starting at 1, so no two views share one.
     */
    private int nextTag = 1;

    public ViewManager manager(String name) {
        for (ViewManager manager : managers) {
            if (manager.getName().equals(name)) return manager;
        }
        throw new AssertionError("no view manager " + name);
    }

    public IMapManager iMapManager() {
        return (IMapManager) modules.stream().filter(m -> m.getName().equals("IMapManager")).findFirst().get();
    }

    @SuppressWarnings("unchecked")
    public View createView(String name) {
        View view = manager(name).createView(nextTag++, new ThemedReactContext(reactContext, activity));
        // Fixed 1080 by 1920 layout params give the view a definite size inside the activity's
        // content.
        activity.addContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        idle();
        return view;
    }

    public LiveDataViewModel viewModel() {
        // Each call asks the provider again, but for the same activity it returns the one stored
        // view model, so the package's code and the tests see the same instance.
        return new ViewModelProvider(activity).get(LiveDataViewModel.class);
    }

    public static void idle() {
        // Runs main-looper tasks that fall due within the next 100 ms of simulated time, which
        // also covers work posted with short delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
