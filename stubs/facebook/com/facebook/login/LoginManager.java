// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK: records the permissions asked for and starts the sign-in for a result; it signs in
 * nobody, so the result answers onCancel (RESULT_CANCELED) or onError.
 */
public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final int REQUEST_CODE = 0xface;
    private static final LoginManager INSTANCE = new LoginManager();

    public Collection<String> permissions;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        this.permissions = permissions;
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("no user is signed in"));
                }
            }
        });
    }
}
