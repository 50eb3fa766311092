/*
 * Gives read access to a prebuilt SQLite catalogue of junk entries: app caches, residual junk, ad
 * caches and APK paths. When junks.db is absent, the constructor unpacks junks.7z from the assets
 * into the database directory, before SQLiteOpenHelper first opens the database. onCreate and
 * onUpgrade only define the same four tables, empty. Each query opens the readable database, turns
 * rows into AppCache, ResidualJunk or plain collections, parses JSON arrays stored in text
 * columns, then closes the cursor and database. When no row is found a query returns null, not an
 * empty collection. All queries share one static lock.
 */
package com.rendatra.security.app.db.mod.junk.store;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rendatra.security.app.db.mod.jk.type.AppCache;
import com.rendatra.security.app.db.mod.jk.type.ResidualJunk;
import com.rendatra.usfn.log.AppLogger;
import com.hzy.lib7z.Un7Zip;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class JunkDbHelper extends SQLiteOpenHelper {

    /**
     * Static, so every helper instance in the process takes turns at the existence check and
     * extraction; two constructors running together would otherwise both unpack into the same
     * directory.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Static lock held by every query method; each query closes the database at its end, and the
     * lock keeps one query from closing it while another is still reading.
     */
    private static final Object QUERY_LOCK = new Object();

    private Context appContext;

    public JunkDbHelper(Context context) {

        // Version 1 with no cursor factory; nothing is opened here, only on the first
        // getReadableDatabase call, which comes after the extraction below.
        super(context.getApplicationContext(), "junks.db", null, 1);

        appContext = context.getApplicationContext();

        synchronized (FILE_LOCK) {
            try {
                File junkDatabase = context.getDatabasePath("junks.db");
                // Only a missing file leads to extraction; an existing file is used as it is.
                boolean dbExist = junkDatabase.exists();

                AppLogger.debug("JunkDbHelper", "db path:" + junkDatabase.getAbsolutePath() +
                        ", exist:" + dbExist);

                // the prebuilt database ships packed in the assets
                if (!dbExist) {
                    File junkDir = new File(junkDatabase.getParent());

                    AppLogger.debug("JunkDbHelper", "dir:" + junkDir.getAbsolutePath());

                    if (!junkDir.exists()) {
                        junkDir.mkdirs();
                    }

                    long time = System.currentTimeMillis();

                    // Unpacks into the database directory, where the helper later opens junks.db.
                    Un7Zip.extractAssets(context, "junks.7z", junkDir.getAbsolutePath());

                    AppLogger.debug("JunkDbHelper", "extract junks cost:"
                            + (System.currentTimeMillis() - time) + "ms");
                }
            } catch (Exception e) {
                // A failed extraction is only logged and construction still completes; if no file
                // was produced, the later open creates an empty one through onCreate.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this when the opened file reports schema version 0, such as a
        // newly created empty file; path and package lists go in TEXT columns as JSON arrays.
        db.execSQL("CREATE TABLE app_cache(id INTEGER PRIMARY KEY,"
                + "app_name TEXT,pkg_name TEXT,has_reg INTEGER,app_cache_path TEXT)");

        db.execSQL("CREATE TABLE residual_junks(id INTEGER PRIMARY KEY,"
                + "app_name TEXT,pkg_names TEXT,residual_junk_path TEXT)");

        db.execSQL("CREATE TABLE ad_cache(id INTEGER PRIMARY KEY,"
                + "ad_name TEXT,ad_path TEXT)");

        db.execSQL("CREATE TABLE apk(id INTEGER PRIMARY KEY,"
                + "apk_path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all rows, prebuilt data included, and leaves four empty tables.
        db.execSQL("DROP TABLE IF EXISTS app_cache");
        db.execSQL("DROP TABLE IF EXISTS residual_junks");
        db.execSQL("DROP TABLE IF EXISTS ad_cache");
        db.execSQL("DROP TABLE IF EXISTS apk");
        onCreate(db);
    }

    public Map<String, AppCache> queryAppCaches(List<PackageInfo> packageInfos) {
        synchronized (QUERY_LOCK) {
            SQLiteDatabase db = getReadableDatabase();

            // Builds one equality test per package, joined by OR, with the names bound as
            // arguments; two packages give "pkg_name = ? OR pkg_name = ?" and their two names as
            // args. An empty list leaves both the selection and the args empty.
            StringBuilder selectionBuilder = new StringBuilder();
            String[] selectionArgs = new String[packageInfos.size()];
            for (int i = 0; i < packageInfos.size(); i++) {
                if (i != 0) {
                    selectionBuilder.append(" OR ");
                }
                selectionBuilder.append("pkg_name");
                selectionBuilder.append(" = ");
                selectionBuilder.append("?");
                selectionArgs[i] = packageInfos.get(i).packageName;
            }

            AppLogger.debug("JunkDbHelper", "readAppCaches selection:" + selectionBuilder.toString());

            Cursor c = db.query("app_cache",
                    new String[]{"app_name", "pkg_name",
                            "has_reg", "app_cache_path"}, selectionBuilder.toString(),
                    selectionArgs, null, null, null, null);

            // Stays null when no row matches, so callers must check for null, not for an empty
            // map.
            Map<String, AppCache> caches = null;
            if (c != null && c.moveToFirst()) {
                caches = new HashMap<>();

                do {
                    String packageName = c.getString(c.getColumnIndex("pkg_name"));
                    String appName = c.getString(c.getColumnIndex("app_name"));
                    String appJunks = c.getString(c.getColumnIndex("app_cache_path"));
                    boolean hasReg = c.getInt(c.getColumnIndex("has_reg")) == 1;

                    AppCache appCache = new AppCache(appContext, packageName, appName, 1, hasReg);
                    // Bad JSON in app_cache_path is logged, and the entry is still added but gets
                    // no paths from this row.
                    try {
                        JSONArray jsonArray = new JSONArray(appJunks);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            appCache.cachePaths.add(jsonArray.optString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Keyed by package name, so a second row for the same package replaces the
                    // first.
                    caches.put(packageName, appCache);
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }
            // Closing after every query means each call reopens the database; QUERY_LOCK keeps
            // this from clashing with another query.
            db.close();

            return caches;
        }
    }

    public List<ResidualJunk> queryResidualJunks(int start, int offset) {
        synchronized (QUERY_LOCK) {
            SQLiteDatabase db = getReadableDatabase();

            // The limit "start,offset" is SQLite's skip,count form: start 0 with offset 50 returns
            // the first 50 rows, and start 50 the next 50. No ORDER BY is given, so pages follow
            // the order in which SQLite returns the rows.
            Cursor c = db.query("residual_junks",
                    new String[]{"app_name", "pkg_names",
                            "residual_junk_path"}, null, null, null, null, null,
                    String.valueOf(start) + "," + String.valueOf(offset));

            List<ResidualJunk> junks = null;
            if (c != null && c.moveToFirst()) {
                junks = new ArrayList<>();

                do {
                    String packageNameArr = c.getString(c.getColumnIndex("pkg_names"));
                    String appName = c.getString(c.getColumnIndex("app_name"));
                    String junkPath = c.getString(c.getColumnIndex("residual_junk_path"));

                    List<String> packageNames = new ArrayList<>();
                    try {
                        // pkg_names holds a JSON array of package names; on a parse error the list
                        // stays empty, but the entry is still returned.
                        JSONArray jsonArray = new JSONArray(packageNameArr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            packageNames.add(jsonArray.optString(i));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    junks.add(new ResidualJunk(appContext, packageNames, appName, junkPath));
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }
            db.close();

            return junks;
        }
    }

    public Map<String, String> queryAdCaches() {
        synchronized (QUERY_LOCK) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.query("ad_cache",
                    new String[]{"ad_name", "ad_path"},
                    null, null, null, null, null, null);

            Map<String, String> adCaches = null;
            if (c != null && c.moveToFirst()) {
                adCaches = new HashMap<>();

                do {
                    String appName = c.getString(c.getColumnIndex("ad_name"));
                    String path = c.getString(c.getColumnIndex("ad_path"));
                    // Keyed by path with the ad name as value, so when two rows share a path only
                    // the later name is kept.
                    adCaches.put(path, appName);
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }
            db.close();

            return adCaches;
        }
    }

    public List<String> queryApkPaths() {
        synchronized (QUERY_LOCK) {
            SQLiteDatabase db = getReadableDatabase();

            Cursor c = db.query("apk",
                    new String[]{"apk_path"},
                    null, null, null, null, null, null);

            // Null, not an empty list, when the apk table has no rows.
            List<String> apks = null;
            if (c != null && c.moveToFirst()) {
                apks = new ArrayList<>();

                do {
                    String path = c.getString(c.getColumnIndex("apk_path"));
                    apks.add(path);
                } while (c.moveToNext());
            }

            if (c != null) {
                c.close();
            }
            db.close();

            return apks;
        }
    }

}
