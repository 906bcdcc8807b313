// Stand-in for the Google Mobile Ads SDK (RewardItem); not the real library. The caller reads nothing from it.
package com.google.android.gms.ads.rewarded;

public final class RewardItem {}
