// Stand-in for the Google Mobile Ads SDK: what its app-open, interstitial and rewarded ads share; not the real library.
// An ad loads for any well-formed unit (test or live), shows once (impression, reward for a
// rewarded ad, dismissal) and closes; each step is posted on the main looper.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {
    private volatile FullScreenContentCallback callback;
    private boolean shown;

    public FullScreenContentCallback getFullScreenContentCallback() { return callback; }
    public void setFullScreenContentCallback(FullScreenContentCallback c) { callback = c; }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Answers [cb] on the main looper: [ad] for a well-formed unit id, else an invalid-request error. */
    protected static <T> void load(String unit, T ad, AdLoadCallback<T> cb) {
        post(() -> {
            if (unit != null && unit.matches("ca-app-pub-\\d+/\\d+")) cb.onAdLoaded(ad);
            else cb.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit: " + unit));
        });
    }

    /** Shows the ad once; [reward] (may be null) hears the reward before the dismissal. */
    protected void play(Activity a, OnUserEarnedRewardListener reward) {
        String err = shown ? "The ad has already been shown." : a.isFinishing() ? "The activity is finishing." : null;
        if (err != null) {
            post(() -> { FullScreenContentCallback c = callback; if (c != null) c.onAdFailedToShowFullScreenContent(new AdError(0, err)); });
            return;
        }
        shown = true;
        post(() -> { FullScreenContentCallback c = callback; if (c != null) c.onAdImpression(); });
        if (reward != null) post(() -> reward.onUserEarnedReward(new RewardItem()));
        post(() -> { FullScreenContentCallback c = callback; if (c != null) c.onAdDismissedFullScreenContent(); });
    }
}
