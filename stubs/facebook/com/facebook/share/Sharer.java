// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.share;

/** Stand-in for the Facebook SDK: the result of a share. */
public interface Sharer {
    final class Result {
    }
}
