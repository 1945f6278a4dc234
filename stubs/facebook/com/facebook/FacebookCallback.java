// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook;

/** Stand-in for the Facebook SDK: the answer of a dialog, a sign-in or a share. */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
