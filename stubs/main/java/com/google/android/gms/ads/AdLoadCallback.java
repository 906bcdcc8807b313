// Stand-in for the Google Mobile Ads SDK (the load callback of its full-screen ads); not the real library.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<T> {
    public void onAdLoaded(T ad) {}
    public void onAdFailedToLoad(LoadAdError e) {}
}
