// Stand-in for the Google Mobile Ads SDK (AdRequest); not the real library.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() { return new AdRequest(); }
    }
}
