/*
 * Checks that the analytics database keeps events and attributes under their session ids and
 * returns a session's events in insertion order. It also checks that rows are deleted by table
 * name and id list, and that a session stops being listed once its last row is gone.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.databases.AnalyticsDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsDatabaseTest {

    @Test
    public void rowsAreKeptPerSessionAndDeletedByTheirIds() throws Exception {
        // A shared singleton, so rows from elsewhere may be present; the checks use containsAll
        // and per-session reads.
        AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.addEvent(new Event("s1", "app_open", "{}", 1L));
        db.addEvent(new Event("s1", "effect_applied", "{\"name\":\"Mirror\"}", 2L));
        db.addAttribute(new Attribute("s2", "age", "int", new org.json.JSONObject("{\"value\":7}")));

        assertTrue(db.getSessionIds().containsAll(Arrays.asList("s1", "s2")));
        List<Event> events = db.getEventsBySessionId("s1");
        assertEquals(2, events.size());
        // Index 1 holds the second event added, which shows that insertion order is kept.
        assertEquals("{\"name\":\"Mirror\"}", events.get(1).getParameters());
        assertEquals(7, db.getAttributesBySessionId("s2").get(0).getAttributeValue().getInt("value"));

        // Ids are passed as strings, with the table named explicitly.
        db.deleteItemsByIds("events", Collections.singletonList(Integer.toString(events.get(0).getId())));
        List<Event> left = db.getEventsBySessionId("s1");
        assertEquals(1, left.size());
        assertEquals("effect_applied", left.get(0).getEventId());
        db.deleteItemsByIds("attributes", Collections.singletonList(Integer.toString(db.getAttributesBySessionId("s2").get(0).getId())));
        // s2 had just this one attribute, so deleting it takes s2 off the session list.
        assertFalse(db.getSessionIds().contains("s2"));
    }
}
