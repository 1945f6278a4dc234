package com.renlenex.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.renlenex.analytics.constatns.Constants;
import com.renlenex.analytics.data.Attribute;
import com.renlenex.analytics.event.AnalyticsEvent;
import com.renlenex.analytics.services.PAanalyticsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Static facade over PAanalyticsService. Every call except init sends one intent to that same
 * service class, and the action chooses what the service does.
 */
public final class PAanalytics {
    /**
     * Per process and never reset. It is set only by init, and every other method throws
     * IllegalStateException while it is false.
     */
    private static boolean isInitialized = false;

    /**
     * Initialize PA Analytics Service by given parameters
     *
     * @param context     Context
     * @param appId       APP Id for identification
     * @param deviceId    Identify device
     * @param countryCode App COUNTRY.
     * @param market      Which marketplace was used for install
     */
    public static void init(Context context, String appId, String deviceId, String countryCode, String market) {
        // Set before binding, so the other methods accept calls as soon as init returns, without
        // waiting for onServiceConnected.
        isInitialized = true;
        // BIND_AUTO_CREATE creates the service if needed and hands it these extras. The callbacks
        // are empty, so the binder is never used; later calls go through startService.
        context.bindService(new Intent(context, PAanalyticsService.class).putExtra("app_id", appId).putExtra("device_id", deviceId).putExtra("country_code", countryCode).putExtra("market", market), new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {

            }

            public void onServiceDisconnected(ComponentName className) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Set USER ID to Analytics service
     *
     * @param userId USER ID
     */
    public static void setUserId(Context context, long userId) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.UPDATE_USER_ACTION).putExtra("user_id", userId));
    }

    /**
     * Set segment of the current user
     *
     * @param segments String names of segments
     */
    public static void setSegment(Context context, List<String> segments) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // The cast throws ClassCastException unless the caller passes an ArrayList.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.UPDATE_SEGMENT_ACTION).putStringArrayListExtra("segment", (ArrayList<String>) segments));
    }

    /**
     * Set experiments list of current session
     *
     * @param experiments List of experiments
     */
    public static void setExperiments(Context context, List<Experiment> experiments) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Must be an ArrayList, like segment. It goes in as a Serializable, so each Experiment is
        // serialized with the list when the intent is parceled.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.UPDATE_EXPERIMENTS_ACTION).putExtra("experiments", (ArrayList<Experiment>) experiments));
    }

    /**
     * Track install of the application.
     *
     * @param event Event data object which will be sent to the server
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static void trackInstall(Context context, AnalyticsEvent event) throws PackageManager.NameNotFoundException {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Stamps the event with the install time in epoch milliseconds, not the send time.
        // getPackageInfo on the app's own package is the source of the checked
        // NameNotFoundException.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.LOG_EVENT_ACTION).putExtra("data", event.getJsonParams()).putExtra("timeStamp", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime).putExtra("event_id", event.getId()));
    }

    /**
     * Track update of the application.
     *
     * @param event Event data object which will be sent to the server
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    public static void trackUpdate(Context context, AnalyticsEvent event) throws PackageManager.NameNotFoundException {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Uses lastUpdateTime. On an app that was never updated this equals firstInstallTime, so
        // the update event gets the install time.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.LOG_EVENT_ACTION).putExtra("data", event.getJsonParams()).putExtra("timeStamp", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime).putExtra("event_id", event.getId()));
    }

    /**
     * Log Some data to the analytics service.
     *
     * @param event Event data to send
     */
    public static void logEvent(Context context, AnalyticsEvent event) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Wall-clock time at the call, not when the service handles the intent.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.LOG_EVENT_ACTION).putExtra("data", event.getJsonParams()).putExtra("timeStamp", System.currentTimeMillis()).putExtra("event_id", event.getId()));
    }

    /**
     * Log Some attribute to the analytics service.
     *
     * @param attribute Attribute data to send
     */
    public static void logAttribute(Context context, Attribute attribute) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // The value is sent as a string, so a null value throws NullPointerException here and
        // nothing is sent.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.LOG_ATTRIBUTE_ACTION).putExtra("attribute_name", attribute.getAttributeName()).putExtra("attribute_type", attribute.getAttributeType()).putExtra("attribute_value", attribute.getAttributeValue().toString()));
    }

    /**
     * Start application session.
     */
    public static void startSession(Context context) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // Start and stop are separate one-way requests. Nothing here checks that they come in
        // pairs.
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.SESSION_STARTED_ACTION));
    }

    /**
     * Stop application session.
     */
    public static void stopSession(Context context) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.SESSION_ENDED_ACTION));
    }

    /**
     * Set debugging mode for the analytics service.
     */
    public static void setDebugMode(Context context) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        context.startService(new Intent(context, PAanalyticsService.class).setAction(Constants.SET_DEBUG_MODE_ACTION));
    }

    /**
     * Set SESSION TIME OUT for the analytics service
     *
     * @param context Context
     * @param time    time to set session time out.
     */
    public static void setSessionTimeOut(Context context, int time) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        // The value is passed on unchecked, so zero or negative values reach the service as they
        // are.
        context.startService(new Intent(context, PAanalyticsService.class).putExtra("session_timeout", time).setAction(Constants.SET_PA_SESSION_TIME_OUT_ACTION));
    }

    /**
     * Enable/Disable intake of updates of the analytics behaviour.
     *
     * @param context        Context
     * @param isConfigurable state of possibility for updates
     */
    public static void setConfigurableFromServer(Context context, boolean isConfigurable) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        context.startService(new Intent(context, PAanalyticsService.class).putExtra("is_enabled", isConfigurable).setAction(Constants.SET_PA_ANALYTICS_CONFIGURABLE_ACTION));
    }

    /**
     * Set the endpoint URL of the PAanalytics service.
     *
     * @param context     Context
     * @param endpointUrl Full url of endpoint
     */
    public static void setEndpoint(Context context, String endpointUrl) {
        if (!isInitialized) {
            throw new IllegalStateException("PAanalyticsService is not initialized!!");
        }
        context.startService(new Intent(context, PAanalyticsService.class).putExtra("analytics_url", endpointUrl).setAction(Constants.SET_PA_ANALYTICS_ENDPOINT_ACTION));
    }
}
