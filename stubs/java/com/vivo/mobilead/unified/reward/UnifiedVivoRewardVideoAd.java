package com.vivo.mobilead.unified.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;

/**
 * Stand-in for the vivo ads SDK's reward video (not served by any registry). A load answers on
 * the main thread: an empty position id fails; any other is ready, then its video is cached. A
 * loaded ad shows, plays, verifies the reward and closes; one that is not loaded reports a video
 * error.
 */
public class UnifiedVivoRewardVideoAd {
    private final AdParams params;
    private final UnifiedVivoRewardVideoAdListener listener;
    private MediaListener mediaListener;
    private boolean loaded;

    public UnifiedVivoRewardVideoAd(Context context, AdParams params, UnifiedVivoRewardVideoAdListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void setMediaListener(MediaListener mediaListener) {
        this.mediaListener = mediaListener;
    }

    public void loadAd() {
        Handler main = new Handler(Looper.getMainLooper());
        if (params.posId == null || params.posId.trim().isEmpty()) {
            main.post(() -> listener.onAdFailed(new VivoAdError(VivoAdError.INVALID_PARAMS, "posId is empty")));
            return;
        }
        main.post(() -> {
            loaded = true;
            listener.onAdReady();
        });
        main.post(() -> {
            if (mediaListener != null) {
                mediaListener.onVideoCached();
            }
        });
    }

    public void showAd(Activity activity) {
        if (!loaded) {
            if (mediaListener != null) {
                mediaListener.onVideoError(new VivoAdError(VivoAdError.NOT_LOADED, "ad not loaded"));
            }
            return;
        }
        loaded = false;
        listener.onAdShow();
        if (mediaListener != null) {
            mediaListener.onVideoStart();
            mediaListener.onVideoCompletion();
        }
        listener.onRewardVerify();
        listener.onAdClose();
    }
}
