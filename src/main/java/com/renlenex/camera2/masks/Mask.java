package com.renlenex.camera2.masks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import com.renlenex.camera2.filterToolHelpers.ImageFilterTools;

import java.io.File;

import garteto.util.UiUtils;

/**
 * An image blended over the preview. Remote masks are downloaded once from the mask server and
 * kept in a folder per category and size.
 */
public class Mask {

    public enum ResourceType { RESOURCE, REMOTE }

    public String name;
    public MaskCategory category;
    public ResourceType resourceType = ResourceType.REMOTE;
    public boolean selected;
    public boolean landscape;
    public Bitmap bitmap;
    public File file;

    public Mask(MaskCategory category, String name) {
        this.category = category;
        this.name = name;
    }

    /**
     * Server folder for the screen's size: masks come in a 720 and a 1080 pixel wide set.
     */
    public static String getSizeFolder() {
        return Resources.getSystem().getDisplayMetrics().widthPixels <= 720 ? "720" : "1080";
    }

    public String getFolderPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "masks/" + category.name + "/" + getSizeFolder()).getPath();
    }

    public String getFileName() {
        return name + (landscape ? "_landscape" : "") + ".png";
    }

    /**
     * The loaded mask, else its file on disk, else null until it is downloaded.
     */
    public Bitmap getThumbnail(Context context) {
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        if (file != null && file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        return null;
    }

    /**
     * Hands a loaded mask to the mask filter and remembers its file for the next start.
     */
    public static class LoadCallback {
        private final Context context;
        private final Activity activity;

        public LoadCallback(Context context, Activity activity) {
            this.context = context;
            this.activity = activity;
        }

        public void onMaskLoaded(Mask mask) {
            if (mask == null || mask.bitmap == null) {
                UiUtils.makeToast("Mask could not be loaded", context, Toast.LENGTH_SHORT).show();
                return;
            }
            ImageFilterTools.maskFilter.setBitmap(mask.bitmap);
            ImageFilterTools.maskFilter.loadTexture();
            if (mask.file != null) {
                activity.getPreferences(Context.MODE_PRIVATE).edit().putString("SELECTEDMASK", mask.file.getPath()).apply();
            }
        }
    }
}
