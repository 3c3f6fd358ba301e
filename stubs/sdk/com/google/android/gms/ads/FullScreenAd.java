// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what AdMobManager calls.
// The part that the four full-screen formats share: an ad shows as a plain full-screen dialog that
// names its format and ad unit id.
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {

    private final String format;
    final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;

    protected FullScreenAd(String format, String adUnitId) {
        this.format = format;
        this.adUnitId = adUnitId;
    }

    /** Answers on the main looper: a failure for an empty ad unit id, else the ad. */
    protected static <T extends FullScreenAd> void load(T ad, AdLoadCallback<T> loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad.adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError());
            } else {
                loadCallback.onAdLoaded(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public void show(Activity activity) {
        show(activity, null);
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        TextView text = new TextView(activity);
        text.setGravity(Gravity.CENTER);
        text.setText(format + " ad: " + adUnitId);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(text);
        // The reward comes as soon as the dialog shows, unlike the SDK, which grants it after
        // viewing.
        dialog.setOnShowListener(d -> {
            fullScreenContentCallback.onAdShowedFullScreenContent();
            if (rewardListener != null) {
                rewardListener.onUserEarnedReward(new RewardItem());
            }
        });
        dialog.setOnDismissListener(d -> fullScreenContentCallback.onAdDismissedFullScreenContent());
        dialog.show();
    }
}
