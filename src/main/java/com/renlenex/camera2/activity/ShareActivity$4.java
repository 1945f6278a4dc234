package com.renlenex.camera2.activity;

import com.renlenex.social.export.ExportCallback;

import garteto.util.UiUtils;

/**
 * Instagram export callback. Success shows nothing; cancel and error show toasts, and the error
 * details are not used.
 */
final class ShareActivity$4 implements ExportCallback {
    private ShareActivity activity;


    ShareActivity$4(ShareActivity activity){
        this.activity = activity;
    }


    public final void onCancel() {
        UiUtils.makeToast("Sharing canceled", this.activity.getApplicationContext(), 1).show();
    }


    public final void onError(final int errorCode, final String message) {
        UiUtils.makeToast("Something went wrong", this.activity.getApplicationContext(), 1).show();
    }


    public final void onSuccess() {
    }
}
