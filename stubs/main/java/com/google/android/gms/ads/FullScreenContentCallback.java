// Stand-in for the Google Mobile Ads SDK (FullScreenContentCallback); not the real library.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdImpression() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError e) {}
}
