// Stand-in for the Google Mobile Ads SDK (RequestConfiguration); not the real library.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public final class RequestConfiguration {
    private final List<String> testDeviceIds;

    private RequestConfiguration(List<String> ids) { testDeviceIds = ids; }

    public static final class Builder {
        private List<String> ids = new ArrayList<>();
        public Builder setTestDeviceIds(List<String> ids) { this.ids = new ArrayList<>(ids); return this; }
        public RequestConfiguration build() { return new RequestConfiguration(ids); }
    }
}
