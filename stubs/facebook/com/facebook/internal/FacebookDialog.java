// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK: show() records the content and starts the dialog for a result under the dialog's
 * request code; the result reaches the callback registered for that code (OK: success, CANCELED: cancel, else error).
 */
public abstract class FacebookDialog<CONTENT, RESULT> {
    public static final String ACTION_DIALOG = "com.facebook.standin.DIALOG";
    /** Every content shown, oldest first. */
    public static final List<Object> shown = new ArrayList<>();

    protected final Activity activity;
    private final int requestCode;

    protected FacebookDialog(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    protected abstract RESULT result(Intent data);

    public void show(CONTENT content) {
        shown.add(content);
        activity.startActivityForResult(new Intent(ACTION_DIALOG), requestCode);
    }

    public void registerCallbackImpl(CallbackManagerImpl callbackManager, final FacebookCallback<RESULT> callback) {
        callbackManager.registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(result(data));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("dialog result " + resultCode));
                }
            }
        });
    }
}
