// The host app's part, run under Robolectric: it starts an activity, calls the library as a game
// does and prints what a person would see. See the README for the command that runs it.
package com.elvitia.adlibrary.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvitia.adlibrary.AdMobManager;
import com.elvitia.adlibrary.R;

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

/**
 * Robolectric calls these methods in place of AdMobManager's rewardClosed and rewardCompleted.
 * Each reward callback the library makes then shows up as a printed line instead of reaching game
 * code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppExample.GameNatives.class)
public class HostAppExample {

    /** The game's native code. */
    @Implements(AdMobManager.class)
    public static class GameNatives {

        @Implementation
        protected static void rewardClosed() {
            System.out.println("  native rewardClosed()");
        }

        @Implementation
        protected static void rewardCompleted() {
            System.out.println("  native rewardCompleted()");
        }
    }

    /**
     * Runs the tasks queued on the main looper, where Retrofit callbacks and the ads SDK's answers
     * are posted; under Robolectric nothing queued there runs until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws InterruptedException {
        // RetrofitClient reads this property only when its single instance is built, so it must be
        // set before anything asks for that instance.
        System.setProperty("adlibrary.base_url", "http://localhost:8080/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // Gives the active network the internet capability, so the library sees a connected
        // device.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);

        AdMobManager.init(activity, "1.0", "sample-client");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Polls for both overlays, the banner and the rectangle banner, at most 500 times 10 ms
        // apart (about 5 s). Sleeping lets the ids reply arrive from the server, and idle then
        // delivers it on the main looper.
        for (int i = 0; i < 500 && content.getChildCount() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        // One more pass runs any task that the last delivered callback queued.
        idle();

        // Child 0 of content holds the banner overlay and child 1 the rectangle banner overlay,
        // each with its ad as first child. AdView here is a TextView that shows its ad unit id, so
        // getText gives the id in use.
        TextView banner = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        TextView rect = (TextView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        System.out.println("Banner: " + banner.getText() + ", " + AdMobManager.getBannerHeight() + " px high");
        AdMobManager.hideBannerAd();
        idle();
        System.out.println("hideBannerAd: banner visible " + (banner.getVisibility() == View.VISIBLE));
        AdMobManager.showBannerAd();
        idle();
        System.out.println("showBannerAd: banner visible " + (banner.getVisibility() == View.VISIBLE));
        AdMobManager.showRectBannerAd();
        idle();
        System.out.println("showRectBannerAd: " + rect.getText() + ", visible " + (rect.getVisibility() == View.VISIBLE));
        AdMobManager.hideRectBannerAd();
        idle();
        System.out.println("hideRectBannerAd: visible " + (rect.getVisibility() == View.VISIBLE));

        AdMobManager.showInterstitialAd();
        watchAndDismiss("showInterstitialAd");
        AdMobManager.showRewardedVideo();
        watchAndDismiss("showRewardedVideo");
        AdMobManager.showRewardedInterstitial();
        watchAndDismiss("showRewardedInterstitial");
        AdMobManager.showAppOpenAd();
        watchAndDismiss("showAppOpenAd");

        AdMobManager.showMoreGames();
        idle();
        // A null or closed dialog means no More Games page opened.
        if (AdMobManager.dialog != null && AdMobManager.dialog.isShowing()) {
            WebView webView = AdMobManager.dialog.findViewById(R.id.webView);
            System.out.println("showMoreGames: " + shadowOf(webView).getLastLoadedUrl());
            AdMobManager.dialog.findViewById(R.id.ivClose).performClick();
            System.out.println("  closed: " + !AdMobManager.dialog.isShowing());
        } else {
            System.out.println("showMoreGames: no page from the ids server");
        }

        AdMobManager.textToSpeech("Level complete");
        System.out.println("textToSpeech: says \""
                + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() + "\"");

        // clearReferences is an instance method, hence the throwaway object. getLatestDialog still
        // returns an earlier, dismissed dialog, so this prints false unless the call opens a new
        // ad.
        new AdMobManager().clearReferences();
        AdMobManager.showInterstitialAd();
        idle();
        System.out.println("clearReferences, then showInterstitialAd: an ad shows "
                + ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Reads the newest dialog after running the queue; a null or closed one means the call showed
     * nothing. The ad's text, "<format> ad: <ad unit id>", sits in the first child of the content
     * frame. The idle after dismiss runs the dismiss callback before the next call.
     */
    private static void watchAndDismiss(String call) {
        idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        if (ad == null || !ad.isShowing()) {
            System.out.println(call + ": no ad");
            return;
        }
        TextView text = (TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println(call + ": " + text.getText());
        ad.dismiss();
        idle();
    }
}
