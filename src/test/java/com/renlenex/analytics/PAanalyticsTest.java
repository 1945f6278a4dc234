/*
 * End-to-end Robolectric tests of PAanalytics against the server from Host.server(). Each test
 * logs through the public API and waits until the rows are in the shared database. It then
 * advances the main looper 120 seconds so the service's send loop posts a batch, reads that batch
 * from the server and checks its content and whether the rows were deleted. The database and the
 * server's refuseBatches flag are shared across tests, so counts are compared with a baseline and
 * the flag is reset after each test.
 */
package com.renlenex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.databases.AnalyticsDatabaseHelper;
import com.renlenex.analytics.services.PAanalyticsService;
import com.renlenex.camera2.analytics.CameraEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.Host;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PAanalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final StandInServer server = Host.server();

    @After
    public void acceptBatchesAgain() {
        // Turns batch acceptance back on, so a failed refusal test does not make later tests'
        // sends fail.
        server.refuseBatches = false;
    }

    /**
     * Polls up to 600 times at 25 ms apart, about 15 seconds, idling the main looper each time so
     * posted work runs. The final assertion reports a timeout.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }

    private int storedEvents(String eventType) {
        AnalyticsDatabaseHelper db = AnalyticsDatabaseHelper.getInstance(app);
        int count = 0;
        // Counts across every session, since a logged event may land in any session.
        for (String session : db.getSessionIds()) {
            for (com.renlenex.analytics.data.Event event : db.getEventsBySessionId(session)) {
                if (eventType.equals(event.getEventId())) count++;
            }
        }
        return count;
    }

    /** Runs the 120 s send loop once and returns the batch the server received. */
    private JSONArray sendBatch() throws Exception {
        // Records how many batches existed before, so the one returned is the first new batch and
        // not an earlier test's.
        final int before = server.received("analytics").size();
        // Moves the Robolectric clock on 120 seconds, which fires the delayed send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        await(() -> server.received("analytics").size() > before);
        return new JSONArray(server.received("analytics").get(before));
    }

    /**
     * Returns the whole session object that holds a matching item. It matches on event_type,
     * falling back to name when event_type is absent, so it serves both events and attributes.
     */
    private static JSONObject sessionWith(JSONArray batch, String key, String eventType) throws Exception {
        for (int i = 0; i < batch.length(); i++) {
            JSONArray items = batch.getJSONObject(i).optJSONArray(key);
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (eventType.equals(item.optString("event_type", item.optString("name")))) return batch.getJSONObject(i);
            }
        }
        throw new AssertionError(eventType + " not in " + batch);
    }

    @Test
    public void loggedEventsAndAttributesReachTheServerWithTheHeaderAndAreThenDeleted() throws Exception {
        // A baseline, since earlier tests may have left rows of this type.
        int stored = storedEvents("effect_applied");
        PAanalytics.logEvent(app, new CameraEvent("Mirror"));
        PAanalytics.logAttribute(app, new Attribute("favourite_effect", "string", "Mirror"));
        PAanalytics.setExperiments(app, new ArrayList<>(Arrays.asList(new Experiment("ui", "b"))));
        PAanalytics.setSegment(app, new ArrayList<>(Arrays.asList("beta")));
        PAanalytics.setUserId(app, 42L);
        // Logging is asynchronous, so the test waits for the row before triggering a send.
        await(() -> storedEvents("effect_applied") == stored + 1);

        JSONArray batch = sendBatch();
        JSONObject session = sessionWith(batch, "events", "effect_applied");
        // Expects the logged effect to be the first event in its session's list.
        assertEquals("Mirror", session.getJSONArray("events").getJSONObject(0).getJSONObject("data").getString("name"));
        JSONObject header = session.getJSONObject("header");
        assertEquals("camera16", header.getString("app"));
        assertEquals("android", header.getString("platform"));
        assertEquals(42L, header.getLong("user_id"));
        assertEquals("beta", header.getJSONArray("segments").getString(0));
        assertEquals("b", header.getJSONArray("experiments").getJSONObject(0).getString("variant"));
        JSONObject attribute = sessionWith(batch, "attributes", "favourite_effect").getJSONArray("attributes").getJSONObject(0);
        assertEquals("Mirror", attribute.getString("value"));

        // After the server accepts the batch, the sent rows are deleted.
        await(() -> storedEvents("effect_applied") == 0);
    }

    @Test
    public void aRefusedBatchIsKeptAndSentAgain() throws Exception {
        // A refused batch must stay stored and be sent again later.
        server.refuseBatches = true;
        int stored = storedEvents("preview_opened");
        PAanalytics.logEvent(app, new CameraEvent(true));
        await(() -> storedEvents("preview_opened") == stored + 1);
        sessionWith(sendBatch(), "events", "preview_opened");
        // Gives the service time to handle the refusal before the test checks that the row is
        // still there.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stored + 1, storedEvents("preview_opened"));

        server.refuseBatches = false;
        // Once batches are accepted again, the same event is resent and then deleted.
        sessionWith(sendBatch(), "events", "preview_opened");
        await(() -> storedEvents("preview_opened") == 0);
    }

    @Test
    public void aNewSessionStartsAfterTheTimeOutAndDebugModePostsEachEvent() throws Exception {
        // A timeout of 0, with a short pause between stop and start, makes startSession open a new
        // session.
        PAanalytics.setSessionTimeOut(app, 0);
        PAanalytics.stopSession(app);
        Thread.sleep(5);
        PAanalytics.startSession(app);
        PAanalytics.setDebugMode(app);
        PAanalytics.logEvent(app, new CameraEvent(3, false));
        // Debug mode posts each event to the debug path at once, apart from the batch loop.
        await(() -> server.received("debug").stream().anyMatch(body -> body.contains("burst_captured")));

        JSONObject session = sessionWith(sendBatch(), "events", "burst_captured");
        String sessionId = session.getJSONObject("header").getString("session_id");
        // The session id must end with an underscore and the device id.
        assertTrue(sessionId.endsWith("_" + com.renlenex.privateapi.PABaseApplicationInstance.getInstance().getDeviceId()));
        assertTrue(session.getJSONObject("header").getBoolean("debug"));
        // The part of the id before the first underscore must not be 0.
        assertFalse(sessionId.startsWith("0_"));
    }

    @Test
    public void theEndpointCanBeChangedAndTheQaBroadcastDumpsTheBatch() throws Exception {
        int stored = storedEvents("install");
        PAanalytics.trackInstall(app, new com.renlenex.analytics.event.AnalyticsEvent("install"));
        await(() -> storedEvents("install") == stored + 1);
        // This broadcast action makes the library write its pending events to a file in the
        // external files directory.
        app.sendBroadcast(new Intent("renlenex.qa.testing.request.action"));
        File dump = new File(app.getExternalFilesDir(null), app.getPackageName() + "_qa_test_events.txt");
        await(() -> dump.exists());

        // Saves the configured endpoint so the finally block can restore it for later tests.
        String url = System.getProperty("camera.server.analytics");
        PAanalytics.setEndpoint(app, server.baseUrl() + "/analytics/other");
        try {
            // sendBatch still reads what the server lists under "analytics" after the endpoint
            // change.
            sessionWith(sendBatch(), "events", "install");
        } finally {
            PAanalytics.setEndpoint(app, url);
        }
        // The dump taken before the send must contain the install event.
        assertTrue(new String(java.nio.file.Files.readAllBytes(dump.toPath())).contains("\"install\""));
    }

    @Test
    public void aDestroyedServiceStopsItsSendLoop() throws Exception {
        org.robolectric.android.controller.ServiceController<PAanalyticsService> service = Robolectric.buildService(PAanalyticsService.class).create();
        // The private fields are read by reflection; requestSend is read with a null target, so it
        // is static.
        Field loop = PAanalyticsService.class.getDeclaredField("sendLoopHandler");
        Field send = PAanalyticsService.class.getDeclaredField("requestSend");
        loop.setAccessible(true);
        send.setAccessible(true);
        Handler handler = (Handler) loop.get(service.get());
        Runnable task = (Runnable) send.get(null);
        // A freshly created service has its send task queued on its own handler.
        assertTrue(handler.hasCallbacks(task));
        service.destroy();
        // Destroying the service must remove that queued task.
        assertFalse(handler.hasCallbacks(task));
    }
}
