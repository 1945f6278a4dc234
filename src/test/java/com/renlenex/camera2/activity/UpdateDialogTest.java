/*
 * Checks the update prompt on the camera screen. The server's settings JSON carries a version and
 * a market link, and a fresh application instance loads those settings. CameraActivity must show
 * the updateDialog fragment only for a newer version, and its positive button must open the market
 * link taken from the JSON.
 */
package com.renlenex.camera2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import garteto.cache.CacheEntry;
import garteto.cache.DiskCache;
import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void serveTheDataFileAgain() {
        // Sets the server's settings back to null, so one test's JSON does not reach the next.
        Host.server().settings = null;
    }

    /** Starts the camera screen once the server's settings (version given) have arrived. */
    private CameraActivity startWithServerVersion(int version) throws Exception {
        Host.server().settings = "{\"version\":" + version + ",\"market_url\":\"market://details?id=com.palabs.camera\"}";
        // The entry goes under the key named by the camera.server.settings system property. It
        // holds an empty Settings with a valid period of 1, and a 10 ms pause follows before the
        // new instance is built, so the cached copy is already old when loading starts.
        CacheEntry<Settings> stale = new CacheEntry<>(0);
        stale.setKey(System.getProperty("camera.server.settings"));
        stale.metadata.validPeriod = 1L;
        stale.value = new Settings();
        DiskCache.getInstance().put(stale);
        Thread.sleep(10);
        PABaseApplicationInstance instance = new PABaseApplicationInstance(app);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Polls up to 200 rounds of 25 ms, idling the main looper each time, until the loaded
        // settings report the server's version. One more idle then lets the activity react to
        // them.
        for (int i = 0; i < 200 && instance.getSettings().version != version; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpdateDialogWhoseButtonOpensTheMarket() throws Exception {
        CameraActivity activity = startWithServerVersion(17);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("updateDialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertTrue(alert.isShowing());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.palabs.camera", market.getDataString());
    }

    @Test
    public void noDialogWhenTheServerVersionIsNotAboveTheApps() throws Exception {
        CameraActivity activity = startWithServerVersion(16);
        // With 16 the server version is not above the app's own, so no fragment with that tag may
        // exist.
        assertNull(activity.getFragmentManager().findFragmentByTag("updateDialog"));
    }
}
