/*
 * Wraps a rewarded video ad from the MobAd SDK and reports each outcome to Unity by sending "true"
 * or "false" to OnRewardAdResult on the AndroidOverlayMonitor object. initOppoSdk must run first:
 * it initializes MobAdManager and creates the single RewardVideoAd that the load, show and destroy
 * methods use, with this class as its listener. showOppoRewardVideo requests a load and then
 * either shows at once if an ad is ready or leaves pendingShow set so onAdSuccess shows it when
 * loading finishes. The oppoRewarded flag is cleared before each showAd so the close callback
 * sends "false" only when no reward was granted.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.RewardVideoAd;
import com.heytap.msp.mobad.api.listener.IRewardVideoAdListener;
import com.heytap.msp.mobad.api.params.RewardVideoAdParams;

public class RewardOPActivity extends Activity implements IRewardVideoAdListener {

    /**
     * Static, so it is shared by every instance; initOppoSdk sets it and destroyOppoSdk passes it
     * to MobAdManager.exit, so destroyOppoSdk relies on an earlier init.
     */
    private static Activity unityPlayerActivity;
    private static String TAG = RewardOPActivity.class.getSimpleName();

    // OPPO 激励视频
    private RewardVideoAd mOppoRewardVideoAd;
    /**
     * volatile so a write made in one SDK callback is seen by a reader on another thread; onReward
     * sets it and onVideoPlayClose reads it.
     */
    private volatile boolean oppoRewarded = false;
    /**
     * Marks a show request that is waiting on a load result; each path that acts on it clears it
     * first, so one request shows or fails only once.
     */
    private volatile boolean pendingShow = false;

    public void initOppoSdk(Activity activity, String appId, String posId, boolean isDebug) {
        Log.d(TAG, "初始化oppo广告SDK");

        // A null activity falls back to this instance as the context for both the SDK and the ad.
        unityPlayerActivity = (activity == null) ? this : activity;
        InitParams initParams = new InitParams.Builder()
                .setDebug(isDebug)
                .build();
        MobAdManager.getInstance().init(unityPlayerActivity, appId, initParams);

        // 初始化激励视频实例（posId 为 OPPO 激励位）
        mOppoRewardVideoAd = new RewardVideoAd(unityPlayerActivity, posId, this);
        Log.d(TAG, "OPPO 激励视频实例初始化完成");
    }

    // 在需要时从外部触发加载 OPPO 激励视频
    public void loadOppoRewardVideo() {
        // 广告请求的超时时间（单位毫秒）
        RewardVideoAdParams params = new RewardVideoAdParams.Builder()
                .setFetchTimeout(3000L)
                .build();

        // The 3000 ms timeout gives the fetch three seconds; a throw from loadAd is only logged
        // and is not sent to Unity.
        try {
            mOppoRewardVideoAd.loadAd(params);
            Log.d(TAG, "请求加载 OPPO 激励视频");
        } catch (Throwable t) {
            Log.e(TAG, "加载 OPPO 激励视频失败: " + t.getMessage());
        }
    }

    // 外部触发展示 OPPO 激励视频
    public void showOppoRewardVideo() {
        // Set before loading so that an onAdSuccess arriving for this load knows to show the ad.
        pendingShow = true;
        loadOppoRewardVideo();
        // 如果已经准备好，直接展示
        if (mOppoRewardVideoAd.isReady()) {
            // Clearing pendingShow keeps a later onAdSuccess for the same load from showing the ad
            // a second time; oppoRewarded is reset so an earlier show's reward cannot suppress
            // this show's close result.
            pendingShow = false;
            oppoRewarded = false;
            mOppoRewardVideoAd.showAd();
            Log.d(TAG, "播放 OPPO 激励视频(ready) ");
        } else {
            Log.d(TAG, "OPPO 激励视频加载中，等待 onAdSuccess 后展示");
        }
    }

    // 手动释放 OPPO 的资源
    public void destroyOppoRewardVideo() {
        if (mOppoRewardVideoAd != null) {
            try {
                // 销毁激励视频广告
                mOppoRewardVideoAd.destroyAd();
                Log.d(TAG, "释放 OPPO 激励视频资源");
            } catch (Throwable t) {
                Log.e(TAG, "释放 OPPO 激励视频失败: " + t.getMessage());
            }
        }
    }

    public void destroyOppoSdk() {
        Log.d(TAG, "释放oppo支付SDK资源");
        MobAdManager.getInstance().exit(unityPlayerActivity);
    }

    // ========= IRewardVideoAdListener 回调实现 =========
    @Override
    public void onAdSuccess() {
        Log.d(TAG, "OPPO 激励视频请求成功");
        // 请求阶段设置了 pendingShow 时，加载成功后直接展示
        if (pendingShow && mOppoRewardVideoAd != null) {
            pendingShow = false;
            try {
                oppoRewarded = false;
                mOppoRewardVideoAd.showAd();
                Log.d(TAG, "OPPO 激励视频 onAdSuccess -> showAd");
            } catch (Throwable t) {
                Log.e(TAG, "OPPO showAd failed: " + t.getMessage());
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            }
        }
    }

    @Deprecated
    @Override
    public void onAdFailed(String msg) {

    }

    @Override
    public void onAdFailed(int errorCode, String msg) {
        Log.d(TAG, "OPPO 激励视频请求失败 code=" + errorCode + ", msg=" + msg);
        // Only a waiting show request sends "false"; a plain load that fails is just logged.
        if (pendingShow) {
            pendingShow = false;
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
        }
    }

    @Override
    public void onAdClick(long interactTime) {
        Log.d(TAG, "OPPO 视频被点击, 进度=" + interactTime + "s");
    }

    @Override
    public void onVideoPlayStart() {
        Log.d(TAG, "OPPO 视频开始播放");
    }

    @Override
    public void onVideoPlayComplete() {
        Log.d(TAG, "OPPO 视频播放完成");
    }

    @Override
    public void onVideoPlayError(String msg) {
        Log.d(TAG, "OPPO 视频播放错误: " + msg);
        // A playback error is reported to Unity as "false".
        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
    }

    @Override
    public void onVideoPlayClose(long playTime) {
        Log.d(TAG, "OPPO 视频关闭, 进度=" + playTime + "s");
        // Only an early close is sent here; onReward already sent "true".
        if (!oppoRewarded) {
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
        }
    }

    @Override
    public void onLandingPageOpen() {
        Log.d(TAG, "OPPO 落地页打开");
    }

    @Override
    public void onLandingPageClose() {
        Log.d(TAG, "OPPO 落地页关闭");
    }

    @Override
    public void onReward(Object... objects) {
        Log.d(TAG, "OPPO 激励发放");
        // Set before sending "true" so a later onVideoPlayClose sees it and sends no "false".
        oppoRewarded = true;
        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "true");
    }
}
