/*
 * Android service that takes analytics events and attributes from start intents, writes them to a
 * database on a background handler thread, and every two minutes turns the stored rows into one
 * JSON array with an item per session and posts it to the analytics URL. Header fields come from
 * the bind intent and the update actions and are kept in static fields. The session id and last
 * stop time live in shared preferences. Uploads run one at a time under isSending, and rows are
 * deleted only after the server answers with status OK, using the ids gathered while that batch
 * was built.
 */
package com.renlenex.analytics.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;
import com.renlenex.analytics.databases.AnalyticsDatabaseHelper;
import com.renlenex.analytics.networking.AsyncNet;
import com.renlenex.analytics.networking.IAsyncNetTaskListener;
import com.renlenex.analytics.networking.Request;
import com.renlenex.analytics.networking.parsers.StringParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PAanalyticsService extends Service implements Handler.Callback {

    public static final String TAG = "PAanalyticsService";
    public static final String ONLY_DEBUG_TAG = TAG + "_DEBUG";

    private static final String PROTOCOL_VERSION = "1.4";
    /**
     * Delay in milliseconds between upload ticks: 120000 ms is two minutes.
     */
    private static final long eventsBatchTime = 120000L;
    private static final int MSG_WRITE_EVENT_TO_DB = 1;
    private static final int MSG_WRITE_ATTRIBUTE_TO_DB = 2;
    /**
     * Set true in onCreate and false in onDestroy.
     */
    public boolean isRunning;
    public String sessionID;
    /**
     * Row ids added by createBatchItemBySession while a batch is built. Each tick clears both
     * lists first, and sendRequest copies them before posting.
     */
    private List<String> eventIds = new ArrayList<String>();
    private List<String> attributeIds = new ArrayList<String>();
    /**
     * True while an upload is in flight. Further sendRequest calls do nothing until a callback
     * resets it.
     */
    private boolean isSending = false;
    private boolean isDebugMode = false;
    /**
     * Milliseconds, changed by the session timeout action. hasSessionTimedOut converts it to whole
     * seconds, so 15000 means 15 seconds.
     */
    private int sessionTimeOut = 15000;
    private static String analyticsUrl = System.getProperty("camera.server.analytics", "https://analytics.example/");
    private boolean isAnalyticsEnabled = true;
    private static String countryCode;
    private static String appId;
    private static String market;
    private static String deviceId;
    private static List<String> segments;
    private static List<Experiment> experiments;
    /**
     * 1 means no user. createHeader sends user_id only when the value is above 1.
     */
    private static long userId = 1L;
    private static AnalyticsDatabaseHelper eventDb;
    private static SharedPreferences pref;
    private static SharedPreferences.Editor editor;
    private static Runnable requestSend;
    private Handler handler;
    private Handler sendLoopHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        // Holds SESSION_ID and SESSION_TIMESTAMP, the two values the session logic reads back.
        pref = getApplicationContext().getSharedPreferences("APPLICATION_SESSION", Context.MODE_MULTI_PROCESS);
        editor = pref.edit();
        // Database writes from queued messages run one after another on this thread, in the order
        // they were sent.
        final HandlerThread handlerThread = new HandlerThread("EventLoggingThread", Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);

        final IntentFilter filter = new IntentFilter();
        // The QA dump request is the only action this receiver listens for.
        filter.addAction("renlenex.qa.testing.request.action");
        registerReceiver(qaRequestReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        // The database is fetched before the upload loop starts, so ticks read from it; the
        // getters treat a null database as empty.
        eventDb = AnalyticsDatabaseHelper.getInstance(getApplicationContext());
        // Called on the thread running onCreate, so the upload runnable is posted to that thread's
        // looper.
        startScheduleTask();
    }

    BroadcastReceiver qaRequestReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals("renlenex.qa.testing.request.action")) {
                // The dump reads the database and writes a file, so it runs as a background
                // AsyncTask and not in the receiver.
                new DumpEventsToFile().execute();
            }
        }
    };

    /**
     * Copies the event extras into a message so the database write happens on the handler thread.
     * The intent must carry extras, because getExtras() is dereferenced directly.
     */
    private void queueEvents(final Intent intent) {
        if (handler != null) {
            final Message message = handler.obtainMessage(MSG_WRITE_EVENT_TO_DB);
            final Bundle bundle = new Bundle();
            bundle.putString("event_id", intent.getExtras().getString("event_id"));
            bundle.putString("data", intent.getExtras().getString("data"));
            // A missing timeStamp extra becomes 0, Bundle's default for getLong.
            bundle.putLong("timeStamp", intent.getExtras().getLong("timeStamp"));
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    private void queueAttributes(final Intent intent) {
        if (handler != null) {
            final Message message = handler.obtainMessage(MSG_WRITE_ATTRIBUTE_TO_DB);
            final Bundle bundle = new Bundle();
            bundle.putString("attribute_name", intent.getExtras().getString("attribute_name"));
            bundle.putString("attribute_type", intent.getExtras().getString("attribute_type"));
            bundle.putString("attribute_value", intent.getExtras().getString("attribute_value"));
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Starts a new session id only after a timeout; otherwise events keep the stored session.
     */
    public void handleSessionStart() {
        if (hasSessionTimedOut()) {
            storeSessionId();
        }
    }

    public void handleSessionStop() {
        // Stored in seconds, the unit hasSessionTimedOut compares against.
        editor.putLong("SESSION_TIMESTAMP", System.currentTimeMillis() / 1000L);
        editor.commit();
    }

    public void handleParamsUpdate(Intent intent) {
        switch (intent.getAction()) {
            case "renlenex.update.user.action":
                // An update without user_id resets the value to 1, which drops user_id from later
                // headers.
                userId = intent.getLongExtra("user_id", 1L);
                break;
            case "renlenex.update.segment.action":
                segments = intent.getStringArrayListExtra("segment");
                break;
            case "renlenex.update.experiments.action":
                // Unchecked cast: the extra must be an ArrayList of Experiment, or a
                // ClassCastException is thrown here.
                experiments = (ArrayList<Experiment>) intent.getSerializableExtra("experiments");
                break;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null)
            switch (intent.getAction()) {
                case "renlenex.log.event.action":
                    queueEvents(intent);
                    break;
                case "renlenex.log.attribute.action":
                    queueAttributes(intent);
                    break;
                case "renlenex.start.session.action":
                    handleSessionStart();
                    break;
                case "renlenex.end.session.action":
                    handleSessionStop();
                    break;
                case "renlenex.analytics.debug.mode.action":
                    isDebugMode = true;
                    break;
                case "renlenex.analytics.session.timeout.action":
                    // A missing extra gives 0. hasSessionTimedOut then always reports a timeout,
                    // so every session start creates a new id.
                    sessionTimeOut = intent.getExtras().getInt("session_timeout");
                    break;
                case "renlenex.analytics.configurable.action":
                    // A missing extra gives false. That stops uploads, but events are still
                    // stored.
                    isAnalyticsEnabled = intent.getExtras().getBoolean("is_enabled");
                    break;
                case "renlenex.analytics.endpoint.action":
                    analyticsUrl = intent.getExtras().getString("analytics_url");
                    break;
                case "renlenex.update.user.action":
                case "renlenex.update.segment.action":
                case "renlenex.update.experiments.action":
                    handleParamsUpdate(intent);
                    break;
                default:
                    break;
            }
        // The service is not restarted with a null intent after it is killed. Each start intent is
        // handled only once.
        return START_NOT_STICKY;
    }

    /**
     * No binder is returned. Binding is used only to pass the device, app, country and market
     * header fields, and to create a session id if none is stored yet.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            deviceId = intent.getStringExtra("device_id");
            appId = intent.getStringExtra("app_id");
            countryCode = intent.getStringExtra("country_code");
            market = intent.getStringExtra("market");
            if (pref != null) {
                String sessionId = pref.getString("SESSION_ID", null);
                if (TextUtils.isEmpty(sessionId)) storeSessionId();
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(qaRequestReceiver);
        // Stops the upload loop. quitSafely lets database writes already queued on the handler
        // thread finish before the thread ends.
        sendLoopHandler.removeCallbacks(requestSend);
        handler.getLooper().quitSafely();
        isRunning = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on EventLoggingThread, fed by queueEvents and queueAttributes.
        final Bundle bundle = msg.getData();
        switch (msg.what) {
            case MSG_WRITE_EVENT_TO_DB: {
                // The session is read when the message is handled, not when the intent arrived, so
                // an event belongs to whichever session is current at write time.
                final String sessionId = getSessionId();
                final String eventId = bundle.getString("event_id");
                final String data = bundle.getString("data");
                final Long timeStamp = bundle.getLong("timeStamp");
                writeEventToDb(new Event(sessionId, eventId, data, timeStamp));
                // In debug mode each event is also posted at once to the debug endpoint, as well
                // as being stored for the batch.
                if (isDebugMode) sendDebugEvent(eventId, data, timeStamp);
                break;
            }
            case MSG_WRITE_ATTRIBUTE_TO_DB: {
                final String sessionId = getSessionId();
                final String attributeName = bundle.getString("attribute_name");
                final String attributeType = bundle.getString("attribute_type");
                final String attributeValue = bundle.getString("attribute_value");
                try {
                    // attribute_value must be JSON object text. Otherwise the attribute is logged
                    // and dropped, not stored.
                    writeAttributeToDb(new Attribute(sessionId, attributeName, attributeType, new JSONObject(attributeValue)));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                break;
            }
        }
        // Returning false lets the Handler's own handleMessage run too, and that method does
        // nothing on a plain Handler.
        return false;
    }

    /**
     * Builds a payload with one event and the same header as a batch, posts it, and ignores the
     * outcome. Event data that is not a JSON object makes the method return before anything is
     * sent.
     */
    private void sendDebugEvent(String eventId, String eventData, long timeStamp) {
        final JSONObject debugEventJSON = new JSONObject();

        try {
            final String sessionId = getSessionId();
            createHeader(debugEventJSON, sessionId);
            debugEventJSON.put("timestamp", timeStamp);
            debugEventJSON.put("event_type", eventId);
            debugEventJSON.put("data", new JSONObject(eventData));
        } catch (JSONException e) {
            e.getMessage();
            return;
        }

        final Request<String> request = new Request<>(System.getProperty("camera.server.analyticsDebug", "http://debug.analytics.example/api/events"), StringParser.instance(), "POST");
        request.addBody(debugEventJSON.toString());
        AsyncNet.instance().addRequest(request, new IAsyncNetTaskListener<String>() {
            public void onSuccess(String result, Request<String> request) {
            }

            @Override
            public void onProgressUpdate(Integer... values) {
            }

            public void onFailure(Exception exception, Request<String> request) {
            }

            public void onCancelRequest(String result, Request<String> request) {
            }
        });
    }

    /**
     * The runnable posts itself again at the end of each run, so ticks come two minutes after the
     * previous tick finishes, until onDestroy removes it.
     */
    public void startScheduleTask() {
        sendLoopHandler = new Handler();
        requestSend = new Runnable() {
            public void run() {
                final JSONArray arrayJSON = new JSONArray();
                // Cleared so the id lists hold only the rows of this tick's batch.
                eventIds.clear();
                attributeIds.clear();
                final List<String> sessionIds = getSessionIds();
                for (String sessionId : sessionIds) {
                    final List<Event> events = readEventsBySessionId(sessionId);
                    final List<Attribute> attributes = readAttributesBySessionId(sessionId);
                    final JSONObject sessionJSON = createBatchItemBySession(sessionId, events, attributes);
                    arrayJSON.put(sessionJSON);
                }
                // With no stored sessions nothing is sent, but the loop is still rescheduled.
                if (arrayJSON.length() > 0) {
                    String data = arrayJSON.toString();
                    sendRequest(data);
                }
                // If sendRequest skipped this batch because an upload was in flight, the rows stay
                // in the database and are read again on the next tick.
                sendLoopHandler.postDelayed(requestSend, eventsBatchTime);
            }
        };
        sendLoopHandler.postDelayed(requestSend, eventsBatchTime);
    }

    /**
     * synchronized on the service, so database access from the upload tick, the handler thread and
     * the dump task happens one call at a time.
     */
    private synchronized List<String> getSessionIds() {
        // A null database yields an empty list, so the tick sends nothing.
        return (eventDb == null) ? new ArrayList<String>() : eventDb.getSessionIds();
    }

    private synchronized void writeEventToDb(Event event) {
        if (eventDb != null) {
            eventDb.addEvent(event);
        }
    }

    private synchronized void writeAttributeToDb(Attribute attribute) {
        if (eventDb != null) {
            eventDb.addAttribute(attribute);
        }
    }

    public synchronized List<Event> readEventsBySessionId(String sessionId) {
        return (eventDb == null) ? new ArrayList<Event>() : eventDb.getEventsBySessionId(sessionId);
    }

    public synchronized List<Attribute> readAttributesBySessionId(String sessionId) {
        return (eventDb == null) ? new ArrayList<Attribute>() : eventDb.getAttributesBySessionId(sessionId);
    }

    private synchronized void deleteEventsByIds(List<String> ids) {
        if (eventDb != null) eventDb.deleteItemsByIds("events", ids);
    }

    private synchronized void deleteAttributesByIds(List<String> ids) {
        if (eventDb != null) eventDb.deleteItemsByIds("attributes", ids);
    }

    /**
     * Builds one batch item of the form {"header":…, "events":[…], "attributes":[…]} and leaves
     * out empty arrays. It also appends every row id to eventIds and attributeIds, which is how
     * sendRequest knows what to delete; DumpEventsToFile appends to the same lists when it calls
     * this.
     */
    private JSONObject createBatchItemBySession(String sessionId, final List<Event> events, final List<Attribute> attributes) {
        final JSONObject sessionJSON = new JSONObject();
        final JSONObject headerJSON = new JSONObject();
        final JSONArray eventsJSON = new JSONArray();
        final JSONArray attributesJSON = new JSONArray();
        if (events != null) {
            for (final Event event : events) {
                final JSONObject eventJSON = new JSONObject();
                try {
                    eventJSON.put("event_type", event.getEventId());
                    // Stored parameters must be JSON object text. If parsing fails, the event is
                    // still added with only the fields put before the failure.
                    eventJSON.put("data", new JSONObject(event.getParameters()));
                    eventJSON.put("timestamp", event.getTimeStamp());
                } catch (JSONException e) {
                    e.getMessage();
                }
                // The id is recorded even when the JSON failed, so that row is deleted along with
                // the rest after an OK reply.
                eventIds.add(Integer.toString(event.getId()));
                eventsJSON.put(eventJSON);
            }
        }
        if (attributes != null) {
            for (Attribute attribute : attributes) {
                final JSONObject attributeJSON = new JSONObject();
                try {
                    attributeJSON.put("name", attribute.getAttributeName());
                    attributeJSON.put("type", attribute.getAttributeType());
                    // Only the "value" key of the stored attribute JSON is sent.
                    attributeJSON.put("value", attribute.getAttributeValue().get("value"));
                } catch (JSONException e) {
                    e.getMessage();
                }
                attributeIds.add(Integer.toString(attribute.getId()));
                attributesJSON.put(attributeJSON);
            }
        }
        try {
            createHeader(headerJSON, sessionId);
            sessionJSON.put("header", headerJSON);
            if (eventsJSON.length() > 0) sessionJSON.put("events", eventsJSON);
            if (attributesJSON.length() > 0) sessionJSON.put("attributes", attributesJSON);
        } catch (JSONException e) {
            e.getMessage();
        }
        return sessionJSON;
    }

    /**
     * Shared by batch items and debug events. org.json removes a key put with a null value, so
     * fields onBind has not set yet are left out.
     */
    private void createHeader(final JSONObject headerJSON, String sessionId) throws JSONException {
        headerJSON.put("country_code", countryCode);
        headerJSON.put("app", appId);
        headerJSON.put("device_id", deviceId);
        headerJSON.put("v", PROTOCOL_VERSION);
        headerJSON.put("session_id", sessionId);
        headerJSON.put("language_code", getApplicationContext().getResources().getConfiguration().locale.getLanguage());
        if (TimeZone.getDefault() != null) {
            headerJSON.put("timezone", TimeZone.getDefault().getID());
            TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
        }
        if (isDebugMode) headerJSON.put("debug", true);
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version is added only when the package reports a positive versionCode.
            if (packageInfo.versionCode > 0) headerJSON.put("version", Integer.toString(packageInfo.versionCode));
        } catch (Exception e) {
            e.getMessage();
        }
        headerJSON.put("platform", "android");
        headerJSON.put("market", market);
        JSONArray segments = getSegmentsAsJsonArray();
        if (segments != null) headerJSON.put("segments", segments);
        if (userId > 1L) headerJSON.put("user_id", userId);
        JSONArray experiments = getExperimentsAsJsonArray();
        if (experiments != null) headerJSON.put("experiments", experiments);
    }

    private String getSessionId() {
        // If no session was ever stored, events fall back to "0_" plus the device id.
        return pref.getString("SESSION_ID", "0_" + deviceId);
    }

    private void storeSessionId() {
        // The id is the current milliseconds plus the device id: at 1234567 ms with device "d1" it
        // is "1234567_d1".
        sessionID = System.currentTimeMillis() + "_" + deviceId;
        editor.putString("SESSION_ID", sessionID);
        editor.commit();
    }

    private boolean hasSessionTimedOut() {
        // Both sides are in seconds. With a 15000 ms timeout, now at 1000 s gives a limit of 985
        // s: a stop at 990 keeps the session, a stop at 980 times out. With no stored stop the
        // value is 0, which counts as a timeout.
        final long sessionBreakTimeLimit = (System.currentTimeMillis() / 1000L) - (sessionTimeOut / 1000);
        final long lastSessionStopTime = pref.getLong("SESSION_TIMESTAMP", 0L);
        return (sessionBreakTimeLimit >= lastSessionStopTime);
    }

    /**
     * Returns null rather than an empty array, so createHeader leaves "segments" out when there
     * are none.
     */
    public JSONArray getSegmentsAsJsonArray() {
        JSONArray segmentsJSON = null;
        if (segments != null && segments.size() > 0) {
            segmentsJSON = new JSONArray();
            for (String segment : segments) {
                segmentsJSON.put(segment);
            }
        }
        return segmentsJSON;
    }

    /**
     * Same null-when-empty rule as segments. Each entry is sent as an object holding only variant
     * and name.
     */
    public JSONArray getExperimentsAsJsonArray() throws JSONException {
        JSONArray experimentsJSON = null;
        if (experiments != null && experiments.size() > 0) {
            experimentsJSON = new JSONArray();
            for (Experiment experiment : experiments) {
                JSONObject experimentJSON = new JSONObject();
                experimentJSON.put("variant", experiment.getVariant());
                experimentJSON.put("name", experiment.getName());
                experimentsJSON.put(experimentJSON);
            }
        }
        return experimentsJSON;
    }

    public boolean isAnalyticsEnabled() {
        return isAnalyticsEnabled;
    }

    public String getAnalyticsUrl() {
        return analyticsUrl;
    }

    public int getSessionTimeOut() {
        return sessionTimeOut;
    }

    public boolean isInDebugMode() {
        return isDebugMode;
    }

    public List<String> getSegments() {
        return segments;
    }

    public List<Experiment> getExperiments() {
        return experiments;
    }

    /**
     * Does nothing while another upload is in flight or analytics is disabled. Any other reply
     * than status OK, and any failure or cancel, only clears isSending, so the rows stay and are
     * sent again later.
     */
    public void sendRequest(String data) {
        if (!isSending && isAnalyticsEnabled) {
            isSending = true;
            // the rows of this batch: later ticks rebuild eventIds / attributeIds while it is in flight
            final List<String> sentEventIds = new ArrayList<>(eventIds);
            final List<String> sentAttributeIds = new ArrayList<>(attributeIds);
            final Request<String> request = new Request<>(analyticsUrl, StringParser.instance(), "POST");
            request.addBody(data);
            AsyncNet.instance().addRequest(request, new IAsyncNetTaskListener<String>() {
                public void onSuccess(String result, Request<String> request) {
                    isSending = false;
                    try {
                        // A reply that is not JSON, or has no status key, throws and ends up in
                        // the catch, so nothing is deleted.
                        if ("OK".equals(new JSONObject(result).get("status"))) {
                            if (sentEventIds.size() > 0) {
                                deleteEventsByIds(sentEventIds);
                            }
                            if (sentAttributeIds.size() > 0) {
                                deleteAttributesByIds(sentAttributeIds);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Could not parse malformed JSON: \"" + result + "\"");
                    }
                }

                public void onFailure(Exception exception, Request<String> request) {
                    isSending = false;
                }

                public void onCancelRequest(String result, Request<String> request) {
                    isSending = false;
                }

                @Override
                public void onProgressUpdate(Integer... values) {
                }
            });
        }
    }

    /**
     * Writes the same per-session JSON that an upload would send into the app's external files
     * directory as "<package>_qa_test_events.txt", replacing any earlier file. Nothing is written
     * when there are no stored sessions.
     */
    class DumpEventsToFile extends AsyncTask<Void, Void, Void> {

        private DumpEventsToFile() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            JSONArray arrayJSON = new JSONArray();
            List<String> sessionIds = getSessionIds();
            for (String sessionId : sessionIds) {
                final List<Event> events = readEventsBySessionId(sessionId);
                final List<Attribute> attributes = readAttributesBySessionId(sessionId);
                final JSONObject sessionJSON = createBatchItemBySession(sessionId, events, attributes);
                arrayJSON.put(sessionJSON);
            }
            if (arrayJSON.length() > 0) {
                String data = arrayJSON.toString();
                FileOutputStream out = null;
                try {
                    // The false argument opens the file for overwrite, not append.
                    out = new FileOutputStream(getExternalFilesDir(null) + "/" + getApplicationContext().getPackageName() + "_qa_test_events.txt", false);
                    // getBytes uses the platform default charset.
                    out.write(data.getBytes());
                    out.flush();
                } catch (IOException ie) {
                    ie.getMessage();
                } finally {
                    try {
                        // Closed in finally, so the file is released even when a write fails.
                        if (out != null) out.close();
                    } catch (IOException e) {
                        e.getMessage();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
