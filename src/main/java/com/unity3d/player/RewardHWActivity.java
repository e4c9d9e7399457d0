/*
 * Drives one rewarded video ad for Unity through a static RewardAd. initHuaWeiRewardAd initialises
 * HwAds, creates the ad and starts a first load. rewardAdShow sets a pending flag and always
 * starts a fresh load, and the load listener shows the ad when a show is pending or sends "false"
 * if that load fails. doShowRewardAd shows the ad on the UI thread, reports the reward outcome to
 * AndroidOverlayMonitor.OnRewardAdResult and recreates the RewardAd when it closes. The pending
 * flag and a 500 ms click debounce keep overlapping show requests from starting another load.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.HwAds;
import com.huawei.hms.ads.reward.Reward;
import com.huawei.hms.ads.reward.RewardAd;
import com.huawei.hms.ads.reward.RewardAdLoadListener;
import com.huawei.hms.ads.reward.RewardAdStatusListener;

/**
 * 华为激励广告桥接层（Unity <-> Android）。
 *
 * 作用：
 * 1) 初始化华为广告 SDK。
 * 2) 加载激励视频广告（RewardAd）。
 * 3) 在激励广告加载成功后展示广告。
 * 4) 将广告结果通过 UnitySendMessage 回传给 Unity。
 *
 * Unity 回调目标：
 * - GameObject: AndroidOverlayMonitor
 * - Method: OnRewardAdResult
 * - Message: "true" / "false"
 */
public class RewardHWActivity extends Activity {
     // 华为广告 ID
    private String adId = "";
    // 上次点击按钮的时间
    private static long mLastClickTime;
    // 日志标签
    private static String TAG = "RewardActivity";
    // 获取当前的Activity
    private static  Activity unityPlayerActivity;
    // 间隔时间
    private static final long CLICK_INTERVAL = 500;
    //激励广告对象
    private static RewardAd rewardAd;

    // pending 标志：请求展示后置为 pending，待加载成功再展示或失败回调 false
    // 标记为 volatile，确保多线程下可见性
    private volatile boolean pendingShow = false;
    // 标记为 volatile，记住请求展示时的 Activity
    private volatile Activity pendingShowActivity = null;

    /**
     * Returns true for a call made within 500 ms of the last accepted one and moves the timestamp
     * only on accepted calls; calls at t, t+300 and t+600 ms give false, true, false.
     */
    protected static boolean isFastClick() {
        // Locks on the class so the read and update of the static timestamp happen together across
        // threads.
        synchronized (RewardHWActivity.class) {
            long currentTimeMillis = System.currentTimeMillis();
            if (currentTimeMillis - mLastClickTime < CLICK_INTERVAL) {
                return true;
            }
            mLastClickTime = currentTimeMillis;
            return false;
        }
    }
     /**
     * 初始化华为广告 SDK 与激励广告实例。
     */
    public void initHuaWeiRewardAd(Activity activity, String ad_id) {
        Log.d(TAG, "初始化鲸鸿动能SDK");
        // A null activity falls back to this instance, which is also stored as unityPlayerActivity
        // for the fallback creation in loadRewardAd.
        if (activity == null) {
            activity = this;
        }
        unityPlayerActivity = activity;
        HwAds.init(unityPlayerActivity);
        initRewardAd(unityPlayerActivity, ad_id);
    }

    /**
     * 初始化 RewardAd 对象并开始加载广告。
     */
    public void initRewardAd(Activity activity, String ad_id) {
        // On a null activity only a log is written, leaving rewardAd and adId unchanged.
        if (activity == null) {
            Log.d(TAG, "当前 Activity 不可用");
            return;
        }
        // rewardAd is static and shared by all instances, while adId and the pending fields
        // belong to each instance.
        rewardAd = new RewardAd(activity, ad_id);
        adId = ad_id;
        //开始第一次加载
        loadRewardAd(activity);
    }

    /**
     * 统一处理广告加载逻辑（避免重复代码）。
     */
    private void loadRewardAd(Activity activity) {
        if (rewardAd == null) {
            // 如果还没创建，则使用 unityPlayerActivity 创建
            rewardAd = new RewardAd(unityPlayerActivity, adId);
        }
        // A new listener is built for each load and captures this instance, so the pending fields
        // it reads belong to the instance that started the load.
        RewardAdLoadListener rewardAdLoadListener = new RewardAdLoadListener() {
            // 激励广告加载成功
            @Override
            public void onRewardedLoaded() {
                Log.d(TAG, "激励广告加载成功");
                // 如果之前有 pending 的展示请求，则直接展示
                if (pendingShow) {
                    // Cleared before showing, so a later load success does not show the ad again.
                    pendingShow = false;
                    // Prefers the activity recorded by rewardAdShow over the one passed to this
                    // load.
                    Activity showActivity = (pendingShowActivity != null) ? pendingShowActivity : activity;
                    doShowRewardAd(showActivity);
                }
            }
            // 激励广告加载失败
            @Override
            public void onRewardAdFailedToLoad(int errorCode) {
                // A failed load with no show pending, such as the first load from initRewardAd,
                // only logs.
                Log.d(TAG, "激励广告加载失败");
                // 如果展示时正在等待加载，则返回失败
                if (pendingShow) {
                    pendingShow = false;
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                }
            }
        };
        // 请求广告（在后台由 SDK 处理）
        rewardAd.loadAd(new AdParam.Builder().build(), rewardAdLoadListener);
    }

    /**
     * 对外的展示入口。
     * -标记为 pending 并重新加载广告。
     *   -当广告加载成功后会自动播放。
     *   -如果加载失败：向 Unity 回传 false。
     */
    public void rewardAdShow(Activity activity) {
        // The debounce runs first, so a rejected fast click sends no result to Unity.
        if (isFastClick()) {
            Log.d(TAG, "rewardAdShow ignored: fast click");
            return;
        }

        // While a show is pending, more requests are ignored without a message; the pending one
        // will answer.
        if (pendingShow) {
            Log.d(TAG, "rewardAdShow ignored: pendingShow");
            return;
        }

        // Unlike the two checks above, a null activity answers Unity with false.
        if (activity == null) {
            Log.d(TAG, "当前 Activity 不可用");
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        pendingShow = true;
        pendingShowActivity = activity;

        if (rewardAd == null) {
            // 如果没创建则尝试创建
            rewardAd = new RewardAd(activity, adId);
        }
        // Loads again even if an ad is already loaded, so each show waits for a fresh load result.
        loadRewardAd(activity);
    }

    /**
     * 真正执行展示的方法（在加载成功后调用），展示在主线程中进行
     */
    private void doShowRewardAd(Activity activity) {
        if (activity == null) {
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        // If the ad is not loaded the method falls through to the false result below.
        if (rewardAd != null && rewardAd.isLoaded()) {
            // 在UI线程中调用show
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A one-element array lets the anonymous listener change the flag, which a
                    // captured local variable could not.
                    final boolean[] rewarded = new boolean[]{false};
                    rewardAd.show(activity, new RewardAdStatusListener() {
                        // Unity gets one message per show: "true" from onRewarded, or "false" on
                        // a close without a reward.
                        @Override
                        public void onRewardAdClosed() {
                            Log.d(TAG, "激励广告被关闭");
                            // 关闭时通知 Unity 是否发放了奖励
                            if (!rewarded[0]) {
                                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                            }

                            // 广告关闭后重新创建广告对象，方便下次展示
                            try {
                                // The new RewardAd is not loaded here; the next rewardAdShow loads
                                // it before showing.
                                rewardAd = new RewardAd(activity, adId);
                            } catch (Throwable t) {
                                Log.w(TAG, "recreate rewardAd failed: " + t.getMessage());
                            }
                        }

                        @Override
                        public void onRewardAdFailedToShow(int errorCode) {
                            Log.d(TAG, "激励广告展示失败");
                            // A failed show sends false without recreating the ad; the next
                            // rewardAdShow loads the same object again.
                            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                        }

                        @Override
                        public void onRewardAdOpened() {
                            Log.d(TAG, "激励广告被打开");
                            
                        }

                        @Override
                        public void onRewarded(Reward reward) {
                            Log.d(TAG, "激励广告奖励达成，发放奖励");
                            // 标记奖励已发放，并通知 Unity
                            rewarded[0] = true;
                            // Sent as soon as the reward is granted, before the ad closes.
                            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "true");
                        }
                    });
                }
            });
            return;
        }

        // 广告未准备好：回传失败
        Log.d(TAG, "doShowRewardAd but ad not loaded");
        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
    }
}
