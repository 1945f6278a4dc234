/*
 * Shows the photos in the app's camera folder under the public Pictures directory as swipeable
 * pages, newest first. A background task lists the folder with an image-name filter, sorts the
 * files by modification time and finds the page of the photo named in the intent. onPostExecute
 * then builds the adapter on the UI thread and opens that page. The adapter loads each page's
 * bitmap through Glide, downsampled to fit the view. The share button passes the current page's
 * file path to ShareActivity, and the retake button just finishes the screen.
 */
package com.renlenex.camera2.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.request.RequestOptions;
import com.palabs.camera.R;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.camera2.analytics.MiscCameraEvent;
import com.renlenex.commonsui.activity.BaseActivity;
import com.renlenex.commonsui.photoView.HackyViewPager;
import com.renlenex.commonsui.photoView.PhotoTapListeners;
import com.renlenex.commonsui.photoView.PhotoView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageViewPagerActivity extends BaseActivity {
    private ViewPager viewPager;
    /**
     * Sorted list the adapter pages through; null until the background task finds at least one
     * image, and it stays null if none is found.
     */
    private List<File> imageFileList;
    /**
     * Raw folder listing, later overwritten in sorted order.
     */
    private File[] imageFiles;
    private Activity activity;
    /**
     * Page to open: starts as the intent's selectedIndex extra (default -1) and is replaced by the
     * lookup of imageFilePath whenever images were found.
     */
    private int selectedIndex;
    private ImageButton shareButton;
    private ImageButton retakeButton;
    private ImagePagerAdapter pagerAdapter;

    /**
     * Matches by lowercase name suffix only, so IMG_1.JPG passes and photo.jpg.txt does not; the
     * parent folder is not checked.
     */
    public final class ImageFileFilter implements FilenameFilter {
        private final String[] extensions = new String[] { ".jpg", ".png", ".jpeg", ".gif" };
        private final int extensionCount;

        public ImageFileFilter() {
            this.extensionCount = this.extensions.length;
        }

        @Override
        public final boolean accept(final File parent, final String name) {
            boolean isValidExtension = false;
            for (int i = 0; i < this.extensionCount; ++i) {
                if (name.toLowerCase().endsWith(this.extensions[i])) {
                    isValidExtension = true;
                    break;
                }
            }
            return isValidExtension;
        }
    }

    public final class ImagePagerAdapter extends PagerAdapter
    {
        private ImageViewPagerActivity activity;
        private List<File> files;
        public boolean allowZoom;

        @Override
        public final Object instantiateItem(final ViewGroup collection, final int position) {
            final PhotoView photoView = new PhotoView(collection.getContext());
            photoView.setOnPhotoTapListener(new PhotoTapListeners.PagerTapListener(this));
            final RequestBuilder<Bitmap> requestBuilder = Glide.with(this.activity.getApplicationContext()).asBitmap()
                    .load(new File(this.activity.imageFileList.get(position).toString()));

            // Drop all transformations from the request options
            RequestOptions options = RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL).dontTransform();

            options.dontAnimate();

            // FIT_CENTER downsampling decodes the image at a reduced size that fits the target
            // view instead of at full resolution.
            final DownsampleStrategy downsampleStrategy = DownsampleStrategy.FIT_CENTER;
            final FitCenter transformation = new FitCenter();

            options.downsample(downsampleStrategy);
            requestBuilder.apply(options.optionalTransform(transformation)).into(photoView);
            // The page view itself is the key returned here, which is why isViewFromObject
            // compares identity.
            collection.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public final int getItemPosition(final Object object) {
            // POSITION_NONE makes the pager rebuild every page whenever the adapter reports a data
            // change.
            return POSITION_NONE;
        }

        @Override
        public final void destroyItem(final ViewGroup collection, final int position, final Object view) {
            collection.removeView((View)view);
        }

        @Override
        public final boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }

        @Override
        public final int getCount() {
            // No listing result means zero pages.
            return this.files == null ? 0 : this.files.size();
        }

        public ImagePagerAdapter(final List<File> imageList) {
            this.allowZoom = true;
            this.activity = ImageViewPagerActivity.this;
            this.files = imageList;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_pager);
        viewPager = (HackyViewPager) findViewById(R.id.view_pager);
        activity = this;

        shareButton = (ImageButton) findViewById(R.id.share_photo_btn);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No page to share before the listing has finished, or when it found no image.
                if (pagerAdapter == null || pagerAdapter.getCount() == 0) {
                    return;
                }
                PAanalytics.logEvent(activity, new MiscCameraEvent());
                Intent shareActivity = new Intent(activity, ShareActivity.class);
                // The current pager item indexes the same sorted list the pages come from.
                shareActivity.putExtra("fileToShare", imageFileList.get(viewPager.getCurrentItem()).getAbsolutePath());
                activity.startActivity(shareActivity);
            }
        });

        retakeButton = (ImageButton) findViewById(R.id.retake_photo_btn);
        retakeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        selectedIndex = getIntent().getIntExtra("selectedIndex", -1);

        new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File cameraDir = new File(dir, getString(R.string.camera_dir));
                // listFiles returns null when the folder does not exist or cannot be read; the
                // null check below covers that case.
                imageFiles = cameraDir.listFiles(new ImageFileFilter());

                if(imageFiles != null && imageFiles.length > 0) {
                    imageFileList = new ArrayList<File>(imageFiles.length);
                    for(int i = 0; i < imageFiles.length; i++) {
                        imageFileList.add(imageFiles[i]);
                    }

                    // Newest files first
                    Collections.sort(imageFileList, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            File l = (File) lhs;
                            File r = (File) rhs;

                            // Descending by modification time: files stamped 200 and 100 come out
                            // in the order 200, 100.
                            if (l.lastModified() < r.lastModified()) return 1;
                            else if (l.lastModified() > r.lastModified()) return -1;
                            else return 0;
                        }
                    });

                    // The array has exactly the list's length, so toArray fills it in place in
                    // sorted order.
                    imageFileList.toArray(imageFiles);
                    // The opener names the photo it shows; -1 (not listed) opens page 0.
                    selectedIndex = imageFileList.indexOf(new File(String.valueOf(getIntent().getStringExtra("imageFilePath"))));
                }

                // Null when no image was found; the adapter then reports zero pages.
                return imageFileList;
            }

            @Override
            protected void onPostExecute(Object result) {
                pagerAdapter = new ImagePagerAdapter(imageFileList);
                viewPager.setAdapter(pagerAdapter);
                // Uses the looked-up index, or the intent extra when no images were listed.
                viewPager.setCurrentItem(selectedIndex);
            }

        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }
}
