/*
 * Robolectric tests of AdMobManager against a MockWebServer that answers the ids request, with ads
 * that show their format and unit id as text. Most tests mark the network online, queue a reply,
 * call init and wait until the two banner overlays are attached. Show calls are then checked
 * through the dialogs, views and counters they leave. HostNatives counts the reward callbacks, and
 * tearDown dismisses dialogs and calls clearReferences so AdMobManager's static state does not
 * carry into the next test.
 */
package com.elvitia.adlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdMobManagerTest.HostNatives.class)
public class AdMobManagerTest {

    private static final String MORE_GAMES_URL = "https://example.com/more-games";
    /**
     * One server for the whole class: RetrofitClient is a singleton that reads the base URL once,
     * so a new server on another port per test would never be reached.
     */
    private static final MockWebServer server = new MockWebServer();

    static {
        try {
            server.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // server.url("/") ends in a slash, as Retrofit needs for a base URL.
        System.setProperty("adlibrary.base_url", server.url("/").toString());
    }

    /** The host app's native part. */
    @Implements(AdMobManager.class)
    public static class HostNatives {
        /**
         * Static because the shadow methods are static; setUp zeroes both before each test.
         */
        static int closed;
        static int completed;

        @Implementation
        protected static void rewardClosed() {
            closed++;
        }

        @Implementation
        protected static void rewardCompleted() {
            completed++;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        HostNatives.closed = 0;
        HostNatives.completed = 0;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Dismisses every shown dialog and then idles, so their dismiss callbacks run now rather
        // than during the next test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
        idle();
        new AdMobManager().clearReferences();
        // Assigned directly because it is a static field that the next test's More Games checks
        // read.
        AdMobManager.dialog = null;
    }

    /**
     * Without this, the active network has no internet capability, the case
     * initWithoutInternetLoadsNothing relies on.
     */
    private void goOnline() {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** The server's reply: a "server-" id for each unit but the banner, which gets bannerId. */
    private static MockResponse ids(String bannerId, String requestUrl) {
        // Example: ids("x", null) gives
        // {"data":{"adUnitList":[{"name":"Banner","ad_unit_id":"x"},{"name":"RectBanner","ad_unit_id":"server-RectBanner"},…]}}
        // with no requestUrl key. Values go in unescaped, so they must not contain quotes or
        // backslashes.
        StringBuilder units = new StringBuilder("{\"name\":\"Banner\",\"ad_unit_id\":\"" + bannerId + "\"}");
        for (String name : new String[]{"RectBanner", "Interstitial", "Rewarded", "RewardedInterstitial", "AppOpen"}) {
            units.append(",{\"name\":\"").append(name).append("\",\"ad_unit_id\":\"server-").append(name).append("\"}");
        }
        // A null requestUrl leaves the key out, so Data.getRequestUrl gives null.
        String url = requestUrl == null ? "" : ",\"requestUrl\":\"" + requestUrl + "\"";
        return new MockResponse().setBody("{\"data\":{\"adUnitList\":[" + units + "]" + url + "}}");
    }

    private void init(MockResponse reply) {
        goOnline();
        // MockWebServer answers in queue order, so the reply is queued before init sends its
        // request; each init here uses up one reply.
        server.enqueue(reply);
        AdMobManager.init(activity, "1.0", "client-1");
        // Two children, the banner and rectangle banner overlays, show that the reply was handled.
        idleUntil(() -> content().getChildCount() == 2);
    }

    private void init() {
        init(ids("server-Banner", MORE_GAMES_URL));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleUntil(BooleanSupplier done) {
        // At most 500 rounds of idle plus a 10 ms sleep, about 5 s. The sleep lets the HTTP reply
        // arrive on another thread. The last idle and the assert then fail with "timed out" if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /** The banner (0) or rectangle banner (1) in its overlay. */
    private TextView adView(int overlay) {
        return (TextView) ((ViewGroup) content().getChildAt(overlay)).getChildAt(0);
    }

    private static Dialog shownDialog() {
        idle();
        // getLatestDialog keeps returning the last dialog even after it is dismissed, so the
        // isShowing check makes a closed or absent ad read as null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog) {
        ViewGroup content = dialog.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    private static void dismiss(Dialog dialog) {
        dialog.dismiss();
        idle();
    }

    @Test
    public void initAsksTheServerAndLoadsEachFormatWithItsId() throws Exception {
        init();

        // takeRequest waits up to 5 s for the ids request. The query keeps Api's parameter order,
        // versionName then clientId.
        assertEquals("/ids?versionName=1.0&clientId=client-1", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertEquals("server-Banner", adView(0).getText().toString());
        assertEquals("server-RectBanner", adView(1).getText().toString());
        AdMobManager.showInterstitialAd();
        assertEquals("Interstitial ad: server-Interstitial", text(shownDialog()));
    }

    @Test
    public void bundledIdIsUsedWithoutAServerId() {
        // The id bundled in resources is expected whenever the reply gives no usable banner id.
        String bundled = activity.getString(R.string.banner_id);
        // A failed request keeps the last response, so the 404 comes first and clears it.
        MockResponse[] replies = {
                new MockResponse().setResponseCode(404),
                new MockResponse().setBody("<html>unreadable</html>"),
                ids("", MORE_GAMES_URL)};
        // Each pass builds a fresh activity so its content view starts empty and the wait for two
        // children refers to this init. The replies are a 404, a body Gson cannot parse, and a
        // reply whose banner id is empty.
        for (MockResponse reply : replies) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            init(reply);
            // Example: with the third reply the banner id is "", and the banner must still show
            // the bundled id, not an empty one.
            assertEquals(bundled, adView(0).getText().toString());
        }
    }

    @Test
    public void initWithoutInternetLoadsNothing() {
        // A new engine would replace the latest instance, so seeing the same one after init means
        // none was created.
        TextToSpeech lastEngine = ShadowTextToSpeech.getLastTextToSpeechInstance();

        AdMobManager.init(activity, "1.0", "client-1");
        // goOnline is not called, so the network has no internet capability.
        idle();

        assertSame(lastEngine, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void bannerShowsHidesAndHasItsHeight() {
        init();
        View banner = adView(0);
        // The adaptive banner height here is 50 dp, converted with the display density. For
        // example, density 1.0 gives 50 px and 2.0 gives 100.
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), AdMobManager.getBannerHeight());

        AdMobManager.hideBannerAd();
        idle();
        assertEquals(View.GONE, banner.getVisibility());
        AdMobManager.showBannerAd();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void rectBannerStartsHiddenThenShowsAndHides() {
        init();
        View rect = adView(1);
        // After init the rectangle banner is attached but hidden until showRectBannerAd.
        assertEquals(View.GONE, rect.getVisibility());

        AdMobManager.showRectBannerAd();
        idle();
        assertEquals(View.VISIBLE, rect.getVisibility());
        AdMobManager.hideRectBannerAd();
        idle();
        assertEquals(View.GONE, rect.getVisibility());
    }

    @Test
    public void interstitialIsRequestedAgainAsSoonAsItShows() {
        init();
        AdMobManager.showInterstitialAd();
        Dialog first = shownDialog();
        // The next one is ready while the first is still on screen.
        AdMobManager.showInterstitialAd();
        // shownDialog idles first, so a second, different dialog shows that a new interstitial was
        // loaded while the first was on screen.
        assertNotSame(first, shownDialog());
    }

    /** Shows the ad, checks its text, dismisses it and checks that the next one shows. */
    private static void showDismissAndShowAgain(Runnable show, String expectedText) {
        // Run with any full-screen format: the second show after dismiss proves that dismissal
        // brings a new ad.
        show.run();
        Dialog ad = shownDialog();
        assertEquals(expectedText, text(ad));
        dismiss(ad);
        show.run();
        assertNotNull(shownDialog());
    }

    @Test
    public void eachFullScreenAdShowsOnceWhenAskedTwiceQuickly() {
        init();
        AdMobManager.showInterstitialAd();
        AdMobManager.showInterstitialAd();
        AdMobManager.showRewardedVideo();
        AdMobManager.showRewardedVideo();
        AdMobManager.showRewardedInterstitial();
        AdMobManager.showRewardedInterstitial();
        AdMobManager.showAppOpenAd();
        AdMobManager.showAppOpenAd();
        idle();
        // No idle runs between the paired calls, and ad loads are answered only through the main
        // looper. No new ad can be ready for the second call of a pair, so four dialogs means one
        // per format.
        assertEquals(4, ShadowDialog.getShownDialogs().size());
        assertEquals(1, HostNatives.completed);
    }

    @Test
    public void rewardedVideoRewardsClosesAndReloads() {
        init();
        showDismissAndShowAgain(AdMobManager::showRewardedVideo, "Rewarded ad: server-Rewarded");
        // Example: two shows give two rewards, so completed is 2; only the first ad was dismissed,
        // so closed is 1.
        assertEquals(2, HostNatives.completed);
        assertEquals(1, HostNatives.closed);
    }

    @Test
    public void rewardedInterstitialShowsAndReloadsOnDismiss() {
        init();
        showDismissAndShowAgain(AdMobManager::showRewardedInterstitial,
                "RewardedInterstitial ad: server-RewardedInterstitial");
    }

    @Test
    public void appOpenAdShowsAndReloadsOnDismiss() {
        init();
        showDismissAndShowAgain(AdMobManager::showAppOpenAd, "App open ad: server-AppOpen");
    }

    @Test
    public void appOpenAdIsNotShownWhileOneShowsNorWhenOld() {
        init();
        AdMobManager.showAppOpenAd();
        Dialog ad = shownDialog();
        AdMobManager.showAppOpenAd();
        // A second call while an app open ad is on screen leaves the same dialog as the newest one
        // showing.
        assertEquals(ad, shownDialog());

        dismiss(ad);
        // Moves the load time back by 7 200 001 ms, just past two hours, so the loaded ad counts
        // as too old to show.
        AdMobManager.loadTime -= 2 * 3600000L + 1;
        AdMobManager.showAppOpenAd();
        assertNull(shownDialog());
    }

    @Test
    public void moreGamesOpensTheServersPageWithBackAndClose() {
        init();
        AdMobManager.showMoreGames();
        Dialog dialog = shownDialog();
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals(MORE_GAMES_URL, shadowOf(webView).getLastLoadedUrl());

        // With canGoBack true, the back key on the dialog is expected to call goBack on the page
        // once instead of closing the dialog.
        shadowOf(webView).setCanGoBack(true);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // The close icon must dismiss the dialog.
        dialog.findViewById(R.id.ivClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void moreGamesOpensOnTheActivityOfTheLatestInit() {
        init();
        AdMobManager.showMoreGames();
        dismiss(shownDialog());

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        init();
        AdMobManager.showMoreGames();
        // The dialog's context wraps the activity, so getBaseContext unwraps it to compare with
        // the second activity.
        assertSame(activity, ((ContextWrapper) shownDialog().getContext()).getBaseContext());
    }

    @Test
    public void moreGamesWithoutARequestUrlDoesNotOpen() {
        // No requestUrl in the reply means showMoreGames has no page to open.
        init(ids("server-Banner", null));
        AdMobManager.showMoreGames();
        assertNull(shownDialog());
    }

    @Test
    public void textToSpeechSpeaksTheText() {
        init();
        AdMobManager.textToSpeech("Level complete");
        // ShadowTextToSpeech records the last text given to speak on the latest engine.
        assertEquals("Level complete", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void initCallbacksAfterClearReferencesDoNothing() throws Exception {
        goOnline();
        // The ads SDK reports initialization after clearReferences.
        AdMobManager.init(activity, "1.0", "client-1");
        // Called before idle, so the SDK's initialization callback, still queued on the main
        // looper, arrives after clearReferences.
        new AdMobManager().clearReferences();
        idle();

        // The ids reply arrives after clearReferences.
        server.enqueue(ids("server-Banner", MORE_GAMES_URL));
        AdMobManager.init(activity, "1.0", "client-1");
        idle();
        // Confirms that the ids request reached the server before the next clearReferences.
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        new AdMobManager().clearReferences();
        // Waits, at most about 5 s, until the reply's callback is queued on the main looper; the
        // idle after it delivers that callback after clearReferences.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        idle();
        // Neither late callback may attach the overlays.
        assertEquals(0, content().getChildCount());
    }

    @Test
    public void showCallsDoNothingBeforeTheAdsLoadOrAfterClearReferences() {
        goOnline();
        server.enqueue(ids("server-Banner", MORE_GAMES_URL));
        AdMobManager.init(activity, "1.0", "client-1");
        // These calls come before any idle, so no ad has loaded yet.
        AdMobManager.showInterstitialAd();
        AdMobManager.showRewardedVideo();
        AdMobManager.showRewardedInterstitial();
        AdMobManager.showAppOpenAd();
        idleUntil(() -> content().getChildCount() == 2);
        assertNull(shownDialog());

        new AdMobManager().clearReferences();
        AdMobManager.showInterstitialAd();
        AdMobManager.showRewardedVideo();
        AdMobManager.showRewardedInterstitial();
        AdMobManager.showAppOpenAd();
        AdMobManager.showMoreGames();
        AdMobManager.showRectBannerAd();
        assertNull(shownDialog());
        // After clearReferences the rectangle banner stays hidden and the banner height reads 0.
        assertEquals(View.GONE, adView(1).getVisibility());
        assertEquals(0, AdMobManager.getBannerHeight());
    }
}
