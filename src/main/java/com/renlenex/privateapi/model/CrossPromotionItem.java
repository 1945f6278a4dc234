package com.renlenex.privateapi.model;

import com.renlenex.common.request.BaseRequest;

import garteto.aq.a;

public class CrossPromotionItem extends BaseRequest {

    @a(a = "title")
    public  String title;

    @a(a = "text")
    public String text;

    @a(a = "button_text")
    public  String buttonText;

    @a(a = "action_url")
    public  String actionUrl;

    @a(a = "icon_url")
    public  String iconUrl;

    @a(a = "bundle_id")
    public String bundleId;

    public static final CrossPromotionItem emptyCROSS_PROMOTION_ITEMItem = new CrossPromotionItem();

    @Override
    public String toString() {
        return super.toString();
    }
}
