/*
 * Holds the Intent action strings that the PAanalytics facade sets on each request it sends to
 * PAanalyticsService through startService, plus a few session-related string keys. Changing a
 * value changes the action every such Intent carries.
 */
package com.renlenex.analytics.constatns;

public final class Constants {

    /**
     * LOG_EVENT_ACTION serves three facade calls, logEvent, trackInstall and trackUpdate, which
     * differ only in the timeStamp extra they attach.
     */
    public static final String LOG_EVENT_ACTION = "renlenex.log.event.action";
    public static final String LOG_ATTRIBUTE_ACTION = "renlenex.log.attribute.action";
    public static final String SESSION_STARTED_ACTION = "renlenex.start.session.action";
    public static final String SESSION_ENDED_ACTION = "renlenex.end.session.action";
    public static final String SESSION_TIMESTAMP = "SESSION_TIMESTAMP";
    public static final String UPDATE_USER_ACTION = "renlenex.update.user.action";
    public static final String UPDATE_SEGMENT_ACTION = "renlenex.update.segment.action";
    public static final String UPDATE_EXPERIMENTS_ACTION = "renlenex.update.experiments.action";
    public static final String SET_DEBUG_MODE_ACTION = "renlenex.analytics.debug.mode.action";
    public static final String RENLENEX_QA_TESTING_REQUEST_ACTION = "renlenex.qa.testing.request.action";

    public static final String SESSION_ID = "SESSION_ID";
    public static final String APPLICATION_SESSION = "APPLICATION_SESSION";

    /**
     * These three actions carry their value in an extra: session_timeout as an int, analytics_url
     * as a String and is_enabled as a boolean.
     */
    public static final String SET_PA_SESSION_TIME_OUT_ACTION = "renlenex.analytics.session.timeout.action";
    public static final String SET_PA_ANALYTICS_ENDPOINT_ACTION = "renlenex.analytics.endpoint.action";
    public static final String SET_PA_ANALYTICS_CONFIGURABLE_ACTION = "renlenex.analytics.configurable.action";
}
