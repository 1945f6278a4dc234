package com.renlenex.analytics.event;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event to log: its name (the event type) and its parameters, sent as a JSON object.
 */
public class AnalyticsEvent {
    private final String id;
    private final JSONObject params = new JSONObject();

    public AnalyticsEvent(String eventId) {
        this.id = eventId;
    }

    public void addParam(String name, Object value) {
        try {
            params.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getId() {
        return id;
    }

    public String getJsonParams() {
        return params.toString();
    }
}
