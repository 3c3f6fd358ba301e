// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only what AdMobManager calls.
package com.google.android.gms.ads.initialization;

public class AdapterStatus {

    public String getDescription() {
        return "stand-in adapter, ready";
    }

    public int getLatency() {
        // Always 0 here, unlike the real SDK, which reports the adapter's measured startup
        // latency.
        return 0;
    }
}
