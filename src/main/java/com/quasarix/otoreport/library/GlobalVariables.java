/*
 * Application subclass with a process-wide static Context slot and a per-process flag saying
 * whether the app lock was already checked. The flag starts false and is lost when the process
 * ends.
 */
package com.quasarix.otoreport.library;

import android.app.Application;
import android.content.Context;

public class GlobalVariables extends Application {

    private static Context currentContext;

    private boolean appLockChecked = false;

    public static Context getCurrentContext() {
        return currentContext;
    }

    public static void setCurrentContext(Context context) {
        currentContext = context;
    }

    public boolean isAppLockChecked() {
        return appLockChecked;
    }

    public void setAppLockChecked(boolean checked) {
        appLockChecked = checked;
    }
}
