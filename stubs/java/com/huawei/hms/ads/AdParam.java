package com.huawei.hms.ads;

/** Stand-in for the Huawei ads SDK's ad request parameters. */
public class AdParam {
    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
