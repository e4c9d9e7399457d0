/*
 * Loads and shows a rewarded video ad through the MiMo mediation SDK and reports the result to
 * Unity by sending "true" or "false" to OnRewardAdResult on the AndroidOverlayMonitor object.
 * initMiMoSdk initializes the SDK and setRewardUpId stores the ad unit id; showMiRewardAd checks
 * that id, clears any held ad, marks a show as pending and calls loadMiRewardAd. The load callback
 * stores the ad and, while a show is pending, passes it to doShowMiRewardAd, which attaches a
 * listener that sends "true" on reward and "false" on a display error or an unrewarded close.
 * Since the held ad is cleared before each load and again on close or error, every show uses a
 * fresh load.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

public class RewardXMActivity extends Activity {

    /**
     * Static, so it is shared by every instance; initMiMoSdk sets it and uses only its application
     * context for SDK init.
     */
    private static Activity unityPlayerActivity;
    private static String TAG = RewardXMActivity.class.getSimpleName();

    private Object miRewardVideoAd;
    // 已加载的小米激励视频
    private MMRewardVideoAd rewardVideoAd;
    // 小米奖励upId
    private volatile String rewardUpId = "";
    /**
     * Set by showMiRewardAd before loading and cleared by the first load callback that acts on it,
     * so one request gets one load result.
     */
    private volatile boolean pendingShow = false;
    /**
     * The activity recorded by showMiRewardAd for showing the ad; when null, the load's own
     * context is used instead.
     */
    private volatile Activity pendingShowActivity;

    public void setRewardUpId(String upId) {
        // Null becomes "" and surrounding whitespace is trimmed, e.g. " abc " becomes "abc"; an
        // empty id makes showMiRewardAd fail at once.
        this.rewardUpId = (upId == null) ? "" : upId.trim();
        Log.d(TAG, "setRewardUpId=" + this.rewardUpId);
    }

    public void initMiMoSdk(Activity activity, String appId, String appKey, boolean isDebug) {

        // A null activity falls back to this instance before its application context is handed to
        // the SDK.
        unityPlayerActivity = (activity == null) ? this : activity;
        Log.d(TAG, "准备初始化小米 MiMo SDK");

        // 初始化 MiMo SDK
        MiMoNewSdk.init(unityPlayerActivity.getApplicationContext(), appId, appKey,
                new MIMOAdSdkConfig.Builder().setDebug(isDebug).build(), new IMediationConfigInitListener() {
                    // The init listener only logs; nothing waits for onSuccess, so a load can
                    // begin before mediation config init has finished.
                    @Override
                    public void onSuccess() {
                        MLog.d(TAG, "mediation config init success");
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        MLog.d(TAG, "mediation config init failed: " + errorCode);
                    }
                });
        Log.d(TAG, "MiMo SDK 初始化逻辑已就绪，待接入正式依赖");
    }

    public void loadMiRewardAd(Activity activity, String upId) {
        final Activity ctx = (activity != null) ? activity : this;
        Log.d(TAG, "请求加载小米激励视频 upId=" + upId);

        // The config fixes a 1080x1920 portrait size for both image and view, enables deep links
        // and sets rewardCount to 5, whatever the device screen.
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageHeight = 1920;
        adConfig.imageWidth = 1080;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.rewardCount = 5;
        adConfig.setRewardVideoActivity(ctx);
        // Each call builds a new MMAdRewardVideo for the given upId and calls onCreate on it
        // before load.
        MMAdRewardVideo rewardVideo = new MMAdRewardVideo(ctx, upId);
        // 调用激励视频的 onCreate()
        rewardVideo.onCreate();
        rewardVideo.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd ad) {
                // A null ad counts as no fill and is handled like a load error.
                if (ad != null) {
                rewardVideoAd = ad;
                    if (pendingShow) {
                        pendingShow = false;
                        // Prefers the activity recorded by showMiRewardAd over this load's
                        // context.
                        Activity showActivity = pendingShowActivity != null ? pendingShowActivity : ctx;
                        doShowMiRewardAd(showActivity);
                    }
                } else {
                    Log.e(TAG, "广告请求成功，但无填充");
                    if (pendingShow) {
                        pendingShow = false;
                        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    }
                }
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError error) {
                Log.e(TAG, "广告加载失败" + (error != null ? error.toString() : "null"));
                // Only a pending show sends "false"; a load made without a show request just logs
                // the error.
                if (pendingShow) {
                    pendingShow = false;
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                }
            }
        });
    }

    // 小米激励视频：获取/播放逻辑集中管理
    public void showMiRewardAd(Activity activity) {
        final Activity ctx = (activity != null) ? activity : this;
        Log.d(TAG, "showMiRewardAd called (will load then show)");

        // 每次都重新加载广告
        if (rewardUpId == null || rewardUpId.trim().isEmpty() || rewardUpId.contains("REPLACE_WITH_")) {
            Log.e(TAG, "rewardUpId is empty/placeholder, cannot load/show.");
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        // Dropping the old ad makes the show use only this load's result; pendingShow and
        // pendingShowActivity are set before loading so the load callback can find them.
        rewardVideoAd = null;
        pendingShow = true;
        pendingShowActivity = ctx;
        loadMiRewardAd(ctx, rewardUpId);
    }

    private void doShowMiRewardAd(Activity activity) {
        final Activity ctx = (activity != null) ? activity : this;
        // Guards against a call with no loaded ad, which Unity receives as "false".
        if (rewardVideoAd == null) {
            Log.w(TAG, "doShowMiRewardAd but rewardVideoAd is null");
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        // A one-element array gives the anonymous listener a mutable flag while the local stays
        // effectively final; it is new per show, so one show's reward cannot affect another show's
        // close.
        final boolean[] rewarded = {false};

        // 激励视频相关回调
        MMRewardVideoAd.RewardVideoAdInteractionListener interactionListener =
                new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd ad) {
                    Log.d(TAG, "广告展示");
            }

            @Override
            public void onAdClicked(MMRewardVideoAd ad) {
                    Log.d(TAG, "广告已点击");
            }

            @Override
            public void onAdError(MMRewardVideoAd ad, MMAdError error) {
                    Log.e(TAG, "广告展示错误: " + (error != null ? error.toString() : "null"));
                    // A display error sends "false" and drops the ad, so the next show must load
                    // again.
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    rewardVideoAd = null;
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd ad) {
                    Log.d(TAG, "播放完成");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd ad) {
                    Log.d(TAG, "广告关闭");
                    // Only an early close is sent here; a reward already sent "true".
                    if (!rewarded[0]) {
                        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    }
                    // Clearing the ad after close makes each loaded ad single-use.
                    rewardVideoAd = null;
            }

            @Override
            public void onAdReward(MMRewardVideoAd ad, MMAdReward reward) {
                    Log.d(TAG, "奖励回调");
                rewarded[0] = true;
                // Unity gets "true" here as soon as the reward fires, and nothing more on close.
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "true");
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd ad) {
                    Log.d(TAG, "广告跳过");
            }
        };
        // The listener is attached before showAd so it is in place for callbacks raised by the
        // showing ad.
        this.rewardVideoAd.setInteractionListener(interactionListener);
        this.rewardVideoAd.showAd(ctx);
    }

}
