package com.renlenex.social.export.gif.model;

/**
 * The photo-export API's answer to an upload: where the file is served.
 */
public class UploadResponse {
    private String url;

    public String getUrl() {
        return url;
    }
}
