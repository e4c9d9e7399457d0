package com.vivo.mobilead.model;

import com.vivo.mobilead.small.VivoNativeSmallCardListener;

/** Stand-in for the vivo ads SDK's config. */
public class VAdConfig {
    public final String mediaId;

    private VAdConfig(String mediaId) {
        this.mediaId = mediaId;
    }

    public static class Builder {
        private String mediaId = "";

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        /**
         * The controller is dropped in this stub, unlike the vivo SDK's config, which keeps it.
         */
        public Builder setCustomController(VCustomController controller) {
            return this;
        }

        public Builder setNativeSmallCardListener(VivoNativeSmallCardListener listener, String wxAppId) {
            return this;
        }

        public VAdConfig build() {
            return new VAdConfig(mediaId);
        }
    }
}
