/*
 * Lists share targets for the image whose path arrives in the "fileToShare" intent extra, and
 * below them the cross-promotion items from the app settings. Static shareToApp maps a
 * package-name string to a target: Facebook goes through the Facebook ShareDialog if the app is
 * installed, and the other targets go to ExportService with a ToastExportCallback. Activity
 * results reach ExportService only while its forwardResult flag is set. Back and the edit button
 * finish with a cancelled result and a slide transition; the done button finishes and starts
 * CameraActivity.
 */
package com.renlenex.camera2.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.palabs.camera.R;
import com.renlenex.camera2.view.SpacingItemDecoration;
import com.renlenex.commonsui.activity.BaseActivity;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.CrossPromotionItem;
import com.renlenex.social.export.ExportCallback;
import com.renlenex.social.export.ExportService;
import com.renlenex.social.export.MediaFormat;
import com.renlenex.social.export.SocialNetwork;

import java.io.File;
import java.util.ArrayList;

import garteto.adapter.CrossPromotionAdapter;
import garteto.adapter.ShareAdapter;
import garteto.camera.ShareTouchListener;
import garteto.share.ShareItem;
import garteto.util.UiUtils;

public class ShareActivity extends BaseActivity {
    private RecyclerView crossPromoRecyclerView;
    private RecyclerView shareRecyclerView;
    private ExportService exportService;
    /**
     * Null until onCreate reads the intent extra; every export and the Facebook photo use this
     * path.
     */
    private String filePath;
    /**
     * The package-name strings of the items match the case labels in shareToApp, with "More"
     * standing for the generic target.
     */
    private ArrayList<ShareItem> shareItems;
    private ShareAdapter shareItemAdapter;
    private CrossPromotionAdapter crossPromoAdapter;
    private ArrayList<CrossPromotionItem> crossPromotionItems;

    public ShareActivity() {
        this.filePath = null;
        this.shareItems = new ArrayList<ShareItem>();
        this.crossPromotionItems = new ArrayList<CrossPromotionItem>();
    }

    /**
     * Static so that code holding only the activity reference can read the share list; the list
     * itself is returned, not a copy.
     */
    public static ArrayList<ShareItem> getShareItems(final ShareActivity shareActivity) {
        return shareActivity.shareItems;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_share);
        this.filePath = this.getIntent().getStringExtra("fileToShare");
        new File(this.filePath);
        // The order of these five adds is the order of the share list.
        this.shareItems.add(new ShareItem(R.drawable.icon_fb, R.string.share_facebook_string, "com.facebook.katana"));
        this.shareItems.add(new ShareItem(R.drawable.icon_insta, R.string.share_instagram_string, "com.instagram.android"));
        this.shareItems.add(new ShareItem(R.drawable.icon_messenger, R.string.share_messenger_string, "com.facebook.orca"));
        this.shareItems.add(new ShareItem(R.drawable.icon_whatsapp, R.string.share_whatsapp_string, "com.whatsapp"));
        this.shareItems.add(new ShareItem(R.drawable.icon_more, R.string.share_more_string, "More"));
        // Must be set before any share or activity result runs, since shareToApp and
        // onActivityResult both use it.
        this.exportService = ExportService.getInstance(this);
        // The settings list may be null; its items are copied into the activity's own list, and
        // the header is shown only when there is at least one item.
        if (PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems != null) {
            this.crossPromotionItems.addAll(PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems);
            if (PABaseApplicationInstance.getInstance().getSettings().crossPromotionItems.size() > 0) {
                this.findViewById(R.id.text_more_by_labs).setVisibility(View.VISIBLE);
            }
        }
        this.shareRecyclerView = (RecyclerView) this.findViewById(R.id.share_item_recycler_view);
        this.shareRecyclerView.setHasFixedSize(true);
        this.shareRecyclerView.setClipToPadding(true);
        // Span count 1, vertical, not reversed, gives a single-column list.
        this.shareRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        this.shareRecyclerView.setItemAnimator(new DefaultItemAnimator());
        (this.crossPromoRecyclerView = (RecyclerView) this.findViewById(R.id.cross_prom_rec_view)).setHasFixedSize(true);
        this.crossPromoRecyclerView.setClipToPadding(true);
        this.crossPromoRecyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        this.crossPromoRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Converts 4 dp to pixels: densityDpi 480 gives 480 / 160 * 4 = 12 px, and 120 gives 0.75
        // * 4 = 3 px; the int cast truncates any fraction.
        this.crossPromoRecyclerView.addItemDecoration(new SpacingItemDecoration((int) (this.getResources().getDisplayMetrics().densityDpi / 160.0f * 4.0f)));
        // The share adapter gets the application context, while the cross-promotion adapter gets
        // the activity itself.
        this.shareItemAdapter = new ShareAdapter(this.shareItems, this.getApplicationContext());
        this.shareRecyclerView.setAdapter(this.shareItemAdapter);
        this.crossPromoAdapter = new CrossPromotionAdapter(this.crossPromotionItems, this);
        this.crossPromoRecyclerView.setAdapter(this.crossPromoAdapter);
        // Taps on share rows are handled by a click listener bound to this activity.
        this.shareRecyclerView.addOnItemTouchListener(new ShareTouchListener(this.getApplicationContext(), new ShareTouchListener.ShareItemClickListener(this)));
        this.findViewById(R.id.toolbar_share_activity_edit_button).setOnClickListener(new EditButtonListener(this));
        this.findViewById(R.id.toolbar_share_activity_done_button).setOnClickListener(new DoneButtonListener(this));
    }

    /**
     * A String switch throws NullPointerException on a null packageName; any name not listed
     * matches no case and does nothing.
     */
    public static void shareToApp(final ShareActivity shareActivity, final String packageName) {
        // Read only by the Facebook branch.
        boolean installed = true;

        switch (packageName) {

            case "More":
                // Each export passes the image format and a new ToastExportCallback, so cancel and
                // error show a toast and success shows nothing.
                shareActivity.exportService.exportFile(shareActivity.filePath, SocialNetwork.MORE, MediaFormat.IMAGE, "Camera16", new ToastExportCallback(shareActivity));
                break;
            case "com.facebook.orca":
                shareActivity.exportService.exportFile(shareActivity.filePath, SocialNetwork.FACEBOOK_MESSENGER, MediaFormat.IMAGE, "Camera16", new ToastExportCallback(shareActivity));
                break;
            case  "com.facebook.katana":
                // Facebook is shared through its own dialog, only when the app is installed
                PackageManager packageManager = shareActivity.getPackageManager();
                try {
                    // Used only as an installed check: NameNotFoundException means the app is
                    // absent. The result is discarded.
                    packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException ex) {
                    installed = false;
                }
                if (installed) {
                    // Uri.fromFile gives a file URI for the local path, which becomes the photo's
                    // image URL.
                    Uri uri = Uri.fromFile(new File(shareActivity.filePath));
                    SharePhoto.Builder photoBuilder = new SharePhoto.Builder();
                    photoBuilder.setImageUrl(uri);
                    photoBuilder.setCaption("Camera16");
                    SharePhoto sharePhoto = photoBuilder.build();
                    ShareDialog.show(shareActivity, new SharePhotoContent.Builder().addPhoto(sharePhoto).build());
                    // This break skips the not-found toast below when the dialog was shown.
                    break;
                }
                UiUtils.makeToast("Application was not found", shareActivity.getApplicationContext(), 2).show();
                break;
            case "com.instagram.android":
                shareActivity.exportService.exportFile(shareActivity.filePath, SocialNetwork.INSTAGRAM, MediaFormat.IMAGE, "Camera16", new ToastExportCallback(shareActivity));
                break;
            case "com.whatsapp":
                shareActivity.exportService.exportFile(shareActivity.filePath, SocialNetwork.WHATSAPP, MediaFormat.IMAGE, "Camera16", new ToastExportCallback(shareActivity));
                break;
        }

    }

    /**
     * super runs first; the static flag decides whether the export service sees the result.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (ExportService.forwardResult) {
            this.exportService.processActivityResult(requestCode, resultCode, intent);
        }
    }

    public void onBackPressed() {
        // The slide-back transition matches the edit button.
        this.setResult(RESULT_CANCELED);
        super.onBackPressed();
        // Set after super.onBackPressed, which finishes the activity, so the finish uses this
        // animation.
        this.overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
    }

    /**
     * Only super is called; no field is saved, so a recreated activity rebuilds everything in
     * onCreate from the intent.
     */
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Behaves like back: cancelled result, finish, then the same slide transition.
     */
    static final class EditButtonListener implements View.OnClickListener {
        private ShareActivity activity;

        EditButtonListener(ShareActivity activity){
            this.activity = activity;
        }

        public final void onClick(final View view) {
            this.activity.setResult(RESULT_CANCELED);
            this.activity.finish();
            this.activity.overridePendingTransition(R.transition.pull_in_left, R.transition.push_out_right);
        }
    }

    static final class DoneButtonListener implements View.OnClickListener {


        private ShareActivity activity;

        DoneButtonListener(ShareActivity activity){
            this.activity = activity;
        }


        /**
         * The result is also RESULT_CANCELED; CameraActivity is started with no extras and no
         * transition override.
         */
        public final void onClick(final View view) {
            this.activity.setResult(RESULT_CANCELED);
            this.activity.finish();
            Intent intent = new Intent(this.activity, CameraActivity.class);
            this.activity.startActivity(intent);
        }
    }

    /**
     * Export callback of the Messenger, Instagram, WhatsApp and More shares. Success is silent;
     * cancel and error each show a toast, and the error code and message are ignored.
     */
    static final class ToastExportCallback implements ExportCallback {
        private ShareActivity activity;


        ToastExportCallback(ShareActivity activity){
            this.activity = activity;
        }


        public final void onCancel() {
            UiUtils.makeToast("Sharing canceled", this.activity.getApplicationContext(), Toast.LENGTH_LONG).show();
        }


        public final void onError(final int errorCode, final String message) {
            UiUtils.makeToast("Something went wrong", this.activity.getApplicationContext(), Toast.LENGTH_LONG).show();
        }


        public final void onSuccess() {
        }
    }
}
