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


    private String name;//mime type

    MediaFormat(String name) {
        this.name = name;
    }

    public final String getMimeType() {
        return name;
    }
}
