package com.renlenex.camera2.activity;

import com.renlenex.social.export.ExportCallback;

import garteto.util.UiUtils;

/**
 * Callback for the "More" export. Success is silent; cancel and error each toast, and the error
 * details are dropped.
 */
final class ShareActivity$6 implements ExportCallback {
    private ShareActivity activity;

    ShareActivity$6(ShareActivity activity){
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
