package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

/**
 * Stand-in for the Xiaomi MiMo ads SDK's entry point (not served by any registry). Init succeeds
 * with an app id and key and fails without; ads load only after a successful init.
 */
public class MiMoNewSdk {
    private static volatile boolean initialized;

    public static void init(Context context, String appId, String appKey, MIMOAdSdkConfig config,
            IMediationConfigInitListener listener) {
        initialized = context != null && appId != null && !appId.isEmpty() && appKey != null && !appKey.isEmpty();
        if (initialized) {
            listener.onSuccess();
        } else {
            listener.onFailed(-1);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
