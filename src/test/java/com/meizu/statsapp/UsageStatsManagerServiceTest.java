/*
 * Checks how the stats service turns bind intent extras into the server object it returns. The
 * first onBind reads online, upload, packageName, hbInterval and pkgType into fields of a new
 * UsageStatsManagerServer. Every later bind returns that same instance, whatever extras it
 * carries.
 */
package com.meizu.statsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageStatsManagerServiceTest {
    @Test
    public void firstBindMakesTheServerAndLaterBindsReuseIt() {
        UsageStatsManagerService service = Robolectric.buildService(UsageStatsManagerService.class).create().get();
        Intent first = new Intent().putExtra("online", true).putExtra("upload", false)
                .putExtra("packageName", "com.example.game").putExtra("hbInterval", 60000L).putExtra("pkgType", 2);
        IBinder binder = service.onBind(first);
        UsageStatsManagerServer server = (UsageStatsManagerServer) binder;
        assertTrue(server.online);
        assertFalse(server.upload);
        assertEquals("com.example.game", server.packageName);
        assertEquals(60000L, server.interval);
        assertEquals(2, server.pkgType);
        // A second bind with pkgType 5 still gets the first binder, so the extras of later binds
        // never reach the server.
        assertSame(binder, service.onBind(new Intent().putExtra("pkgType", 5)));
    }

    @Test
    public void missingExtrasTakeTheirDefaults() {
        UsageStatsManagerService service = Robolectric.buildService(UsageStatsManagerService.class).create().get();
        // With an empty intent, upload defaults to true while the other fields fall back to false,
        // null or zero.
        UsageStatsManagerServer server = (UsageStatsManagerServer) service.onBind(new Intent());
        assertFalse(server.online);
        assertTrue(server.upload);
        assertNull(server.packageName);
        assertEquals(0L, server.interval);
        assertEquals(0, server.pkgType);
    }
}
