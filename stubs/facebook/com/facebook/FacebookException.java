// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook;

/** Stand-in for the Facebook SDK. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
