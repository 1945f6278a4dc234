/*
 * Gson-mapped app settings holding update flags, a market URL and the cross-promotion list. The
 * getters turn missing values into plain defaults, so callers get false or a non-null URL when the
 * JSON left those fields out.
 */
package com.renlenex.privateapi.model;

import com.renlenex.common.request.BaseRequest;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;

public class Settings extends BaseRequest {

    @SerializedName("version")
    public float version = 1.0f;

    @SerializedName("use_feature_update_required")
    public Boolean useFeatureUpdateRequired;

    @SerializedName("use_feature_update_available")
    public Boolean useFeatureUpdateAvailable;

    @SerializedName("market_url")
    public String marketUrl;

    @SerializedName("crosspromo")
    public ArrayList<CrossPromotionItem> crossPromotionItems;

    public static final Settings emptySettings = new Settings();

    public boolean isFeatureUpdateAvailable() {
        // Boolean rather than boolean lets an absent JSON field stay null; null is read here as
        // false, just like an explicit false.
        return useFeatureUpdateAvailable != null ? useFeatureUpdateAvailable : false;
    }

    public boolean isFeatureUpdateRequired() {
        return useFeatureUpdateRequired != null ? useFeatureUpdateRequired : false;
    }

    public float getVersion() {
        return version;
    }

    public String getMarketUrl() {
        // Never returns null: a missing market_url gives an empty string.
        return marketUrl != null ? marketUrl : "";
    }

    public ArrayList<CrossPromotionItem> getCrossPromotionItems() {
        // Returns null when the JSON had no "crosspromo" array.
        return crossPromotionItems;
    }

    @Override
    public String toString() {
        // The cross-promotion list is left out of this summary.
        return "version: " + version + " , update_required: " + useFeatureUpdateRequired +
                " , update_available: " + useFeatureUpdateAvailable +
                " , market_url: " + marketUrl;
    }
}
