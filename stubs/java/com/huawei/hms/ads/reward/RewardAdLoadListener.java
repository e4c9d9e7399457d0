package com.huawei.hms.ads.reward;

/** Stand-in for the Huawei ads SDK's load callback. */
public interface RewardAdLoadListener {
    void onRewardedLoaded();

    void onRewardAdFailedToLoad(int errorCode);
}
