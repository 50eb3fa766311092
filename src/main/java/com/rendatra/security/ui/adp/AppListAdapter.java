/*
 * Lists the installed apps of AppInfoManager: it reads them off the main thread, then shows them
 * in the order that sort picks and calls OnRefreshListener. While paused it holds back updates;
 * the next sort applies them.
 */
package com.rendatra.security.ui.adp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendatra.security.antivirus.R;
import com.rendatra.security.app.db.mod.app.AppInfoManager;
import com.rendatra.security.app.db.mod.app.AppInfoManager.AppInfo;
import com.rendatra.usfn.UiThreadHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The apps field holds the sorted copy that is shown. Changes in AppInfoManager, such as a removed
 * package, appear only after the next refresh replaces that copy.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppHolder> {

    /** The type that lists only the apps the user can uninstall. */
    public static final int TYPE_USER_APPS = 2;

    /**
     * Sort modes. Any other value falls back to most recently used first, both in the order and in
     * the detail line.
     */
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_INSTALL_TIME = 2;
    public static final int SORT_BY_USED_TIME = 3;
    public static final int SORT_BY_SIZE = 4;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnAppClickListener {
        void onAppClick(AppInfo app);
    }

    private final AppInfoManager appInfoManager;
    private final Context context;
    private final int type;
    /**
     * Starts empty, so the list shows no rows until the background read finishes.
     */
    private List<AppInfo> apps = new ArrayList<>();
    private int sortBy = SORT_BY_USED_TIME;
    /**
     * Set on the main thread once the first getApps call has read the packages. Until then refresh
     * does nothing.
     */
    private boolean loaded;
    /**
     * Set by pause and release, and cleared only by sort.
     */
    private boolean paused;
    private OnRefreshListener refreshListener;
    private OnAppClickListener appClickListener;

    public AppListAdapter(AppInfoManager appInfoManager, Context context, int type) {
        this.appInfoManager = appInfoManager;
        this.context = context;
        this.type = type;
        // The first getApps call reads every package, so it runs on its own thread. Its result is
        // dropped, because the call only fills AppInfoManager's cache for the later getApps in
        // refresh.
        new Thread(new Runnable() {
            @Override
            public void run() {
                appInfoManager.getApps(false);
                // loaded and refresh touch state the main thread owns, so they run there. If
                // release came first, paused keeps this refresh from showing anything.
                UiThreadHelper.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded = true;
                        refresh();
                    }
                });
            }
        }).start();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnAppClickListener(OnAppClickListener listener) {
        appClickListener = listener;
    }

    /**
     * This is the only call that clears paused, so it also resumes the list after pause or
     * release.
     */
    public void sort(int sortBy) {
        this.sortBy = sortBy;
        paused = false;
        refresh();
    }

    public void pause() {
        paused = true;
    }

    /**
     * Drops the listeners and holds back updates until the next sort.
     */
    public void release() {
        paused = true;
        refreshListener = null;
        appClickListener = null;
    }

    private void refresh() {
        if (!loaded || paused) {
            return;
        }
        // When the adapter is of TYPE_USER_APPS, system apps are left out.
        apps = appInfoManager.getApps(type == TYPE_USER_APPS);
        // Every order except by name is descending. For example, lastUsed values 500, 0 and 900
        // list as 900, 500, 0, so apps with no known use go last.
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                switch (sortBy) {
                    case SORT_BY_NAME:
                        return a.label.compareToIgnoreCase(b.label);
                    case SORT_BY_INSTALL_TIME:
                        return Long.compare(b.info.firstInstallTime, a.info.firstInstallTime);
                    case SORT_BY_SIZE:
                        return Long.compare(b.size, a.size);
                    default:
                        return Long.compare(b.lastUsed, a.lastUsed);
                }
            }
        });
        // The whole list is reported as changed, since sorting can move every row.
        notifyDataSetChanged();
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AppHolder(LayoutInflater.from(context).inflate(R.layout.app_item, parent, false));
    }

    @Override
    public void onBindViewHolder(AppHolder holder, int position) {
        // final so the click listener can capture it. A rebound holder gets a new listener with
        // its new app.
        final AppInfo app = apps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.label.setText(app.label);
        // The detail line shows the sort key, so each row displays the value the list is ordered
        // by.
        switch (sortBy) {
            case SORT_BY_NAME:
                holder.detail.setText(app.info.packageName);
                break;
            case SORT_BY_INSTALL_TIME:
                holder.detail.setText(app.installTime);
                break;
            case SORT_BY_SIZE:
                holder.detail.setText(Formatter.formatFileSize(context, app.size));
                break;
            default:
                holder.detail.setText(app.usedTime);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time, so a click after release does nothing.
                if (appClickListener != null) {
                    appClickListener.onAppClick(app);
                }
            }
        });
    }

    /**
     * Keeps the three views of an app_item row, so binding does no lookups.
     */
    static class AppHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView label;
        final TextView detail;

        AppHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            label = itemView.findViewById(R.id.label);
            detail = itemView.findViewById(R.id.detail);
        }
    }
}
