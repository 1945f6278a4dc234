/*
 * Exercises the photo pager screen against real files in the public Pictures/Camera16 folder. The
 * first test writes three photos with rising modification times and opens the pager on the oldest.
 * It then checks the page count, the starting page, what the share button sends and logs, and that
 * retake closes the screen. The second test checks that sharing with no photo given starts
 * nothing. AsyncTasks are made to run inline and the main looper is idled after launch, so the
 * photo list is loaded before any assertion.
 */
package com.renlenex.camera2.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.palabs.camera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImageViewPagerActivityTest {

    @Test
    public void pagerListsPhotosNewestFirstOpensAtTappedOneSharesCurrentAndRetakeFinishes() throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera16");
        dir.mkdirs();
        File[] photos = new File[3];
        for (int i = 0; i < 3; i++) {
            photos[i] = new File(dir, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photos[i])) {
                out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
            }
            // The times are 1,000,000, 2,000,000 and 3,000,000 ms for IMG_0 to IMG_2. Newest first
            // therefore puts IMG_2 at page 0 and the opened IMG_0 at page 2.
            photos[i].setLastModified(1_000_000L * (i + 1));
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as the last-photo thumbnail opens it: the path of the photo it shows (here the oldest)
        Intent open = new Intent().putExtra("imageFilePath", photos[0].getPath());
        ImageViewPagerActivity activity = Robolectric.buildActivity(ImageViewPagerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());

        activity.findViewById(R.id.share_photo_btn).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(photos[0].getAbsolutePath(), share.getStringExtra("fileToShare"));
        // Started services are drained one by one until one carries event_id share_opened or none
        // are left. Any other logged events ahead of it are skipped, and null means the event was
        // never sent.
        Intent logged;
        do {
            logged = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (logged != null && !"share_opened".equals(logged.getStringExtra("event_id")));
        assertNotNull(logged);

        // Page 0 holds the newest photo, IMG_2, so share must now send that path instead of the
        // one the screen was opened with.
        pager.setCurrentItem(0);
        activity.findViewById(R.id.share_photo_btn).performClick();
        assertEquals(photos[2].getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("fileToShare"));

        activity.findViewById(R.id.retake_photo_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareWithoutPhotosStartsNothing() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImageViewPagerActivity activity = Robolectric.buildActivity(ImageViewPagerActivity.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.share_photo_btn).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
