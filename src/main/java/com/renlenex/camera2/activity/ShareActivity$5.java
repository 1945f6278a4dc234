package com.renlenex.camera2.activity;

import com.renlenex.social.export.ExportCallback;

import garteto.util.UiUtils;

/**
 * WhatsApp export callback. Success is silent; cancel and error toast, and errorCode and message
 * are ignored.
 */
final class ShareActivity$5 implements ExportCallback {

    private ShareActivity activity;
    ShareActivity$5(ShareActivity activity){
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
