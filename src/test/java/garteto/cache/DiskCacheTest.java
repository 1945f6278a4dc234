/*
 * Checks, under Robolectric, three behaviours: how the shared DiskCache instance serves or
 * withholds stored entries by valid period and policy, how Logger.logDebug joins its arguments
 * into one message, and how the simple response parser maps JSON keys onto Settings and refuses
 * input holding more than one JSON value.
 */
package garteto.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlenex.privateapi.model.Settings;
import com.renlenex.privateapi.parsers.ResponseParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import garteto.util.Logger;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    /**
     * Builds an entry whose value is "value of " plus the key, so each assertion can name what get
     * must return.
     */
    private static CacheEntry<String> entry(String key, int policy, long validPeriod) {
        CacheEntry<String> entry = new CacheEntry<>(policy);
        entry.setKey(key);
        entry.metadata.validPeriod = validPeriod;
        entry.value = "value of " + key;
        entry.loader = ResponseParserFactory.createSimpleResponseParser(String.class);
        return entry;
    }

    @Test
    public void entriesAreServedUntilTheirValidPeriodEnds() throws Exception {
        DiskCache cache = DiskCache.getInstance();
        CacheEntry<String> forever = entry("http://a/forever", 0, 0L);
        CacheEntry<String> valid = entry("http://a/valid", 0, 60_000L);
        CacheEntry<String> expired = entry("http://a/expired", 0, 1L);
        CacheEntry<String> stale = entry("http://a/stale", 2, 1L);
        for (CacheEntry<String> e : java.util.Arrays.asList(forever, valid, expired, stale)) {
            cache.put(e);
        }
        // The 20 ms pause outlasts the 1 ms valid period of the expired and stale entries but not
        // the 60 000 ms one, while a valid period of 0 is expected never to expire.
        Thread.sleep(20);

        assertEquals("value of http://a/forever", cache.get(forever));
        assertEquals("value of http://a/valid", cache.get(valid));
        assertTrue(valid.cacheable);
        assertNull(cache.get(expired));
        // get also sets cacheable: true after serving a fresh entry, false for an expired one.
        assertFalse(expired.cacheable);
        // policy 2 still serves an expired entry
        assertEquals("value of http://a/stale", cache.get(stale));
        // Even when served, a stale entry is marked not cacheable.
        assertFalse(stale.cacheable);
        // A key that was never put gives null rather than an exception.
        assertNull(cache.get(entry("http://a/never-stored", 0, 0L)));
    }

    @Test
    public void debugLogJoinsEveryPart() {
        Logger.logDebug("one part");
        Logger.logDebug(DiskCache.TAG, ": a", ", b");
        // Only the last two items under tag "sin" are checked, so earlier output under that tag
        // does not matter.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sin");
        assertEquals("one part", logs.get(logs.size() - 2).msg);
        assertEquals("DiskCache: a, b", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void settingsTakeTheirJsonNamesFromTheAnnotations() throws Exception {
        // The JSON keys are snake_case while the Settings fields are camelCase (buttonText,
        // bundleId), so these assertions pass only if the parser takes its names from the
        // annotations.
        String json = "{\"version\":17,\"use_feature_update_available\":true,\"market_url\":\"market://x\","
                + "\"crosspromo\":[{\"title\":\"T\",\"button_text\":\"Try\",\"icon_url\":\"http://i\",\"bundle_id\":\"b\"}]}";
        Settings settings = ResponseParserFactory.createSimpleResponseParser(Settings.class)
                .parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        assertEquals(17f, settings.version, 0f);
        assertTrue(settings.isFeatureUpdateAvailable());
        // No required-update key is in the JSON, so this stays false.
        assertFalse(settings.isFeatureUpdateRequired());
        assertEquals("market://x", settings.getMarketUrl());
        assertEquals("Try", settings.crossPromotionItems.get(0).buttonText);
        assertEquals("b", settings.crossPromotionItems.get(0).bundleId);
    }

    @Test(expected = Exception.class)
    public void anAnswerWithMoreThanOneValueIsRefused() throws Exception {
        // An object followed by a second, empty object must make parse throw; any Exception
        // subtype satisfies the expected clause.
        ResponseParserFactory.createSimpleResponseParser(Settings.class)
                .parse(new ByteArrayInputStream("{\"version\":2} {}".getBytes(StandardCharsets.UTF_8)));
    }
}
