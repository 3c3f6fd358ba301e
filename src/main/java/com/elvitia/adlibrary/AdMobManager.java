/*
 * Serves mobile ads for one host activity, keeping all state in static fields. init stores a weak
 * reference to the activity and starts the Google Mobile Ads SDK. When the SDK is ready it fetches
 * per-unit ad ids from a remote endpoint, and loadAds then requests each format switched on by a
 * boolean resource. Loaded full-screen ads wait in fields until a show method hands them over on
 * the main-thread handler, clearing the field first so each ad is shown once, and each format
 * reloads from its content callback. The remote response also supplies a URL for a web dialog, and
 * every show or hide call returns early until init has set the activity and handler.
 */
package com.elvitia.adlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.elvitia.adlibrary.dataclasses.AdUnit;
import com.elvitia.adlibrary.dataclasses.IdResponse;
import com.elvitia.adlibrary.network.RetrofitClient;

import org.jetbrains.annotations.NotNull;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every member but clearReferences is static, so only one activity is served at a time and a later
 * init replaces the activity for all callers.
 */
public class AdMobManager {

    /**
     * These names are matched against the name of each server AdUnit in getAdId, so a unit named
     * exactly "Banner" overrides the bundled banner id.
     */
    private static final String nameInterstitial = "Interstitial";
    private static final String nameRewarded = "Rewarded";
    private static final String nameRewardedInterstitial = "RewardedInterstitial";
    private static final String nameBanner = "Banner";
    private static final String nameRectBanner = "RectBanner";
    private static final String nameAppOpen = "AppOpen";
    /**
     * Held weakly so a finished activity can still be collected; each method checks get() for null
     * before touching it.
     */
    private static WeakReference<Activity> adActivity;
    /**
     * Each full-screen ad field holds a loaded, unshown ad, or null when none is ready; the show
     * methods test it first.
     */
    private static InterstitialAd mInterstitialAd;
    private static RewardedAd mRewardedAd;
    private static RewardedInterstitialAd mRewardedInterstitialAd;
    private static AdView bannerAdView;
    private static AdView rectBannerAdView;
    private static AppOpenAd mAppOpenAd;
    /**
     * Reused across showMoreGames calls once built; init drops it when it belongs to another
     * activity.
     */
    public static Dialog dialog;
    /**
     * Bound to the main looper so view and show work posted from any thread runs on the UI thread;
     * it is null before init and after clearReferences.
     */
    private static Handler mHandler;
    private static TextToSpeech textToSpeech;
    /**
     * Stays null until the id request returns a body, and getAdId then falls back to resource ids.
     */
    private static IdResponse idResponse = null;

    /**
     * The request is asynchronous, and both the success and the failure path call loadAds, so ads
     * load either way, with bundled ids when the fetch fails.
     */
    private static void callIdsApi(String versionName, String clientId) {

        Call<IdResponse> call = RetrofitClient
                .getInstance()
                .getMyApi()
                .getIds(versionName, clientId);

        call.enqueue(new Callback<IdResponse>() {

            @Override
            public void onResponse(@NotNull Call<IdResponse> call, @NotNull Response<IdResponse> response) {
                // For a non-2xx response Retrofit's body() is null, which leaves every unit on its
                // bundled id.
                idResponse = response.body();
                loadAds();
            }

            @Override
            public void onFailure(@NotNull Call<IdResponse> call, @NotNull Throwable t) {
                t.printStackTrace();
                loadAds();
            }
        });
    }

    // Uses the server-provided unit id if present, otherwise the bundled resource id.
    private static String getAdId(String adUnitName, int defaultId) {

        // An empty string marks that no server unit has matched yet.
        String adId = "";

        if (idResponse != null && idResponse.getData() != null && idResponse.getData().getAdUnitList() != null) {
            // The loop has no break, so with duplicate names the last match wins: entries Banner→A
            // then Banner→B give B.
            for (AdUnit adUnit : idResponse.getData().getAdUnitList()) {
                if (adUnit.getName().equals(adUnitName)) {
                    adId = adUnit.getAd_unit_id();
                }
            }

            // A matching entry with an empty id counts as no match, so the resource id is used.
            if (!adId.equals("")) {
                return adId;
            }
        }

        // Callers have already checked that the activity reference is live, since this line
        // dereferences it.
        return adActivity.get().getString(defaultId);
    }

    /**
     * Method to get AdSize object
     *
     * @return The Ad Size.
     */
    private static AdSize getAdSize() {

        // Measures the display in pixels, then converts the width to dp for the adaptive size
        // request.
        Display display = adActivity.get().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // The cast truncates: 1080 px at density 2.625 is 411.43, which gives an ad width of 411
        // dp.
        int adWidth = (int) (widthPixels / density);

        // The SDK chooses the banner height for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(adActivity.get(), adWidth);
    }

    public static int getBannerHeight() {
        // Gives 0 when no banner exists, and also before the banner view has been laid out.
        return bannerAdView != null ? bannerAdView.getHeight() : 0;
    }

    /**
     * Does nothing without a banner, a live activity, the handler or a network connection;
     * otherwise it posts the change so the view is touched only on the UI thread.
     */
    public static void hideBannerAd() {
        if (bannerAdView == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> bannerAdView.setVisibility(View.GONE));
    }

    /**
     * Same guards as hideBannerAd; loadRectBannerAd also calls this right after attaching the
     * view, so the rectangle starts hidden.
     */
    public static void hideRectBannerAd() {
        if (rectBannerAdView == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> rectBannerAdView.setVisibility(View.GONE));
    }

    /**
     * Call from the host activity before any other method. When offline it returns after storing
     * the activity and handler, so the SDK is not started, no ads load and idResponse stays null
     * until init runs again with a connection.
     */
    public static void init(final Activity activity, String versionName, String clientId) {

        adActivity = new WeakReference<>(activity);
        // A more games dialog built on an earlier activity can't show on this one.
        if (dialog != null && dialog.getOwnerActivity() != activity) {
            dialog = null;
        }
        // A fresh handler on each init; tasks already posted through an earlier one still run,
        // because both share the main looper.
        mHandler = new Handler(Looper.getMainLooper());

        if (!isNetworkAvailable()) {
            return;
        }

        // Everything after this runs in the SDK completion callback, so the id fetch and all ad
        // loads wait for SDK initialization.
        MobileAds.initialize(adActivity.get().getApplicationContext(), initializationStatus -> {
            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
            for (String adapterClass : statusMap.keySet()) {
                AdapterStatus status = statusMap.get(adapterClass);
                if (status != null) {
                    // Logs each mediation adapter's description and latency at error level.
                    Log.e("AdMobManager", String.format(
                            "Adapter name: %s, Description: %s, Latency: %d",
                            adapterClass, status.getDescription(), status.getLatency()));
                }
            }

            // The activity may have been collected while the SDK was initializing, in which case
            // no ids are fetched and no ads load.
            if (adActivity == null || adActivity.get() == null) {
                return;
            }

            // Shuts down the engine from a previous init so repeated calls do not keep several
            // engines alive.
            if (textToSpeech != null) {
                textToSpeech.shutdown();
            }
            // The listener runs asynchronously, and US English is set only when the engine does
            // not report ERROR.
            textToSpeech = new TextToSpeech(adActivity.get().getApplicationContext(), status -> {
                if (status != TextToSpeech.ERROR) {
                    textToSpeech.setLanguage(Locale.US);
                }
            });

            // These AppLovin privacy settings are applied before the id request, so every later ad
            // load sees them.
            AppLovinPrivacySettings.setHasUserConsent(true, adActivity.get().getApplicationContext());
            AppLovinPrivacySettings.setIsAgeRestrictedUser(true, adActivity.get().getApplicationContext());

            // The version name and client id are passed through unchanged to the id endpoint.
            callIdsApi(versionName, clientId);
        });
    }

    /**
     * Also gives false when the activity is gone or finishing, which is why every load and show
     * path bails out in that case.
     */
    private static boolean isNetworkAvailable() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) adActivity.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Network network = connectivityManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            // The capabilities are null when there is no active network.
            if (networkCapabilities == null) {
                return false;
            } else {
                return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } else {
            // Below Q, any connected network counts: Lollipop and later iterate Network objects,
            // and older releases use NetworkInfo directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (Network network : connectivityManager.getAllNetworks()) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return true;
                    }
                }
            } else {
                for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
                    if (networkInfo != null && networkInfo.isConnected()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs after the id request settles so getAdId can use server ids. Each format loads only when
     * its boolean resource is true, in the order banner, rectangle, interstitial, rewarded,
     * rewarded interstitial, app open.
     */
    private static void loadAds() {

        if (adActivity == null || adActivity.get() == null) {
            return;
        }

        if (adActivity.get().getResources().getBoolean(R.bool.banner_flag)) {
            loadBannerAd();
        }

        if (adActivity.get().getResources().getBoolean(R.bool.rect_banner_flag)) {
            loadRectBannerAd();
        }

        if (adActivity.get().getResources().getBoolean(R.bool.interstitial_flag)) {
            loadInterstitial();
        }

        if (adActivity.get().getResources().getBoolean(R.bool.rewarded_flag)) {
            loadRewardedAd();
        }

        if (adActivity.get().getResources().getBoolean(R.bool.rewarded_interstitial_flag)) {
            loadRewardedInterstitial();
        }

        if (adActivity.get().getResources().getBoolean(R.bool.app_open_ad_flag)) {
            loadAppOpenAd();
        }
    }

    /**
     * Passes the activity's current orientation to the app open load.
     */
    private static void loadAppOpenAd() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        String adId = getAdId(nameAppOpen, R.string.app_open_ad_id);
        int orientation = adActivity.get().getResources().getConfiguration().orientation;
        AdRequest adRequest = new AdRequest.Builder().build();

        // A failed load is ignored and leaves mAppOpenAd as it was, which is null after a show.
        AppOpenAd.load(
                adActivity.get().getApplicationContext(), adId, adRequest,
                orientation, new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }

                    @Override
                    public void onAdLoaded(@NonNull AppOpenAd appOpenAd) {
                        mAppOpenAd = appOpenAd;

                        // Marks when the ad arrived, for the two-hour age check in showAppOpenAd.
                        loadTime = (new Date()).getTime();

                        mAppOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Dismissal clears the ad and the showing flag, then starts the
                                // next load so a later showAppOpenAd finds a fresh ad.
                                mAppOpenAd = null;
                                isShowingAd = false;
                                loadAppOpenAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // While set, showAppOpenAd skips showing even if another ad has
                                // loaded.
                                isShowingAd = true;
                            }
                        });
                    }
                }
        );
    }

    /**
     * Builds an adaptive banner and layers it over the activity's content at the top, centred
     * horizontally; it stays visible until hideBannerAd runs.
     */
    private static void loadBannerAd() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        String adId = getAdId(nameBanner, R.string.banner_id);

        // The AdView uses the application context, while its wrapper layout below uses the
        // activity.
        bannerAdView = new AdView(adActivity.get().getApplicationContext());
        AdSize adSize = getAdSize();
        bannerAdView.setAdSize(adSize);
        bannerAdView.setAdUnitId(adId);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);

        // Only the failure callback is overridden, and it just defers to the base listener.
        bannerAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
            }
        });

        RelativeLayout mRelativeLayout = new RelativeLayout(adActivity.get());
        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The same params place the banner at the wrapper's top and size the wrapper to full
        // width.
        rp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mRelativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mRelativeLayout.addView(bannerAdView, rp1);
        // addContentView adds the wrapper on top of the existing content instead of replacing it.
        adActivity.get().addContentView(mRelativeLayout, rp1);
    }

    /**
     * A loaded interstitial is kept until showInterstitialAd takes it, and the next load starts as
     * soon as one appears on screen.
     */
    private static void loadInterstitial() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        String adId = getAdId(nameInterstitial, R.string.interstitial_id);
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                adActivity.get().getApplicationContext(), adId, adRequest,
                new InterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Keeps the field null so showInterstitialAd returns early.
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                // The reload starts when the ad appears rather than at dismissal,
                                // so a new ad can load while the current one is on screen.
                                mInterstitialAd = null;
                                loadInterstitial();
                            }
                        });
                    }
                });
    }

    /**
     * Loads a fixed 300×250 dp medium rectangle and attaches it like the banner, but hides it at
     * once, so only showRectBannerAd makes it visible.
     */
    private static void loadRectBannerAd() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        String adId = getAdId(nameRectBanner, R.string.rect_banner_id);

        rectBannerAdView = new AdView(adActivity.get().getApplicationContext());
        rectBannerAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        rectBannerAdView.setAdUnitId(adId);
        AdRequest adRequest = new AdRequest.Builder().build();
        rectBannerAdView.loadAd(adRequest);

        rectBannerAdView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
            }
        });

        RelativeLayout mRelativeLayout = new RelativeLayout(adActivity.get());
        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mRelativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mRelativeLayout.addView(rectBannerAdView, rp1);
        adActivity.get().addContentView(mRelativeLayout, rp1);

        // The hide is posted through the handler, so the view disappears on the next main-loop
        // pass.
        hideRectBannerAd();
    }

    /**
     * When a rewarded ad is dismissed the field is cleared, the host is told through rewardClosed
     * and a new load starts.
     */
    private static void loadRewardedAd() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        String adId = getAdId(nameRewarded, R.string.rewarded_id);
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedAd.load(
                adActivity.get().getApplicationContext(), adId, adRequest,
                new RewardedAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;

                        mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mRewardedAd = null;
                                // Called before the reload, so the host learns of the close even
                                // when the next load fails.
                                rewardClosed();
                                loadRewardedAd();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }
                });
    }

    /**
     * On failure the field is left untouched, holding null after a show or whatever ad it held
     * before.
     */
    private static void loadRewardedInterstitial() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        String adId = getAdId(nameRewardedInterstitial, R.string.rewarded_interstitial_id);
        AdRequest adRequest = new AdRequest.Builder().build();

        RewardedInterstitialAd.load(
                adActivity.get().getApplicationContext(), adId, adRequest,
                new RewardedInterstitialAdLoadCallback() {

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedInterstitialAd rewardedInterstitialAd) {
                        mRewardedInterstitialAd = rewardedInterstitialAd;

                        mRewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                mRewardedInterstitialAd = null;
                                // Clears and reloads on dismissal, as the rewarded path does, but
                                // nothing is reported to the host.
                                loadRewardedInterstitial();
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                            }
                        });
                    }
                });
    }

    /**
     * Implemented in a native library through JNI and called when a rewarded ad closes; a call
     * before that library is loaded throws UnsatisfiedLinkError.
     */
    public static native void rewardClosed();

    /**
     * Also native; called from showRewardedVideo's reward listener when the user earns the reward.
     */
    public static native void rewardCompleted();

    /**
     * Set only by the app open content callbacks.
     */
    private static boolean isShowingAd;
    /**
     * Epoch milliseconds of the last app open load, 0 until the first one.
     */
    public static long loadTime;

    /**
     * The limit is two hours: 3,600,000 ms times 2 is 7,200,000 ms.
     */
    private static boolean wasLoadTimeLessThanTwoHoursAgo() {
        // A load 90 minutes ago gives 5,400,000 ms, which passes; exactly two hours gives
        // 7,200,000, which fails because the test is strict.
        long dateDifference = (new Date()).getTime() - loadTime;
        long numMilliSecondsPerHour = 3600000;

        return (dateDifference < (numMilliSecondsPerHour * 2));
    }

    /**
     * Guards run on the caller's thread, and the post rechecks the ad, the showing flag and its
     * age on the UI thread, because any of them may change before it runs.
     */
    public static void showAppOpenAd() {

        if (mAppOpenAd == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> {
            if (mAppOpenAd != null && !isShowingAd && wasLoadTimeLessThanTwoHoursAgo()) {
                AppOpenAd appOpenAd = mAppOpenAd;
                // Cleared before show so a second queued post finds nothing to show.
                mAppOpenAd = null;
                appOpenAd.show(adActivity.get());
            }
        });
    }

    /**
     * Same guards as hideBannerAd, making the banner visible again.
     */
    public static void showBannerAd() {
        if (bannerAdView == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> bannerAdView.setVisibility(View.VISIBLE));
    }

    /**
     * Shows a loaded interstitial on the UI thread, or does nothing when none is ready or a guard
     * fails.
     */
    public static void showInterstitialAd() {

        if (mInterstitialAd == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        // The ad is taken from the field when the post runs, so a second quick call shows nothing.
        mHandler.post(() -> {
            if (mInterstitialAd != null) {
                InterstitialAd interstitialAd = mInterstitialAd;
                mInterstitialAd = null;
                interstitialAd.show(adActivity.get());
            }
        });
    }

    /**
     * Needs a server response carrying a request URL; without one, or without a network
     * connection, it does nothing.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void showMoreGames() {

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (idResponse == null || mHandler == null) {
            return;
        }

        if (idResponse.getData() == null || idResponse.getData().getRequestUrl() == null) {
            return;
        }

        if (!isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> {
            // The dialog and its WebView are built only the first time, or after init has dropped
            // the dialog, so later calls reshow the same page in whatever state the user left it.
            if (dialog == null) {
                dialog = new Dialog(adActivity.get(), R.style.FullScreenDialogStyle);
                dialog.setOwnerActivity(adActivity.get());
                dialog.setContentView(R.layout.dialog_webview);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                final WebView webView = dialog.findViewById(R.id.webView);

                ImageView ivClose = dialog.findViewById(R.id.ivClose);
                // The close icon dismisses the dialog rather than cancelling it, and the instance
                // is kept for reuse.
                ivClose.setOnClickListener(v -> dialog.dismiss());

                // Back steps through the WebView's history while it has any; returning false then
                // lets the dialog handle Back and close.
                dialog.setOnKeyListener((dialog, keyCode, event) -> {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                    return false;
                });

                webView.getSettings().setJavaScriptEnabled(true);
                webView.setBackgroundColor(adActivity.get().getResources().getColor(android.R.color.transparent));
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                // JavaScript is enabled before the URL loads, so scripts on the page run on first
                // load.
                webView.loadUrl(idResponse.getData().getRequestUrl());
            }

            dialog.show();
        });
    }

    /**
     * Same guards as the banner, making the rectangle visible after loadRectBannerAd hid it.
     */
    public static void showRectBannerAd() {

        if (rectBannerAdView == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> rectBannerAdView.setVisibility(View.VISIBLE));
    }

    /**
     * The reward listener is empty, so earning a reward here calls neither native method.
     */
    public static void showRewardedInterstitial() {

        if (mRewardedInterstitialAd == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> {
            if (mRewardedInterstitialAd != null) {
                RewardedInterstitialAd rewardedInterstitialAd = mRewardedInterstitialAd;
                mRewardedInterstitialAd = null;
                // The ad is taken out of the field before show, as in the other show methods.
                rewardedInterstitialAd.show(adActivity.get(), rewardItem -> {
                });
            }
        });
    }

    /**
     * Shows a loaded rewarded ad; the reward listener forwards the earned reward to the host
     * through rewardCompleted.
     */
    public static void showRewardedVideo() {

        if (mRewardedAd == null) {
            return;
        }

        if (adActivity == null || adActivity.get() == null || adActivity.get().isFinishing()) {
            return;
        }

        if (mHandler == null || !isNetworkAvailable()) {
            return;
        }

        mHandler.post(() -> {
            if (mRewardedAd != null) {
                RewardedAd rewardedAd = mRewardedAd;
                mRewardedAd = null;
                rewardedAd.show(adActivity.get(), rewardItem -> rewardCompleted());
            }
        });
    }

    /**
     * Does nothing until init's SDK callback has created the engine. QUEUE_FLUSH drops any speech
     * in progress, and from Lollipop on the four-argument form is used with a null utterance id.
     */
    public static void textToSpeech(String s) {
        if (textToSpeech != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.speak(s, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                //noinspection deprecation
                textToSpeech.speak(s, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * An instance method that clears static fields, so it acts on the shared state. Pending posts
     * are removed first so no queued show or visibility change runs afterwards, and every show and
     * hide call returns early until init runs again.
     */
    public void clearReferences() {
        try {
            if (mHandler != null) {
                // A null token removes every callback and message queued on this handler.
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }

            // The text-to-speech engine, dialog, idResponse and loadTime are not reset here, and
            // already attached banner layouts stay in the activity's view tree.
            adActivity = null;
            mInterstitialAd = null;
            mRewardedAd = null;
            mRewardedInterstitialAd = null;
            bannerAdView = null;
            rectBannerAdView = null;
            mAppOpenAd = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
