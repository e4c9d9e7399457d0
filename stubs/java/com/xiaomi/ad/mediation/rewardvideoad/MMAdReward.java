package com.xiaomi.ad.mediation.rewardvideoad;

/** Stand-in for the reward that the Xiaomi ads SDK grants when a reward video is watched. */
public class MMAdReward {
}
