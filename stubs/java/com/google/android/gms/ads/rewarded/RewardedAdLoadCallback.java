// Stand-in for Google Mobile Ads (no ad network here): ads load at once, and showing one runs its
// callbacks in order; a rewarded ad grants its reward when shown.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
