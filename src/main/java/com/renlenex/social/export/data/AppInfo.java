/*
 * Mutable holder that pairs a package name with the media formats it accepts. Formats are appended
 * in call order, and duplicates are kept.
 */
package com.renlenex.social.export.data;

import com.renlenex.social.export.MediaFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * An app by package name with the media formats it takes.
 */
public class AppInfo {
    private String packageName;
    private final List<MediaFormat> mimeTypes = new ArrayList<>();

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void addSupportedMimeType(MediaFormat format) {
        mimeTypes.add(format);
    }

    public List<MediaFormat> getMimeTypes() {
        // Returns the live list, so changes the caller makes alter this object.
        return mimeTypes;
    }
}
