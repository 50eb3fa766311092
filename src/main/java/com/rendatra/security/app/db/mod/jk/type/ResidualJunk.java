package com.rendatra.security.app.db.mod.jk.type;

import android.content.Context;

import java.util.List;

/**
 * Files an app leaves behind: the path, and the packages whose removal leaves it.
 */
public class ResidualJunk {

    public Context context;
    public List<String> packageNames;
    public String appName;
    public String path;

    public ResidualJunk(Context context, List<String> packageNames, String appName, String path) {
        this.context = context;
        this.packageNames = packageNames;
        this.appName = appName;
        this.path = path;
    }
}
