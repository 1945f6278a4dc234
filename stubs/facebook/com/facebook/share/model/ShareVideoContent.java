// STAND-IN for the Facebook SDK, not the real SDK (README.md, stubs/facebook): only what the share code calls.
package com.facebook.share.model;

/** Stand-in for the Facebook SDK: a video with its description. */
public final class ShareVideoContent extends ShareContent {
    private final ShareVideo video;
    private final String contentDescription;

    private ShareVideoContent(Builder builder) {
        video = builder.video;
        contentDescription = builder.contentDescription;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public static final class Builder {
        private ShareVideo video;
        private String contentDescription;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
