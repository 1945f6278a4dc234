// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.share.model;

/** Stand-in for the Facebook SDK: base of the contents a dialog shows or ShareApi shares. */
public abstract class ShareContent {
}
