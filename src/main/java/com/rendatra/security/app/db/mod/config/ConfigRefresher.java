/*
 * Fills a check's settings from config_settings.json, one entry per check named after its class.
 * The file ships in the assets; a copy saved in the app's files folder, where there is one, is
 * newer and wins.
 */
package com.rendatra.security.app.db.mod.config;

import android.content.Context;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ConfigRefresher {

    private static final String SETTINGS_FILE = "config_settings.json";

    public static void refresh(AlarmConfigBase config) throws Exception {
        Context context = config.appContext;
        File saved = new File(context.getFilesDir(), SETTINGS_FILE);
        JSONObject settings;
        try (InputStream in = saved.exists() ? new FileInputStream(saved)
                : context.getAssets().open(SETTINGS_FILE)) {
            settings = new JSONObject(IOUtils.toString(in, "UTF-8"))
                    .getJSONObject(config.getClass().getSimpleName());
        }
        config.mainSwitch = settings.getBoolean("mainSwitch");
        config.mainPercent = settings.getInt("mainPercent");
        config.interval = settings.getLong("interval");
        config.dailyLimit = settings.getLong("dailyLimit");
        config.condition = settings.getInt("condition");
    }
}
