package com.rendatra.security.app.db.mod.jk.type;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An app's cache entry from the junk catalogue, with the cache paths the catalogue lists for it.
 */
public class AppCache {

    public Context context;
    public String packageName;
    public String appName;
    public int type;
    public boolean hasReg;
    public List<String> cachePaths = new ArrayList<>();

    public AppCache(Context context, String packageName, String appName, int type, boolean hasReg) {
        this.context = context;
        this.packageName = packageName;
        this.appName = appName;
        this.type = type;
        this.hasReg = hasReg;
    }
}
