/*
 * Checks how PABaseApplicationInstance loads settings, using the local server from Host.server and
 * DiskCache. Entries are planted in the cache under the key from the camera.server.settings system
 * property. Each test waits until getSettings().version reaches the expected value. A valid entry
 * (validPeriod 60 000) is served with no request. An expired one (validPeriod 1 plus a 10 ms
 * sleep) triggers a fetch that yields version 17 and notifies observers.
 */
package com.renlenex.privateapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.renlenex.privateapi.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import garteto.cache.CacheEntry;
import garteto.cache.DiskCache;
import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = Host.server();

    private static void awaitVersion(PABaseApplicationInstance instance, float version) throws Exception {
        // Up to 200 rounds of 25 ms, about 5 s, idling the main looper each round so posted
        // updates land.
        for (int i = 0; i < 200 && instance.getSettings().version != version; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(version, instance.getSettings().version, 0f);
    }

    private static void cache(float version, long validPeriod) {
        CacheEntry<Settings> entry = new CacheEntry<>(0);
        entry.setKey(System.getProperty("camera.server.settings"));
        // With the 10 ms sleep that follows, a validPeriod of 1 leaves the entry expired by the
        // time an instance is created.
        entry.metadata.validPeriod = validPeriod;
        entry.value = new Settings();
        entry.value.version = version;
        DiskCache.getInstance().put(entry);
    }

    @Test
    public void settingsAreFetchedParsedAndObserversToldOnTheMainThread() throws Exception {
        cache(6f, 1L);
        Thread.sleep(10);
        PABaseApplicationInstance instance = new PABaseApplicationInstance(app);
        AtomicInteger notified = new AtomicInteger();
        instance.addObserver((o, arg) -> {
            // Observers must run on the main looper.
            assertEquals(Looper.getMainLooper(), Looper.myLooper());
            notified.incrementAndGet();
        });
        awaitVersion(instance, 17f);
        assertTrue(notified.get() > 0);
        Settings settings = instance.getSettings();
        assertTrue(settings.isFeatureUpdateAvailable());
        assertEquals(2, settings.getCrossPromotionItems().size());
        // The icon URL is resolved against the server's base URL.
        assertEquals(server.baseUrl() + "/icons/collage.png", settings.getCrossPromotionItems().get(0).iconUrl);
    }

    @Test
    public void cachedSettingsAreServedWhileValidAndFetchedAgainOnceExpired() throws Exception {
        // The shared instance's own fetch is allowed to finish first, so it cannot add to the
        // served count taken next.
        awaitVersion(PABaseApplicationInstance.getInstance(), 17f);
        int served = server.received("settings-served").size();

        cache(5f, 60_000L);
        awaitVersion(new PABaseApplicationInstance(app), 5f);
        // A valid cached entry answers without contacting the server.
        assertEquals(served, server.received("settings-served").size());

        cache(6f, 1L);
        Thread.sleep(10);
        awaitVersion(new PABaseApplicationInstance(app), 17f);
        // The expired entry causes exactly one more fetch.
        assertEquals(served + 1, server.received("settings-served").size());
    }
}
