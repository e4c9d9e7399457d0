package com.huawei.hms.ads.reward;

/** Stand-in for the Huawei ads SDK's show callback. */
public interface RewardAdStatusListener {
    void onRewardAdOpened();

    void onRewarded(Reward reward);

    void onRewardAdClosed();

    void onRewardAdFailedToShow(int errorCode);
}
