package com.renlenex.social.export.gif.model;

import com.google.gson.annotations.SerializedName;

/**
 * The photo-export API's answer to a token request.
 */
public class Token {
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
