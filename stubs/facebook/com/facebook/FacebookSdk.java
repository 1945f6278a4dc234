// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK (no SDK artifact here): only the members the app calls. It talks to no service,
 * records what the app shows or shares and answers through the registered callbacks; it signs in nobody.
 */
public final class FacebookSdk {
    public static Context applicationContext;

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
