// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what AdMobManager calls.
package com.google.android.gms.ads.rewarded;

/**
 * Empty here, unlike the real RewardItem, which gives the reward amount and type.
 */
public class RewardItem {
}
