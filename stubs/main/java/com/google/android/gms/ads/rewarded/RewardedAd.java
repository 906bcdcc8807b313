// Stand-in for the Google Mobile Ads SDK (RewardedAd); not the real library. It makes no verification call to any server.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd extends FullScreenAd {
    private ServerSideVerificationOptions ssv;

    private RewardedAd() {}

    public static void load(Context ctx, String unit, AdRequest req, RewardedAdLoadCallback cb) {
        load(unit, new RewardedAd(), cb);
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions o) { ssv = o; }

    public void show(Activity a, OnUserEarnedRewardListener l) { play(a, l); }
}
