package com.vivo.mobilead.unified.base;

/** Stand-in for the vivo ads SDK's ad request parameters. */
public class AdParams {
    public final String posId;

    private AdParams(String posId) {
        this.posId = posId;
    }

    public static class Builder {
        private final String posId;

        public Builder(String posId) {
            this.posId = posId;
        }

        /**
         * Ignored in this stub, as is mute below; the vivo SDK keeps both.
         */
        public Builder setWxAppid(String wxAppId) {
            return this;
        }

        public Builder setVideoPlayMute(boolean mute) {
            return this;
        }

        public AdParams build() {
            return new AdParams(posId);
        }
    }
}
