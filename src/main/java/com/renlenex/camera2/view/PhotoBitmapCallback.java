/*
 * Receives a captured bitmap from a mask blend filter and passes it to the UI thread. There,
 * ShowBitmapRunnable displays it along with the parameters view.
 */
package com.renlenex.camera2.view;

import android.graphics.Bitmap;

import garteto.shader.MaskBlendFilter;

final class PhotoBitmapCallback implements MaskBlendFilter.BitmapCallback {

    final CameraFragment fragment;

    PhotoBitmapCallback(CameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onBitmapCaptured(Bitmap bitmap) {
        fragment.getActivity().runOnUiThread(new ShowBitmapRunnable(this, bitmap));
    }
}
