/*
 * The installed apps, read once from the PackageManager (off the main thread, by the first
 * getApps call), with their last use from UsageStatsManager; an uninstalled app is removed.
 */
package com.rendatra.security.app.db.mod.app;

import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.rendatra.security.antivirus.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppInfoManager {

    private static AppInfoManager instance;

    private final Application application;
    private List<AppInfo> apps;

    public static class AppInfo {
        public Drawable icon;
        public String label;
        public PackageInfo info;
        /** When the app was last used, as text. */
        public String usedTime;
        /** The first install date, as text. */
        public String installTime;
        /** The last use in milliseconds, 0 when not known. */
        public long lastUsed;
        /** The APK's size in bytes. */
        public long size;

        public boolean isSystem() {
            return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        }
    }

    private AppInfoManager(Application application) {
        this.application = application;
    }

    public static synchronized AppInfoManager getInstance(Application application) {
        if (instance == null || instance.application != application) {
            instance = new AppInfoManager(application);
        }
        return instance;
    }

    /**
     * The installed apps, or those that are not system apps when userOnly; the first call reads
     * them all.
     */
    public synchronized List<AppInfo> getApps(boolean userOnly) {
        if (apps == null) {
            apps = loadApps();
        }
        List<AppInfo> list = new ArrayList<>();
        for (AppInfo app : apps) {
            if (!userOnly || !app.isSystem()) {
                list.add(app);
            }
        }
        return list;
    }

    public synchronized void remove(String packageName) {
        if (apps == null) {
            return;
        }
        for (Iterator<AppInfo> it = apps.iterator(); it.hasNext(); ) {
            if (it.next().info.packageName.equals(packageName)) {
                it.remove();
            }
        }
    }

    private List<AppInfo> loadApps() {
        PackageManager pm = application.getPackageManager();
        UsageStatsManager usm = (UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        Map<String, UsageStats> usage = usm.queryAndAggregateUsageStats(0, now);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<AppInfo> list = new ArrayList<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            AppInfo app = new AppInfo();
            app.info = info;
            app.icon = info.applicationInfo.loadIcon(pm);
            app.label = info.applicationInfo.loadLabel(pm).toString();
            UsageStats stats = usage.get(info.packageName);
            app.lastUsed = stats == null ? 0 : stats.getLastTimeUsed();
            app.usedTime = app.lastUsed > 0 ? format.format(new Date(app.lastUsed))
                    : application.getString(R.string.unknown);
            app.installTime = format.format(new Date(info.firstInstallTime));
            app.size = new File(info.applicationInfo.sourceDir).length();
            list.add(app);
        }
        return list;
    }
}
