/*
 * Analytics parameter keys, each constant holding the lowercase string sent with events.
 */
package com.renlenex.camera2.analytics;

public enum EventParam {
    BUNDLE_ID("bundle_id"),
    RANK("rank"),
    FRAME_COUNT("frame_count"),
    FILTER_TYPE("filter_type"),
    PERIOD("period"),
    DURATION("duration"),
    CAMERA("camera"),
    NAME("name");


    private String name;

    EventParam(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * valueOf matches constant names such as "BUNDLE_ID", not keys such as "bundle_id", and throws
     * IllegalArgumentException for any other string.
     */
    public static EventParam getValue(String value) {
        return EventParam.valueOf(value);
    }
}
