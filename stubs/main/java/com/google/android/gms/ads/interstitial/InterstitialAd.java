// Stand-in for the Google Mobile Ads SDK (InterstitialAd); not the real library.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class InterstitialAd extends FullScreenAd {
    private InterstitialAd() {}

    public static void load(Context ctx, String unit, AdRequest req, InterstitialAdLoadCallback cb) {
        load(unit, new InterstitialAd(), cb);
    }

    public void show(Activity a) { play(a, null); }
}
