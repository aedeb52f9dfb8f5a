/*
 * Stand-in for Google Mobile Ads' RewardedVideoAdListener
 * (com.google.android.gms.ads.reward.RewardedVideoAdListener), which this build cannot reach:
 * the rewarded video events the app handles.
 */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();
}
