/*
 * Gson-mapped data for one cross-promotion entry: a title, body text, button label, action and
 * icon URLs, and a bundle id. A shared empty instance serves as a ready-made default, and toString
 * defers to BaseRequest.
 */
package com.renlenex.privateapi.model;

import com.renlenex.common.request.BaseRequest;

import com.google.gson.annotations.SerializedName;

public class CrossPromotionItem extends BaseRequest {

    @SerializedName("title")
    public  String title;

    @SerializedName("text")
    public String text;

    @SerializedName("button_text")
    public  String buttonText;

    @SerializedName("action_url")
    public  String actionUrl;

    @SerializedName("icon_url")
    public  String iconUrl;

    @SerializedName("bundle_id")
    public String bundleId;

    /**
     * A single shared instance whose fields are all null.
     */
    public static final CrossPromotionItem emptyCrossPromotionItem = new CrossPromotionItem();

    @Override
    public String toString() {
        return super.toString();
    }
}
