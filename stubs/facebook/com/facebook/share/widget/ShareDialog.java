// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.FacebookDialog;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/** Stand-in for the Facebook SDK: the share dialog (see FacebookDialog for what it records and answers). */
public class ShareDialog extends FacebookDialog<ShareContent, Sharer.Result> {
    public static final int REQUEST_CODE = 0xface + 1;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content);
    }

    @Override
    protected Sharer.Result result(Intent data) {
        return new Sharer.Result();
    }
}
