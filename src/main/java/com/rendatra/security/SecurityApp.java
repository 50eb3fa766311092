/*
 * At process start, sets up the memory reader, registers the battery receiver so its sticky state
 * is read at once, then starts the background service without an action.
 */
package com.rendatra.security;

import android.app.Application;

import com.rendatra.security.app.db.mod.BatteryStatus;
import com.rendatra.security.app.db.mod.mm.core.MemoryModule;
import com.rendatra.security.app.svc.StayFalSer;

public class SecurityApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MemoryModule.init(this);
        BatteryStatus.getInstance().register(this);
        StayFalSer.sendAction(this, null);
    }
}
