/*
 * Pairs each export format with the MIME type used to build and resolve ACTION_SEND intents,
 * including wildcard types.
 */
package com.renlenex.social.export;

/**
 * Supported Mime Types with string literals.
 */
public enum MediaFormat {
    IMAGE("image/*"),
    GIF("image/gif"),
    VIDEO("video/*"),
    WEBM("video/webm"),
    NONE("");


    private String mimeType;

    MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public final String getMimeType() {
        return mimeType;
    }
}
