package com.renlenex.privateapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.renlenex.privateapi.model.Settings;

import java.util.Observable;
import java.util.UUID;

/**
 * The application's shared state: device id, install market, version code and the app settings.
 * Observers are told when new settings arrive.
 */
public class PABaseApplicationInstance extends Observable {
    public static String market;
    private static PABaseApplicationInstance instance;

    private final Context context;
    private final String deviceId;
    private Settings settings = Settings.emptySettings;

    public PABaseApplicationInstance(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences("PABaseApplicationInstance", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        deviceId = id;
        String installer = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
        market = installer != null ? installer : "google";
        instance = this;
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
            return 0;
        }
    }
}
