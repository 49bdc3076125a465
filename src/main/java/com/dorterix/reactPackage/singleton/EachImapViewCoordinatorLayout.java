/*
 * Keeps one CoordinatorLayout for the whole process, in an instance created on the first static
 * call. getCoordinatorLayout returns null until setCoordinatorLayout has run, and each set
 * replaces the previous layout.
 */
package com.dorterix.reactPackage.singleton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public class EachImapViewCoordinatorLayout {
    private static EachImapViewCoordinatorLayout shared;
    private CoordinatorLayout coordinatorLayout;

    public static EachImapViewCoordinatorLayout getShared() {
        if (shared == null) {
            shared = new EachImapViewCoordinatorLayout();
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
