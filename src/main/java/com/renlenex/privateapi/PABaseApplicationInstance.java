/*
 * Builds the shared instance at start-up. It keeps a stable device id, the install market and the
 * current settings. The settings come from the disk cache while they are less than an hour old,
 * otherwise from the network; after either, publish stores them and notifies observers.
 * getInstance returns the most recently constructed instance.
 */
package com.renlenex.privateapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.renlenex.analytics.networking.AsyncNet;
import com.renlenex.analytics.networking.IAsyncNetTaskListener;
import com.renlenex.analytics.networking.Request;
import com.renlenex.analytics.networking.parsers.IStreamParser;
import com.renlenex.privateapi.parsers.ResponseParserFactory;

import com.renlenex.privateapi.model.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.UUID;

import garteto.cache.CacheEntry;
import garteto.cache.DiskCache;
import garteto.parser.Parser;

/**
 * The application's shared state: device id, install market, version code and the app settings.
 * The settings come from the settings server and are kept in the disk cache for their valid
 * period; observers are told on the main thread when they arrive.
 */
public class PABaseApplicationInstance extends Observable {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    public static final long SETTINGS_VALID_PERIOD = 60 * 60 * 1000L;
    /**
     * Rewritten by every constructor call.
     */
    public static String market;
    private static PABaseApplicationInstance instance;

    private final Context context;
    private final String deviceId;
    /**
     * Returned by getSettings until the first publish.
     */
    private Settings settings = Settings.emptySettings;

    public PABaseApplicationInstance(Context context) {
        // Keeps the application context, so the long-lived instance never holds an Activity.
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences("PABaseApplicationInstance", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        // The id is created once and stored in preferences, so later starts reuse the same one.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
        String installer = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
        // When the installer is unknown the package manager gives null, and the market falls back
        // to "google".
        market = installer != null ? installer : "google";
        // Assigned before fetchSettings, so getInstance already returns this object while the
        // settings are being loaded.
        instance = this;
        fetchSettings();
    }

    /** Serves the settings from the disk cache while they are valid, else fetches them again. */
    public void fetchSettings() {
        // The settings address can be overridden by the "camera.server.settings" system property.
        final String url = System.getProperty("camera.server.settings", "https://settings.example/camera16/settings.json");
        // The same entry, keyed by the address, is used both for the cache lookup and for storing
        // a fresh download.
        final CacheEntry<Settings> entry = new CacheEntry<>(0);
        entry.setKey(url);
        entry.metadata.validPeriod = SETTINGS_VALID_PERIOD;
        final Parser<Settings> parser = ResponseParserFactory.createSimpleResponseParser(Settings.class);
        // The cache uses the parser to turn the stored bytes back into Settings.
        entry.loader = parser;
        final Settings cached = DiskCache.getInstance().get(entry);
        if (cached != null) {
            // Posting delays the publish to a later turn of the main loop, so observers added
            // right after the constructor returns on the main thread still receive the cached
            // settings.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    publish(cached);
                }
            });
            return;
        }
        Request<Settings> request = new Request<>(url, new IStreamParser<Settings>() {
            @Override
            public Settings parse(InputStream stream) throws IOException {
                try {
                    return parser.parse(stream);
                } catch (Exception e) {
                    // Wraps any parser exception in the IOException the stream parser is allowed
                    // to throw, keeping the original as its cause.
                    throw new IOException(e.getMessage(), e);
                }
            }
        }, "GET");
        AsyncNet.instance().addRequest(request, new IAsyncNetTaskListener<Settings>() {
            @Override
            public void onSuccess(Settings result, Request<Settings> request) {
                entry.value = result;
                // Storing the result means another fetch within the hour is served from disk.
                DiskCache.getInstance().put(entry);
                publish(result);
            }

            @Override
            public void onFailure(Exception exception, Request<Settings> request) {
            }

            @Override
            public void onCancelRequest(Settings result, Request<Settings> request) {
            }

            @Override
            public void onProgressUpdate(Integer... values) {
            }
        });
    }

    private void publish(Settings newSettings) {
        settings = newSettings;
        // Observable only notifies observers after setChanged has been called, so without this
        // line nobody would be told.
        setChanged();
        notifyObservers();
    }

    public static PABaseApplicationInstance getInstance() {
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public Settings getSettings() {
        return settings;
    }

    public int getVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 if the package manager cannot find this app's own package.
            return 0;
        }
    }
}
