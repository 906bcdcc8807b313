// Stand-in for the Google Mobile Ads SDK (MobileAds); not the real library.
// Initialising needs nothing here: the listener is told on the main looper that the SDK is ready.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    private static volatile RequestConfiguration config;

    public static void initialize(Context ctx, OnInitializationCompleteListener l) {
        FullScreenAd.post(() -> l.onInitializationComplete(new InitializationStatus()));
    }

    public static void setRequestConfiguration(RequestConfiguration c) { config = c; }
}
