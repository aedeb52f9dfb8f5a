/*
 * Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.reward.RewardItem), which this
 * build cannot reach: the reward a rewarded video grants.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {

    String getType();

    int getAmount();
}
