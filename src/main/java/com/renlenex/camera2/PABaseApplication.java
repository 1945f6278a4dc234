/*
 * Sets up process-wide services at startup. It points the shared disk cache at a hidden folder
 * under external storage named after the package, keys the cache by the installed version code and
 * opens it. It then builds the application instance and starts analytics with that instance's
 * device id, the country code and the market, and publishes the package name as a system property.
 * getInstance returns the instance class's static accessor result, not the field set here.
 */
package com.renlenex.camera2;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.renlenex.analytics.PAanalytics;
import com.renlenex.common.util.AppUtils;
import com.renlenex.privateapi.PABaseApplicationInstance;

import garteto.app.InstanceProvider;
import garteto.cache.DiskCache;
import garteto.util.Logger;

public class PABaseApplication extends Application implements InstanceProvider {

    private PABaseApplicationInstance instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Point the disk cache at the app's external cache folder and key it by the app version
        DiskCache diskCache = DiskCache.getInstance();
        // Directory, version and opening all happen under the cache's own lock, so other code
        // taking that lock sees them set together.
        synchronized (diskCache.lock) {
            DiskCache.cacheDirectory = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName()
                    + "/.cache/";
            PackageInfo packageInfo;
            try {
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.logDebug(DiskCache.TAG, "Got unexpected exception: " + e.getMessage());
                packageInfo = null;
            }
            // A failed package lookup falls back to version 1.
            diskCache.appVersion = packageInfo == null ? 1 : packageInfo.versionCode;
            diskCache.openCache();
        }
        // Built before analytics starts, because analytics needs its device id.
        instance = new PABaseApplicationInstance(this);
        PAanalytics.init(this, "camera16", instance.getDeviceId(), AppUtils.getCountryCode(this), PABaseApplicationInstance.market);
        System.setProperty("packageName", getPackageName());
    }

    @Override
    public final PABaseApplicationInstance getInstance() {
        return PABaseApplicationInstance.getInstance();
    }
}
