/*
 * Maps each supported sharing target to the Android package name of its app, so callers can look
 * up or launch that app by package. MORE carries the plain string "more" rather than a package
 * name.
 */
package com.renlenex.social.export;

public enum SocialNetwork {

    FACEBOOK("com.facebook.katana"), FACEBOOK_MESSENGER("com.facebook.orca"), RENLENEX("com.renlenex.studio"), WHATSAPP("com.whatsapp"),

    INSTAGRAM("com.instagram.android"), GMAIL("com.google.android.gm"), MAILAPP("com.htc.android.mail"), TWITTER("com.twitter.android"),

    PINTEREST("com.pinterest"), VIBER("com.viber.voip"), SKYPE("com.skype.raider"), GPLUS("com.google.android.apps.plus"),

    SINA_WEIBO("com.sina.weibo"), TENCENT_WEIBO("com.tencent.WBlog"), WECHAT("com.tencent.mm"), TUMBLR("com.tumblr"),

    KAKAO_TALK("com.kakao.talk"), YOUTUBE("com.google.android.youtube"), MORE("more"), QQ("com.tencent.mobileqqi"),

    LINE_APP("jp.naver.line.android"), HANGOUTS("com.google.android.talk");

    /**
     * Set once by the constructor and only read afterwards, through getPackageName.
     */
    private String packageName;

    SocialNetwork(String packageName) {
        this.packageName = packageName;
    }

    public final String getPackageName() {
        return packageName;
    }

}
