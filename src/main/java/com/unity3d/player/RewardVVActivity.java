/*
 * Loads and shows vivo rewarded video ads for Unity and reports each outcome to the Unity object
 * AndroidOverlayMonitor through OnRewardAdResult, as "true", "false" or an error string.
 * initVivoSdk runs first: it starts the SDK and, on success, builds the shared AdParams.
 * showVivoRewardAd marks a show as pending and calls loadAd, which creates a fresh ad bound to the
 * two listener fields. Their ready and cached callbacks drive tryShowIfReady, which schedules
 * staggered showAd attempts until onAdShow, a failure or the attempt limit ends the request. The
 * volatile flags are the state shared between SDK callbacks and main-thread tasks.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.small.VivoNativeSmallCardListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

/*
 * vivo reward video helper used by Unity through UnityPlayer.UnitySendMessage().
 */
public class RewardVVActivity extends Activity {
    private static String TAG = "";

    /**
     * The ad of the current request: replaced by every loadAd, cleared by showVivoRewardAd and
     * onAdClose, and checked before each show.
     */
    private UnifiedVivoRewardVideoAd vivoRewardVideoAd;
    private boolean isMute = false;
    private int otherAdPrice = 0;
    /**
     * Static, so the SDK init callback reads the activity from the latest initVivoSdk call,
     * whichever instance made it.
     */
    private static Activity unityPlayerActivity;

    /**
     * Main-looper handler, used for the delayed show attempts and as the fallback when no activity
     * can run a task.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdParams adParams;

    /**
     * Set by onRewardVerify and reset by showAd; onAdClose reads it to decide whether Unity still
     * needs a "false".
     */
    private volatile boolean vivoRewarded = false;
    private volatile String lastMediaId = "";
    private volatile String lastWechatAppId = "";

    /**
     * True from showVivoRewardAd until the show starts or the request is answered; apart from
     * onAdShow, each path that clears it also sends a result to Unity.
     */
    private volatile boolean pendingShow = false;
    /**
     * Set by onAdShow, so later ready or cached callbacks and queued attempts do not show the same
     * ad again.
     */
    private volatile boolean hasShown = false;
    /**
     * Counts tryShowIfReady attempts for the current load; loadAd, onAdFailed, onAdClose and
     * onVideoError reset it.
     */
    private volatile int showAttempt = 0;
    /**
     * The activity passed to showVivoRewardAd; tryShowIfReady falls back to this instance when it
     * is null.
     */
    private volatile Activity pendingShowActivity;

    /**
     * With the 200 ms stagger, the four attempts run after 0, 200, 400 and 600 ms; a fifth call
     * gives up and reports "false".
     */
    private static final int MAX_SHOW_ATTEMPTS = 4;
    private static final long SHOW_ATTEMPT_STAGGER_MS = 200;

    /**
     * Runs r on the given activity's UI thread, or posts it to the main looper when there is no
     * activity. If runOnUiThread throws, the post is tried instead, and a second failure is
     * dropped. Called on the UI thread with an activity, r runs at once instead of being queued.
     */
    private void runOnMainThread(final Activity activity, final Runnable r) {
        if (r == null) {
            return;
        }
        try {
            if (activity != null) {
                activity.runOnUiThread(r);
            } else {
                mainHandler.post(r);
            }
        } catch (Throwable t) {
            try {
                mainHandler.post(r);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Treats a null, finishing or destroyed activity as unusable, so no ad is created or shown on
     * it.
     */
    private boolean isActivityInvalid(final Activity activity) {
        if (activity == null) {
            return true;
        }
        if (activity.isFinishing()) {
            return true;
        }
        // If isDestroyed throws, the activity is taken as still alive.
        try {
            return activity.isDestroyed();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Stores the ids and the activity, builds the SDK config, then starts SDK init on the main
     * thread; a null activity means this instance is used.
     */
    public void initVivoSdk(Activity activity, final String vivoMedia, final String WxAppId, final String posId,
            final boolean deBug) {
        if (activity == null) {
            activity = this;
        }
        Log.d(TAG, "初始化 vivo 广告 SDK");
        unityPlayerActivity = activity;
        lastMediaId = vivoMedia != null ? vivoMedia : "";
        lastWechatAppId = WxAppId != null ? WxAppId : "";

        // Null ids become empty strings, both here and in the small-card listener registration
        // below.
        VAdConfig config = new VAdConfig.Builder().setMediaId(vivoMedia != null ? vivoMedia : "")
                .setDebug(deBug)
                .setCustomController(new VCustomController() {
                    // Data utilization switch: allow using personalized recommendations
                    @Override
                    public boolean isCanPersonalRecommend() {
                        return true;
                    }

                    // Location permission switch: allow using location
                    @Override
                    public boolean isCanUseLocation() {
                        return true;
                    }

                    // No location is supplied by the app
                    @Override
                    public VLocation getLocation() {
                        return null;
                    }

                    // Media library permission switch: allow using media library
                    @Override
                    public boolean isCanUseWriteExternal() {
                        return true;
                    }

                    // Device information permission switch: allow using device information
                    @Override
                    public boolean isCanUsePhoneState() {
                        return true;
                    }

                    // AndroidId permission switch: allow using AndroidId
                    @Override
                    public boolean isCanUseAndroidId() {
                        return true;
                    }

                    // No IMEI is supplied by the app
                    @Override
                    public String getImei() {
                        return null;
                    }

                    // Application list permission switch: allow reading installed application list
                    @Override
                    public boolean isCanUseApplist() {
                        return true;
                    }

                    // IP permission switch: allow reading IP address
                    @Override
                    public boolean isCanUseIp() {
                        return true;
                    }

                    // IMSI permission switch: disallow using IMSI
                    @Override
                    public boolean isCanUseImsi() {
                        return false;
                    }

                    // MAC address permission switch: disallow using MAC address
                    @Override
                    public boolean isCanUseMac() {
                        return false;
                    }
                })
                .setNativeSmallCardListener(new VivoNativeSmallCardListener() {
                    // Native small card ad ready callback
                    @Override
                    public void onAdReady() {
                        Log.d("SmallCardAd", "onAdReady 方法回调，原生小卡准备好了~");
                    }

                    // Native small card ad show callback
                    @Override
                    public void onAdShow() {
                        Log.d("SmallCardAd", "onAdShow 方法回调，原生小卡已经展示~");
                    }

                    // Native small card ad click callback
                    @Override
                    public void onAdClick() {
                        Log.d("SmallCardAd", "onAdClick 方法回调，原生小卡被点击了~");
                    }

                    // Native small card ad close callback
                    @Override
                    public void onAdClose() {
                        Log.d("SmallCardAd", "onAdClose 方法回调，原生小卡关闭了~");
                    }
                }, WxAppId != null ? WxAppId : "")
                .build();

        final Activity act = activity;
        runOnMainThread(act, new Runnable() {
            @Override
            public void run() {
                // Reads the static field, not act, so another initVivoSdk call made before this
                // task runs changes which application is passed.
                VivoAdManager.getInstance().init(
                        unityPlayerActivity.getApplication(),
                        config,
                        new VInitCallback() {
                            @Override
                            public void suceess() {
                                Log.d("SDKInit", "suceess");
                                // AdParams is built only when init succeeds; if init fails, loadAd
                                // builds it lazily instead.
                                initAdParams(unityPlayerActivity, posId, WxAppId);
                            }

                            @Override
                            public void failed(VivoAdError error) {
                                Log.e("SDKInit", "failed: " + (error != null ? error.toString() : "null"));
                            }
                        });
            }
        });
    }

    /**
     * Builds the shared AdParams from the placement id, the WeChat app id and isMute; the activity
     * argument is not used.
     */
    protected void initAdParams(Activity unityPlayerActivity, final String posId, final String WxAppId) {
        AdParams.Builder builder = new AdParams.Builder(posId);
        builder.setWxAppid(WxAppId);
        builder.setVideoPlayMute(isMute);
        adParams = builder.build();
    }

    /**
     * Does its work in a main-thread task; a null activity falls back to this instance.
     */
    protected void loadAd(Activity activity, final String posId, final String WxAppId) {
        if (activity == null) {
            activity = this;
        }
        final Activity act = activity;

        runOnMainThread(act, new Runnable() {
            @Override
            public void run() {
                // An invalid activity ends any pending show with "false", so Unity gets an answer.
                if (isActivityInvalid(act)) {
                    Log.w(TAG, "loadAd ignored: activity invalid");
                    if (pendingShow) {
                        pendingShow = false;
                        UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    }
                    return;
                }
                // Each load starts a new attempt count and clears the shown flag left by the
                // previous ad.
                hasShown = false;
                showAttempt = 0;
                // Once adParams exists it is reused, so posId and WxAppId here only take effect if
                // no params were built before.
                if (adParams == null) {
                    initAdParams(act, posId, WxAppId);
                }
                // The listeners are fields of this instance, so callbacks from this ad update this
                // helper's flags.
                vivoRewardVideoAd = new UnifiedVivoRewardVideoAd(act, adParams, rewardVideoAdListener);
                vivoRewardVideoAd.setMediaListener(mediaListener);
                vivoRewardVideoAd.loadAd();
            }
        });
    }

    /**
     * Called from both onAdReady and onVideoCached, so one load can trigger two attempts; each
     * call schedules at most one showAd.
     */
    private void tryShowIfReady() {
        if (!pendingShow || hasShown) {
            return;
        }

        final Activity act = pendingShowActivity != null ? pendingShowActivity : this;
        if (isActivityInvalid(act)) {
            Log.w(TAG, "tryShowIfReady ignored: activity invalid");
            pendingShow = false;
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        // The count only resets on a new load, a failure or a close, so ready or cached callbacks
        // beyond four end the request with "false".
        if (showAttempt >= MAX_SHOW_ATTEMPTS) {
            Log.e(TAG, "tryShowIfReady give up: reached MAX_SHOW_ATTEMPTS=" + MAX_SHOW_ATTEMPTS);
            pendingShow = false;
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            return;
        }

        showAttempt++;
        // The delay grows with each attempt: attempt 1 runs at once, attempt 2 after 200 ms,
        // attempt 3 after 400 ms.
        final long delayMs = (showAttempt - 1) * SHOW_ATTEMPT_STAGGER_MS;
        Log.d(TAG, "tryShowIfReady -> showAd (attempt=" + showAttempt + ", delayMs=" + delayMs + ")");

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time, because onAdShow or a failure may have arrived during
                // the delay. An invalid activity here ends the pending show with "false".
                if (!pendingShow || hasShown) {
                    return;
                }
                if (isActivityInvalid(act)) {
                    pendingShow = false;
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    return;
                }
                // Returns without sending anything and leaves pendingShow as it is.
                if (vivoRewardVideoAd == null) {
                    return;
                }

                try {
                    showAd(act);
                } catch (Throwable t) {
                    Log.e(TAG, "showAd threw exception: " + t);
                }
            }
        }, delayMs);
    }

    /**
     * Resets the reward flag, then shows the ad on the main thread; if the activity has become
     * invalid by then, Unity gets "false".
     */
    protected void showAd(Activity activity) {
        if (vivoRewardVideoAd == null) {
            return;
        }
        Log.d(TAG, "showAd called");
        if (activity == null) {
            activity = this;
        }

        // Cleared before each show, so a reward from the previous ad cannot suppress the "false"
        // sent on an early close.
        vivoRewarded = false;

        final Activity act = activity;
        runOnMainThread(act, new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid(act)) {
                    Log.w(TAG, "showAd ignored: activity invalid");
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    return;
                }
                if (vivoRewardVideoAd != null) {
                    vivoRewardVideoAd.showAd(act);
                }
            }
        });
    }

    /**
     * Unity entry point: checks the activity and placement id, marks the request pending and loads
     * a new ad. The show itself happens later, from the listener callbacks.
     */
    public void showVivoRewardAd(Activity activity, final String posId, final String WxAppId) {
        if (activity == null) {
            activity = this;
        }
        final Activity ctx = activity;

        runOnMainThread(ctx, new Runnable() {
            @Override
            public void run() {
                if (isActivityInvalid(ctx)) {
                    Log.w(TAG, "showVivoRewardAd ignored: activity invalid");
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    return;
                }

                // Drops the earlier ad so that nothing shows it before loadAd installs the new
                // one.
                vivoRewardVideoAd = null;

                pendingShow = true;
                pendingShowActivity = ctx;

                // A null or blank id, such as "  ", ends the request with "false" before any load.
                if (posId == null || posId.trim().isEmpty()) {
                    Log.e(TAG, "posId is empty, cannot load/show vivo reward ad");
                    pendingShow = false;
                    UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
                    return;
                }

                // a fresh ad is loaded for every show request
                loadAd(ctx, posId, WxAppId);
            }
        });
    }

    /**
     * Only writes a log line; no UI is shown.
     */
    private void showTip(String text) {
        Log.d(TAG, "VivoTip: " + text);
    }

    /**
     * Ad lifecycle callbacks; they update the shared flags and send the final result to Unity.
     */
    private final UnifiedVivoRewardVideoAdListener rewardVideoAdListener = new UnifiedVivoRewardVideoAdListener() {

        public void onAdReady() {
            Log.d(TAG, "onAdReady");
            showTip("onAdReady");
            tryShowIfReady();
        }

        // A load failure clears the attempt state and, if a show was waiting, sends the error text
        // instead of "false".
        public void onAdFailed(VivoAdError vivoAdError) {
            Log.d(TAG, "onAdFailed: " + (vivoAdError != null ? vivoAdError.toString() : "null"));
            showTip("onAdFailed: " + (vivoAdError != null ? vivoAdError.toString() : "null"));

            hasShown = false;
            showAttempt = 0;

            if (pendingShow) {
                pendingShow = false;
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult",
                        vivoAdError != null ? vivoAdError.toString() : "null");
            }
        }

        public void onAdClick() {
            Log.d(TAG, "onAdClick");
            showTip("onAdClick");
        }

        // Marks the ad as shown and closes the pending request, which makes any queued attempt
        // return without calling showAd.
        public void onAdShow() {
            Log.d(TAG, "onAdShow");
            showTip("onAdShow");
            hasShown = true;
            pendingShow = false;
        }

        public void onAdClose() {
            Log.d(TAG, "onAdClose");
            showTip("onAdClose");

            // Only an early close is sent here; a rewarded view already sent "true" from
            // onRewardVerify.
            if (!vivoRewarded) {
                UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "false");
            }

            // Clears the per-ad state, so the next showVivoRewardAd starts from a new load.
            vivoRewardVideoAd = null;
            hasShown = false;
            showAttempt = 0;
            pendingShowActivity = null;
        }

        // Sends "true" as soon as the reward is verified, before the ad closes.
        public void onRewardVerify() {
            Log.d(TAG, "onRewardVerify");
            showTip("onRewardVerify");
            vivoRewarded = true;
            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult", "true");
        }
    };

    /**
     * Video playback callbacks; only errors and caching change the flow.
     */
    private final MediaListener mediaListener = new MediaListener() {

        public void onVideoStart() {
            Log.d(TAG, "onVideoStart");
            showTip("onVideoStart");
        }

        public void onVideoPause() {
            Log.d(TAG, "onVideoPause");
            showTip("onVideoPause");
        }

        public void onVideoPlay() {
            Log.d(TAG, "onVideoPlay");
            showTip("onVideoPlay");
        }

        // A playback error ends the request and always sends the error text, whether or not a show
        // was pending.
        public void onVideoError(VivoAdError vivoAdError) {
            Log.d(TAG, "onVideoError: " + (vivoAdError != null ? vivoAdError.toString() : "null"));
            showTip("onVideoError: " + (vivoAdError != null ? vivoAdError.toString() : "null"));

            hasShown = false;
            showAttempt = 0;
            pendingShow = false;

            UnityPlayer.UnitySendMessage("AndroidOverlayMonitor", "OnRewardAdResult",
                    vivoAdError != null ? vivoAdError.toString() : "null");
        }

        public void onVideoCompletion() {
            Log.d(TAG, "onVideoCompletion");
            showTip("onVideoCompletion");
        }

        // A cached video is a second trigger for tryShowIfReady, besides onAdReady.
        public void onVideoCached() {
            Log.d(TAG, "onVideoCached");
            showTip("onVideoCached");
            tryShowIfReady();
        }
    };
}
