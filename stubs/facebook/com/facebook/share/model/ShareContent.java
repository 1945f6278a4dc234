package com.facebook.share.model;

/** Stand-in for the Facebook SDK: base of the contents a dialog shows or ShareApi shares. */
public abstract class ShareContent {
}
