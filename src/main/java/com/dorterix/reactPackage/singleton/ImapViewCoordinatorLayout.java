/*
 * A separate process-wide holder with the same shape. Its layout is stored apart from the other
 * holder's, returns null until set, and is created lazily on first access.
 */
package com.dorterix.reactPackage.singleton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class ImapViewCoordinatorLayout {
    private static ImapViewCoordinatorLayout shared;
    private CoordinatorLayout coordinatorLayout;

    public static ImapViewCoordinatorLayout getShared() {
        if (shared == null) {
            shared = new ImapViewCoordinatorLayout();
        }
        return shared;
    }

    public static void setCoordinatorLayout(CoordinatorLayout aNewLayout) {
        getShared().coordinatorLayout = aNewLayout;
    }

    public static CoordinatorLayout getCoordinatorLayout() {
        return getShared().coordinatorLayout;
    }
}
