// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what AdMobManager calls.
package com.google.android.gms.ads.rewardedinterstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

public class RewardedInterstitialAd extends FullScreenAd {

    private RewardedInterstitialAd(String adUnitId) {
        super("RewardedInterstitial", adUnitId);
    }

    /**
     * Context and request are ignored here, unlike the real SDK, which uses both to fetch an ad.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedInterstitialAdLoadCallback loadCallback) {
        load(new RewardedInterstitialAd(adUnitId), loadCallback);
    }
}
