package com.xiaomi.ad.mediation.rewardvideoad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;

/**
 * Stand-in for the Xiaomi ads SDK's reward video loader (not served by any registry). A load
 * answers on the main thread: an error before a successful init or with an empty up id; no fill
 * (a null ad) when the loader was not created; else an ad.
 */
public class MMAdRewardVideo {
    private final String upId;
    private boolean created;

    public MMAdRewardVideo(Context context, String upId) {
        this.upId = upId;
    }

    public void onCreate() {
        created = true;
    }

    public void load(MMAdConfig config, RewardVideoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!MiMoNewSdk.isInitialized()) {
                listener.onRewardVideoAdLoadError(new MMAdError(MMAdError.NOT_INITIALIZED, "sdk not initialized"));
            } else if (upId == null || upId.isEmpty()) {
                listener.onRewardVideoAdLoadError(new MMAdError(MMAdError.INVALID_ID, "upId is empty"));
            } else {
                listener.onRewardVideoAdLoaded(created ? new MMRewardVideoAd() : null);
            }
        });
    }

    public interface RewardVideoAdListener {
        void onRewardVideoAdLoaded(MMRewardVideoAd ad);

        void onRewardVideoAdLoadError(MMAdError error);
    }
}
