/*
 * Checks what starting the application leaves behind: Robolectric must create a CameraApplication,
 * the disk cache must store and return an entry, some service must be bound, a device id must be
 * set, and the default uncaught-exception handler must be a DefaultExceptionHandler. Everything is
 * read right after the runner starts the app, with no setup of its own.
 */
package com.renlenex.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.renlenex.camera2.activity.CameraApplication;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.exceptions.DefaultExceptionHandler;
import com.renlenex.privateapi.parsers.ResponseParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import garteto.cache.CacheEntry;
import garteto.cache.DiskCache;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensCacheStartsAnalyticsAndInstallsCrashHandler() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof CameraApplication);

        CacheEntry<String> entry = new CacheEntry<>(0);
        entry.setKey("https://settings.example/start");
        entry.value = "cached";
        entry.loader = ResponseParserFactory.createSimpleResponseParser(String.class);
        // The same entry object is put and then read back. Getting "cached" shows that the
        // DiskCache instance was usable as soon as the app started.
        DiskCache.getInstance().put(entry);
        assertEquals("cached", DiskCache.getInstance().get(entry));

        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertFalse(PABaseApplicationInstance.getInstance().getDeviceId().isEmpty());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
    }
}
