/*
 * Saves a downloaded mask bitmap as a PNG in the mask's file, keeps it on the mask and hands it to
 * the load callback; a failed download reports null.
 */
package com.renlenex.camera2.masks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Receives a downloaded mask: stores it in the mask's file, keeps the bitmap and reports it.
 */
public class MaskDownloadTarget extends SimpleTarget<Bitmap> {
    private final Mask mask;
    private final Mask.LoadCallback callback;

    public MaskDownloadTarget(Mask mask, Mask.LoadCallback callback) {
        this.mask = mask;
        this.callback = callback;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // mask.file must be set before the download, since the stream cannot be opened without it.
        try (FileOutputStream out = new FileOutputStream(mask.file)) {
            resource.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            // A failed write only loses the copy on disk; the bitmap is still kept and reported.
            e.printStackTrace();
        }
        mask.bitmap = resource;
        callback.onMaskLoaded(mask);
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        // A null mask makes the callback show its "could not be loaded" toast.
        callback.onMaskLoaded(null);
    }
}
