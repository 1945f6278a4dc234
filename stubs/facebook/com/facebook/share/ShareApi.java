// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Facebook SDK: records the content; with nobody signed in, the share answers onError. */
public final class ShareApi {
    public static final List<ShareContent> shared = new ArrayList<>();

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        shared.add(content);
        callback.onError(new FacebookException("no user is signed in"));
    }
}
