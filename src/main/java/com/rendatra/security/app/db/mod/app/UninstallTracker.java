/*
 * Relays the outcome of an uninstall: a finished one drops the package from the shared app list
 * and logs it, while a canceled one is only logged.
 */
package com.rendatra.security.app.db.mod.app;

import android.app.Application;
import android.content.Context;

import com.rendatra.usfn.stats.AppUtils;

/**
 * Takes the result of an uninstall the user started from the app list.
 */
public class UninstallTracker {

    private final Application application;

    private UninstallTracker(Application application) {
        this.application = application;
    }

    /**
     * Each call makes a new tracker. AppInfoManager.getInstance replaces its instance when handed
     * a different Application, so the tracker passes the application context.
     */
    public static UninstallTracker getInstance(Context context) {
        return new UninstallTracker((Application) context.getApplicationContext());
    }

    public void onUninstalled(String packageName) {
        AppInfoManager.getInstance(application).remove(packageName);
        AppUtils.report("uninstall", "done " + packageName);
    }

    public void onUninstallCanceled(String packageName) {
        AppUtils.report("uninstall", "canceled " + packageName);
    }
}
