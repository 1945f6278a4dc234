/*
 * Stores analytics events and attributes in a local SQLite database until they are sent, keyed by
 * session id. One process-wide instance is handed out by getInstance. Callers add rows one at a
 * time, list the sessions that have rows, read a session's rows back in insertion order and delete
 * the rows they sent. Event rows come back as Event objects. Attribute values go in as JSON text
 * and are parsed back into JSONObject.
 */
package com.renlenex.analytics.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.data.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Events and attributes waiting to be sent, by session, in the tables "events" and "attributes".
 */
public final class AnalyticsDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "pa_analytics.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Shared helper; SQLiteOpenHelper opens the underlying database lazily, at the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private static AnalyticsDatabaseHelper instance;

    private AnalyticsDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so two threads cannot each build a helper. Keeping the application context
     * stops the singleton from holding on to an activity.
     */
    public static synchronized AnalyticsDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT id gives insertion order, which the per-session reads sort by.
        db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, event_id TEXT, data TEXT, timestamp INTEGER)");
        db.execSQL("CREATE TABLE attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, name TEXT, type TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables, so rows not yet sent are lost.
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS attributes");
        onCreate(db);
    }

    public List<String> getSessionIds() {
        List<String> ids = new ArrayList<>();
        // UNION removes duplicates, so a session with rows in both tables is listed once. Rows
        // stored with a null session id produce one null entry. The query sets no order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT session_id FROM events UNION SELECT session_id FROM attributes", null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    public void addEvent(Event event) {
        ContentValues values = new ContentValues();
        values.put("session_id", event.getSessionId());
        values.put("event_id", event.getEventId());
        values.put("data", event.getParameters());
        values.put("timestamp", event.getTimeStamp());
        getWritableDatabase().insert("events", null, values);
    }

    public void addAttribute(Attribute attribute) {
        ContentValues values = new ContentValues();
        values.put("session_id", attribute.getSessionId());
        values.put("name", attribute.getAttributeName());
        values.put("type", attribute.getAttributeType());
        // Stored as JSON text such as {"value":3}; getAttributesBySessionId parses it back.
        values.put("value", attribute.getAttributeValue().toString());
        getWritableDatabase().insert("attributes", null, values);
    }

    public List<Event> getEventsBySessionId(String sessionId) {
        List<Event> events = new ArrayList<>();
        // The column indexes read below follow this projection: 0 id, 1 session_id, 2 event_id, 3
        // data, 4 timestamp.
        Cursor cursor = getReadableDatabase().query("events", new String[]{"id", "session_id", "event_id", "data", "timestamp"},
                "session_id = ?", new String[]{sessionId}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                Event event = new Event(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getLong(4));
                event.setId(cursor.getInt(0));
                events.add(event);
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    public List<Attribute> getAttributesBySessionId(String sessionId) {
        List<Attribute> attributes = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("attributes", new String[]{"id", "session_id", "name", "type", "value"},
                "session_id = ?", new String[]{sessionId}, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                try {
                    // A row whose value is not valid JSON is logged and skipped, so the list can
                    // be shorter than the number of stored rows.
                    Attribute attribute = new Attribute(cursor.getString(1), cursor.getString(2), cursor.getString(3), new JSONObject(cursor.getString(4)));
                    attribute.setId(cursor.getInt(0));
                    attributes.add(attribute);
                } catch (JSONException e) {
                    android.util.Log.e("AnalyticsDatabaseHelper", e.getMessage());
                }
            }
        } finally {
            cursor.close();
        }
        return attributes;
    }

    /**
     * @param table "events" or "attributes"
     */
    public void deleteItemsByIds(String table, List<String> ids) {
        // An empty list returns without opening the database.
        if (ids.isEmpty()) {
            return;
        }
        // One placeholder per id. For example, three ids give "?,?,?", bound to the ids in order.
        // The table name goes into the SQL as it stands, so it must be one of the two table names.
        String placeholders = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
        getWritableDatabase().delete(table, "id IN (" + placeholders + ")", ids.toArray(new String[0]));
    }
}
