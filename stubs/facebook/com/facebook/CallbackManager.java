package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK: hands activity results to the callbacks registered for their request code. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
