/*
 * Mutable holder for one event record: a session id, an event id, its parameters as a single
 * String and a boxed timestamp, plus a separate int id. It has only constructors, getters and
 * setters and does no validation.
 */
package com.renlenex.analytics.data;

/**
 * Class for saving base data for event.
 */
public final class Event {

    /**
     * The four-argument constructor does not take id, so it stays 0 until setId is called.
     */
    private int id;
    private String sessionId;
    private String eventId;
    private String parameters;
    /**
     * Boxed Long, so it stays null when no value is given; unboxing getTimeStamp() then throws
     * NullPointerException.
     */
    private Long timeStamp;

    public Event(String sessionId, String eventId, String parameters, Long timeStamp) {
        this.sessionId = sessionId;
        this.eventId = eventId;
        this.parameters = parameters;
        this.timeStamp = timeStamp;
    }

    public Event() {

    }

    public String getSessionId() {
        return sessionId;
    }

    public int getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public String getParameters() {
        return parameters;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
