// Stand-in for the Play install referrer library (InstallReferrerClient); not the real library.
// The referrer service answers with the referrer the host gives in the system property "referrer"
// (none by default): the connection comes up OK on the main looper and the details carry it.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InstallReferrerClient {
    private volatile boolean ready;

    private InstallReferrerClient() {}

    public static final class InstallReferrerResponse {
        private InstallReferrerResponse() {}
        public static final int OK = 0;
    }

    public static final class Builder {
        Builder(Context ctx) {}
        public InstallReferrerClient build() { return new InstallReferrerClient(); }
    }

    public static Builder newBuilder(Context ctx) { return new Builder(ctx); }

    public void startConnection(InstallReferrerStateListener l) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ready = true;
            l.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
        });
    }

    public void endConnection() { ready = false; }

    public ReferrerDetails getInstallReferrer() {
        if (!ready) throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        return new ReferrerDetails(System.getProperty("referrer", ""));
    }
}
