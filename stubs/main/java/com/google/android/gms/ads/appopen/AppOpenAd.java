// Stand-in for the Google Mobile Ads SDK (AppOpenAd); not the real library.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public final class AppOpenAd extends FullScreenAd {
    private AppOpenAd() {}

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}

    /**
     * Ignores ctx and req, unlike the real SDK, which sends the request to load the ad.
     */
    public static void load(Context ctx, String unit, AdRequest req, AppOpenAdLoadCallback cb) {
        load(unit, new AppOpenAd(), cb);
    }

    public void show(Activity a) { play(a, null); }
}
