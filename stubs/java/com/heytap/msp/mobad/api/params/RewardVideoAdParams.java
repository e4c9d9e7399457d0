package com.heytap.msp.mobad.api.params;

/** Stand-in for the OPPO ads SDK's reward video request parameters. */
public class RewardVideoAdParams {
    public static class Builder {
        public Builder setFetchTimeout(long fetchTimeout) {
            return this;
        }

        public RewardVideoAdParams build() {
            return new RewardVideoAdParams();
        }
    }
}
