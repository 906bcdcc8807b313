// Stand-in for the Google Mobile Ads SDK (ServerSideVerificationOptions); not the real library.
package com.google.android.gms.ads.rewarded;

/**
 * Keeps the Builder's user id and custom data, empty strings unless set.
 */
public final class ServerSideVerificationOptions {
    private final String userId, customData;

    private ServerSideVerificationOptions(String userId, String customData) { this.userId = userId; this.customData = customData; }

    public static final class Builder {
        private String userId = "", customData = "";
        public Builder setUserId(String v) { userId = v; return this; }
        public Builder setCustomData(String v) { customData = v; return this; }
        public ServerSideVerificationOptions build() { return new ServerSideVerificationOptions(userId, customData); }
    }
}
