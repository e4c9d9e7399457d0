package com.heytap.msp.mobad.api.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

/**
 * Stand-in for the OPPO ads SDK's reward video (not served by any registry). A load answers on
 * the main thread: an empty position id fails, any other makes the ad ready. A ready ad plays,
 * rewards and closes when shown; one that is not ready reports a play error, and a destroyed ad
 * throws.
 */
public class RewardVideoAd {
    private final String posId;
    private final IRewardVideoAdListener listener;
    private boolean ready;
    private boolean destroyed;

    public RewardVideoAd(Context context, String posId, IRewardVideoAdListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    public void loadAd(RewardVideoAdParams params) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (posId == null || posId.isEmpty()) {
                listener.onAdFailed(-1, "posId is empty");
                return;
            }
            ready = true;
            listener.onAdSuccess();
        });
    }

    public boolean isReady() {
        return ready && !destroyed;
    }

    public void showAd() {
        if (destroyed) {
            throw new IllegalStateException("ad destroyed");
        }
        if (!ready) {
            listener.onVideoPlayError("ad not ready");
            return;
        }
        ready = false;
        long start = SystemClock.uptimeMillis();
        listener.onVideoPlayStart();
        listener.onVideoPlayComplete();
        listener.onReward();
        listener.onVideoPlayClose((SystemClock.uptimeMillis() - start) / 1000);
    }

    public void destroyAd() {
        destroyed = true;
    }
}
