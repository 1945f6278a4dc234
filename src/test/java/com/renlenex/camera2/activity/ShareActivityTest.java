/*
 * Drives the share screen and ExportService with real files, target apps that exist only as
 * package-manager entries, and a StrictMode policy that kills on file Uri exposure. Each test gets
 * a fresh IMG_1.jpg, and each helper sets up one step: install registers ACTION_SEND handlers by
 * package and MIME type, open launches ShareActivity on the photo, tap sends a real touch to a
 * list row, and export runs an export until its callback answers or a Facebook dialog appears. The
 * size of FacebookDialog.shown is noted before an export so that export's own entry can be picked
 * out. Activity results go back through processActivityResult to finish the Facebook flows.
 */
package com.renlenex.camera2.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.internal.FacebookDialog;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.palabs.camera.R;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.Settings;
import com.renlenex.social.export.ExportCallback;
import com.renlenex.social.export.ExportService;
import com.renlenex.social.export.MediaFormat;
import com.renlenex.social.export.SocialNetwork;
import com.renlenex.social.export.gif.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private File photo;

    @BeforeClass
    public static void standInServer() {
        Host.server();
    }

    @Before
    public void photo() throws Exception {
        // the host gives each test its own external storage; FileProvider keeps the first one it saw
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera16");
        dir.mkdirs();
        photo = new File(dir, "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // as a phone does for an app that targets Android 7 or later: a file:// Uri handed to another app throws
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
    }

    @After
    public void laxPolicy() {
        // Puts the VM policy back to lax, so the death-on-file-Uri penalty set in photo() does not
        // outlive the test.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    static void install(String packageName) throws Exception {
        install(packageName, "image/*");
    }

    static void install(String packageName, String type) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The component is the package plus .Share, for example com.whatsapp/com.whatsapp.Share.
        // addActivityIfNotPresent keeps the activity from being added twice when install repeats
        // for a package.
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        pm.addActivityIfNotPresent(share);
        // CATEGORY_DEFAULT is needed as well as ACTION_SEND, because Android only resolves
        // implicit activity intents to filters that list the default category.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(share, filter);
    }

    private ShareActivity open() {
        Intent intent = new Intent().putExtra("fileToShare", photo.getAbsolutePath());
        // The photo reaches the activity through the fileToShare extra. Idling after setup lets
        // posted work such as list layout run before the caller looks at rows.
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A finger tap on the share list row at position. */
    private static void tap(ShareActivity activity, int position) {
        // getChildAt counts laid-out rows, so position matches the adapter position only while the
        // list starts at its first item.
        RecyclerView list = activity.findViewById(R.id.share_item_recycler_view);
        View row = list.getChildAt(position);
        // A row's x and y are relative to the list, which is the frame the list's own touch events
        // use, so this point is the centre of that row.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and then an UP 20 ms later at the same point form a tap. The idle afterwards lets
        // the click handler's posted work finish.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTargetSharesThePhoto() throws Exception {
        // With all four packages present, rows 0 to 3 follow the order of this array and row 4
        // opens the system chooser, which is what the taps below rely on.
        for (String app : new String[] {"com.facebook.katana", "com.instagram.android", "com.facebook.orca", "com.whatsapp"}) {
            install(app);
        }
        ShareActivity activity = open();
        // The expected stream is a content Uri from the app's FileProvider, built from the photo's
        // folder and name. With death on file Uri exposure turned on, a file Uri in these intents
        // would throw instead.
        Uri stream = Uri.parse("content://com.palabs.camera.fileprovider/pictures/Camera16/IMG_1.jpg");

        tap(activity, 0);
        // Row 0 goes through the Facebook SDK dialog, not an Intent. The last entry of
        // FacebookDialog.shown is its content, which keeps the plain file Uri and the Camera16
        // caption.
        SharePhoto shown = ((SharePhotoContent) FacebookDialog.shown.get(FacebookDialog.shown.size() - 1)).getPhotos().get(0);
        assertEquals(Uri.fromFile(photo), shown.getImageUrl());
        assertEquals("Camera16", shown.getCaption());

        String[] apps = {"com.instagram.android", "com.facebook.orca", "com.whatsapp"};
        for (int i = 0; i < apps.length; i++) {
            tap(activity, i + 1);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(apps[i], sent.getPackage());
            assertEquals("image/*", sent.getType());
            assertEquals(stream, sent.getParcelableExtra(Intent.EXTRA_STREAM));
            assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        tap(activity, 4);
        // Row 4 wraps the same stream in an ACTION_CHOOSER titled "Share with", and the grant flag
        // must be on the inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void webmExportReachesTheAppsThatTakeVideo() throws Exception {
        install("com.example.player", "video/*");
        File clip = new File(photo.getParentFile(), "clip.webm");
        Files.write(clip.toPath(), new byte[] {0x1A, 0x45, (byte) 0xDF, (byte) 0xA3});
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        export(ExportService.getInstance(host), clip, SocialNetwork.MORE, MediaFormat.WEBM);
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals("video/webm", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void missingAppAnswersTheErrorCallback() throws Exception {
        ShareActivity activity = open();
        // No package is installed in this test, so the app behind row 3 cannot be reached. Nothing
        // is started, and the error shows as a "Something went wrong" toast.
        tap(activity, 3);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crossPromotionItemsOfTheSettingsShowAndTryOpensTheUrl() throws Exception {
        Settings settings = PABaseApplicationInstance.getInstance().getSettings();
        // Polls up to 200 times with 25 ms sleeps, about 5 s, idling the main looper each round,
        // until the loaded settings contain cross-promotion items.
        for (int i = 0; i < 200 && settings.crossPromotionItems == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            settings = PABaseApplicationInstance.getInstance().getSettings();
        }
        ShareActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_more_by_labs).getVisibility());
        View row = ((RecyclerView) activity.findViewById(R.id.cross_prom_rec_view)).getChildAt(0);
        assertEquals("Photo Collage", ((TextView) row.findViewById(R.id.cross_prom_item_title)).getText().toString());
        assertEquals("Put your photos together in one picture.", ((TextView) row.findViewById(R.id.cross_prom_item_text)).getText().toString());
        ImageView icon = row.findViewById(R.id.cross_prom_item_image);
        // The icon may arrive later than the row, so the same budget of 200 rounds of 25 ms waits
        // for a drawable, idling after each sleep.
        for (int i = 0; i < 200 && icon.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(icon.getDrawable());

        row.findViewById(R.id.cross_prom_item_try_button).performClick();
        // Try must open the item's market link with ACTION_VIEW and also log cross_promo_clicked.
        // The log is found by draining started services until the event matches or none are left.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.collage"), open.getData());
        Intent logged;
        do {
            logged = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (logged != null && !"cross_promo_clicked".equals(logged.getStringExtra("event_id")));
        assertNotNull(logged);
    }

    @Test
    public void gifExportReachesTheStandInAndSharesItsLink() throws Exception {
        install("com.facebook.katana");
        File gif = new File(photo.getParentFile(), "anim.gif");
        byte[] bytes = "GIF89a\1\0\1\0\0\0\0;".getBytes("ISO-8859-1");
        Files.write(gif.toPath(), bytes);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ExportService service = ExportService.getInstance(host);
        // The list size before the export marks where this export's dialog entry will land,
        // whatever earlier tests left in the static list.
        int shown = FacebookDialog.shown.size();
        String[] outcome = export(service, gif, SocialNetwork.FACEBOOK, MediaFormat.GIF);
        ShareLinkContent link = (ShareLinkContent) FacebookDialog.shown.get(shown);
        assertEquals("Camera16", link.getContentDescription());
        // Fetching the link over the network and comparing it with the bytes written earlier shows
        // the uploaded file is served back unchanged.
        try (InputStream served = new URL(link.getContentUrl().toString()).openStream()) {
            assertArrayEquals(bytes, served.readAllBytes());
        }
        // the user posts in the dialog; the host hands its result on
        ShadowActivity.IntentForResult dialog = shadowOf(host).getNextStartedActivityForResult();
        // The result goes back with the request code the dialog was started with. The success is
        // read from the array export returned, because the callback answers only after export's
        // wait has ended on the dialog.
        service.processActivityResult(dialog.requestCode, Activity.RESULT_OK, null);
        assertEquals("success", outcome[0]);
    }

    /** Runs the export and waits until its callback answers or a Facebook dialog shows; returns the outcome. */
    private static String[] export(ExportService service, File file, SocialNetwork network, MediaFormat format) throws Exception {
        // A one-slot array lets the anonymous callback store its answer where the caller can still
        // read it after export returns.
        final String[] outcome = {null};
        int shown = FacebookDialog.shown.size();
        service.exportFile(file.getPath(), network, format, "Camera16", new ExportCallback() {
            public void onSuccess() { outcome[0] = "success"; }
            public void onError(int code, String message) { outcome[0] = "error " + code; }
            public void onCancel() { outcome[0] = "cancel"; }
        });
        // Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each time. The wait
        // stops as soon as a dialog entry is added or the callback has set an outcome. On timeout
        // the outcome is returned as null.
        for (int i = 0; i < 500 && FacebookDialog.shown.size() == shown && outcome[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome;
    }

    /** Shares through Facebook's own dialog, the user posts, the host hands the result on. */
    private String facebookDialogOutcome(MediaFormat format) throws Exception {
        install("com.facebook.katana");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ExportService service = ExportService.getInstance(host);
        String[] outcome = export(service, photo, SocialNetwork.FACEBOOK, format);
        // The dialog is the next activity started for result on the host. Its request code is fed
        // back with RESULT_OK, and the outcome is read only after that.
        service.processActivityResult(shadowOf(host).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
        return outcome[0];
    }

    @Test
    public void facebookPhotoDialogAnswersTheCallback() throws Exception {
        assertEquals("success", facebookDialogOutcome(MediaFormat.IMAGE));
    }

    @Test
    public void facebookVideoDialogAnswersTheCallback() throws Exception {
        assertEquals("success", facebookDialogOutcome(MediaFormat.VIDEO));
    }

    @Test
    public void uploadWithARejectedCachedTokenAnswersTheErrorAndDropsTheToken() throws Exception {
        install("com.facebook.katana");
        // The same string names both the preferences file and the key the token is stored under,
        // and "expired" is put there before the export runs.
        String key = "com.renlenex.exportLib.export.pref";
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(key, Context.MODE_PRIVATE);
        prefs.edit().putString(key, "expired").commit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The export must report error code 7 through the callback and remove the stored token
        // from the preferences.
        assertEquals("error 7", export(ExportService.getInstance(host), photo, SocialNetwork.FACEBOOK, MediaFormat.GIF)[0]);
        assertNull(prefs.getString(key, null));
    }

    @Test
    public void gifExportWithoutTitlePrefixInTheManifestUploads() throws Exception {
        install("com.facebook.katana");
        // Removes the title-prefix entry from the app's manifest meta-data, as the package manager
        // reports it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.palabs.camera")
                .applicationInfo.metaData.remove(RestClient.TITLE_PREFIX_META_DATA_KEY);
        // THIS_INSTANCE is cleared before the export, so the RestClient in use is made after the
        // meta-data edit. It is cleared again in finally, so later tests do not reuse that
        // instance.
        ReflectionHelpers.setStaticField(RestClient.class, "THIS_INSTANCE", null);
        try {
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            int shown = FacebookDialog.shown.size();
            export(ExportService.getInstance(host), photo, SocialNetwork.FACEBOOK, MediaFormat.GIF);
            assertTrue(FacebookDialog.shown.get(shown) instanceof ShareLinkContent);
        } finally {
            ReflectionHelpers.setStaticField(RestClient.class, "THIS_INSTANCE", null);
        }
    }
}
