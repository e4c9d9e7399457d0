package com.huawei.hms.ads.reward;

/** Stand-in for the reward that the Huawei ads SDK grants when a rewarded ad is watched. */
public class Reward {
}
