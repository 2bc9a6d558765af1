// Stand-in for Google Mobile Ads' RewardItem (com.google.android.gms.ads.rewarded): no reward is ever given here.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
