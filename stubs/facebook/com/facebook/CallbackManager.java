// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook;

import android.content.Intent;

/** Stand-in for the Facebook SDK: hands activity results to the callbacks registered for their request code. */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
