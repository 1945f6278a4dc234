/*
 * Keeps one user attribute on its way to storage. The three-argument constructor wraps a raw value
 * as {"value": value} and leaves the session id null. The four-argument constructor takes an
 * already wrapped object, as the database helper does when it reads rows back.
 */
package com.renlenex.analytics.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named, typed user attribute. Its value is kept as {"value": X}.
 */
public final class Attribute {
    /**
     * Row id in the attributes table; it stays 0 until setId is called, which happens only for
     * attributes read from the database.
     */
    private int id;
    private String sessionId;
    private final String attributeName;
    private final String attributeType;
    private final JSONObject attributeValue;

    public Attribute(String sessionId, String attributeName, String attributeType, JSONObject attributeValue) {
        this.sessionId = sessionId;
        this.attributeName = attributeName;
        this.attributeType = attributeType;
        this.attributeValue = attributeValue;
    }

    public Attribute(String attributeName, String attributeType, Object value) {
        this(null, attributeName, attributeType, wrap(value));
    }

    private static JSONObject wrap(Object value) {
        try {
            return new JSONObject().put("value", value);
        } catch (JSONException e) {
            // org.json refuses values such as a NaN or infinite double; such a value fails the
            // constructor at once.
            throw new IllegalArgumentException(e);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeType() {
        return attributeType;
    }

    public JSONObject getAttributeValue() {
        return attributeValue;
    }
}
