/*
 * START COMMAND, not part of the app: mvn -B -ntp test -Dtest=AppStart
 * Starts the app under Robolectric as a phone starts it: the manifest's application is created, then
 * its launcher activity, with the stand-in server (standin.Host) behind every server address and the
 * camera stand-in (standin.CameraHost) as the device, camera permissions granted. It saves
 * a picture of the screen it shows under target/ and prints the path.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.palabs.camera.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @BeforeClass
    public static void pointTheAppAtTheStandInServer() {
        Host.server();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application started: " + app.getClass().getName());
        CameraHost.install(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("launcher activity " + info.activityInfo.name + " is not in the build yet: the application alone was started");
            return;
        }
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("launcher activity started: " + activity.getClass().getName());
        CameraHost.runSurface(activity);
        System.out.println("preview request: " + CameraHost.awaitPreview(5000) + " on camera " + CameraHost.sessionCamera);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("picture of the screen: " + savePicture(activity.getWindow().getDecorView(), "start.png"));
        showUpdateOffer(activity);
        pickEffect(activity, "Mirror");
        pressCaptureInEachMode(activity);
        openPagerAndShare(activity);
        sendAnalytics();
        crash();
    }

    private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Lets pictures loaded in the background (Glide) arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The settings server offers a newer version: the update dialog shows over the camera screen. */
    private static void showUpdateOffer(Activity activity) throws Exception {
        idleUntil(() -> activity.getFragmentManager().findFragmentByTag("updateDialog") != null);
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("updateDialog");
        if (dialog == null) {
            System.out.println("no update offered");
            return;
        }
        System.out.println("update dialog shown, picture: " + savePicture(dialog.getDialog().getWindow().getDecorView(), "update-dialog.png"));
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the effects list and picks an effect: it becomes the renderer's filter. */
    private static void pickEffect(Activity activity, String name) throws Exception {
        activity.findViewById(R.id.custom_effects).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.glEffectsPanel);
        java.util.List<com.renlenex.commonsui.view.EffectItem> effects = com.renlenex.camera2.filterToolHelpers.ImageFilterTools.getEffectItems();
        for (int i = 0; i < effects.size(); i++) {
            if (effects.get(i).name.equals(name)) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        com.renlenex.camera2.view.CameraFragment fragment = (com.renlenex.camera2.view.CameraFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        System.out.println("effect " + name + " picked: the screen's effect is " + com.renlenex.camera2.view.CameraFragment.getFilterName(fragment)
                + ", picture: " + savePicture(activity.getWindow().getDecorView(), "effects.png"));
        activity.findViewById(R.id.custom_effects).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the last-photo thumbnail: the pager opens on that photo; its share button opens the share screen. */
    private static void openPagerAndShare(Activity activity) throws Exception {
        activity.findViewById(R.id.last_taken_photo_image).performClick();
        Intent pagerIntent = shadowOf(activity).getNextStartedActivity();
        if (pagerIntent == null) {
            System.out.println("the thumbnail opened nothing");
            return;
        }
        Activity pager = Robolectric.buildActivity(Class.forName(pagerIntent.getComponent().getClassName()).asSubclass(Activity.class), pagerIntent).setup().get();
        settle();
        System.out.println("pager opened on " + pagerIntent.getStringExtra("imageFilePath") + ", picture: " + savePicture(pager.getWindow().getDecorView(), "pager.png"));
        pager.findViewById(R.id.share_photo_btn).performClick();
        Intent shareIntent = shadowOf(pager).getNextStartedActivity();
        Activity share = Robolectric.buildActivity(Class.forName(shareIntent.getComponent().getClassName()).asSubclass(Activity.class), shareIntent).setup().get();
        settle();
        System.out.println("share screen for " + shareIntent.getStringExtra("fileToShare") + ", picture: " + savePicture(share.getWindow().getDecorView(), "share.png"));
    }

    /** Runs the app's 120 s analytics send loop once and shows what the stand-in server received. */
    private static void sendAnalytics() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        idleUntil(() -> Host.server().received("analytics").stream().anyMatch(batch -> batch.contains("\"app_open\"")));
        for (String batch : Host.server().received("analytics")) {
            System.out.println("analytics batch stored by the stand-in server: " + batch);
        }
    }

    /** An uncaught exception, handed to the handler the app installed as the platform does: the report reaches the server. */
    private static void crash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("crash provoked by the start command"));
        Intent report = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(report.getComponent().getClassName()).asSubclass(Activity.class), report).setup();
        idleUntil(() -> !Host.server().received("report").isEmpty());
        System.out.println("crash report stored by the stand-in server: " + Host.server().received("report"));
    }

    /**
     * Presses the capture button in normal, timer, burst and time-lapse mode (a second press ends a
     * timer, burst or time-lapse run, as the button does) and lists the photos each one wrote.
     */
    private static void pressCaptureInEachMode(Activity activity) throws InterruptedException {
        View capture = activity.findViewById(R.id.capture);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), activity.getString(R.string.camera_dir));
        int[] modeButtons = {0, R.id.timer_mode_btn, R.id.burst_mode_btn, R.id.timelapse_mode_btn};
        int[] photos = {1, 1, 2, 3};
        String[] names = {"normal", "timer 2 s", "burst of 2", "time-lapse every 1 s"};
        for (int i = 0; i < modeButtons.length; i++) {
            java.util.List<String> before = list(dir);
            if (modeButtons[i] != 0) {
                activity.findViewById(modeButtons[i]).performClick();
            }
            capture.performClick();
            for (int step = 0; step < 300 && list(dir).size() < before.size() + photos[i]; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(50);
            }
            if (modeButtons[i] != 0) {
                capture.performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            java.util.List<String> written = list(dir);
            written.removeAll(before);
            System.out.println("capture in " + names[i] + " mode wrote " + written.size() + " photo(s) in " + dir + ": " + written);
        }
    }

    private static java.util.List<String> list(File dir) {
        String[] names = dir.list();
        java.util.List<String> list = new java.util.ArrayList<>(java.util.Arrays.asList(names != null ? names : new String[0]));
        java.util.Collections.sort(list);
        return list;
    }

    public static File savePicture(View view, String name) throws IOException {
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
