/*
 * RewardVideoAd never calls onAdClick or the landing-page callbacks.
 */
package com.heytap.msp.mobad.api.listener;

/** Stand-in for the OPPO ads SDK's reward video callback. */
public interface IRewardVideoAdListener {
    void onAdSuccess();

    @Deprecated
    void onAdFailed(String msg);

    void onAdFailed(int errorCode, String msg);

    void onAdClick(long interactTime);

    void onVideoPlayStart();

    void onVideoPlayComplete();

    void onVideoPlayError(String msg);

    void onVideoPlayClose(long playTime);

    void onLandingPageOpen();

    void onLandingPageClose();

    void onReward(Object... objects);
}
