/*
 * Checks JunkDbHelper against the junk catalogue it unpacks to junks.db. The constructor creates
 * the file, app caches come back keyed by package for listed packages only, and residual entries
 * are read in pages of two. A second helper reads the existing file rather than unpacking it
 * again.
 */
package com.rendatra.security.app.db.mod.junk.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.rendatra.security.app.db.mod.jk.type.AppCache;
import com.rendatra.security.app.db.mod.jk.type.ResidualJunk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JunkDbHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unpacksTheCatalogueOnceAndReadsIt() {
        File db = app.getDatabasePath("junks.db");
        // The test starts with no database file, so it is the constructor that unpacks it.
        assertFalse(db.exists());
        JunkDbHelper helper = new JunkDbHelper(app);
        assertTrue(db.exists());

        Map<String, AppCache> caches = helper.queryAppCaches(
                Arrays.asList(pkg("com.whatsapp"), pkg("com.android.chrome"), pkg("com.unlisted")));
        assertEquals(2, caches.size());
        assertEquals("WhatsApp", caches.get("com.whatsapp").appName);
        assertTrue(caches.get("com.whatsapp").hasReg);
        assertEquals(Arrays.asList("WhatsApp/.Shared", "WhatsApp/Media/WhatsApp Stickers/.cache"),
                caches.get("com.whatsapp").cachePaths);
        assertEquals(Collections.singletonList("Android/data/com.android.chrome/cache"),
                caches.get("com.android.chrome").cachePaths);
        // A query that matches no package gives null, not an empty map.
        assertNull(helper.queryAppCaches(Collections.singletonList(pkg("com.unlisted"))));

        // Pages of two: starts 0 and 2 cover four entries, and start 4 returns null rather than an
        // empty list.
        List<ResidualJunk> first = helper.queryResidualJunks(0, 2);
        List<ResidualJunk> second = helper.queryResidualJunks(2, 2);
        assertEquals(Arrays.asList("com.UCMobile", "com.UCMobile.intl"), first.get(0).packageNames);
        assertEquals("Opera", first.get(1).appName);
        assertEquals("Snapchat", second.get(0).appName);
        assertEquals("viber/media", second.get(1).path);
        assertNull(helper.queryResidualJunks(4, 2));

        assertEquals("AdMob", helper.queryAdCaches().get("Android/data/.admob"));
        // Compared as a list, so the order of the returned paths is checked as well.
        assertEquals(Arrays.asList("Download", "bluetooth", "UCDownloads/apk"), helper.queryApkPaths());

        // a second helper opens the file as it is, without unpacking it again
        helper.getWritableDatabase().delete("apk", "apk_path = ?", new String[]{"bluetooth"});
        helper.close();
        // Had the catalogue been unpacked again, bluetooth would be back between Download and
        // UCDownloads/apk.
        assertEquals(Arrays.asList("Download", "UCDownloads/apk"), new JunkDbHelper(app).queryApkPaths());
    }

    /**
     * Only packageName is set; the test needs nothing else from the package.
     */
    private static PackageInfo pkg(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
