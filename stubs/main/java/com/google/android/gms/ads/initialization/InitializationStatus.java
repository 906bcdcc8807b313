// Stand-in for the Google Mobile Ads SDK (InitializationStatus); not the real library. Carries nothing: no adapters here.
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {}
