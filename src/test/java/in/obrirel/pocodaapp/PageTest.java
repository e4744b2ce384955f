/*
 * Drives the page WebViewClient, handleExternalUrl, the splash, swipe refresh, back handling and
 * state restore under Robolectric. Time-based behaviour is tested by idling the main looper
 * relative to splashStartTime. Link routing is checked by reading the intent the activity started,
 * through a helper that clears earlier ones first. Error, refresh and bridge calls are checked
 * through the activity's fields and the shadow WebView's counters.
 */
package in.obrirel.pocodaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.SharedPayload;
import app.web.SpinnerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView page;
    private WebViewClient client;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = shadowOf(activity.webView);
        client = page.getWebViewClient();
    }

    /**
     * A GET request with a user gesture and no redirect, for feeding the client's main-frame and
     * subframe checks.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Runs main-looper tasks due within the given span while advancing the clock.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Clears earlier starts, requires handleExternalUrl to claim the URL, and returns the intent
     * it started, or null if it started none.
     */
    private Intent routed(String url) {
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(MainActivity.handleExternalUrl(activity, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void spinnerTurnsAndSplashFadesNoSoonerThan900msAfterItAppeared() {
        // Only create() runs, so no page has finished and the splash is still up.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ViewGroup splash = activity.splashLayout;
        SpinnerView spinner = (SpinnerView) ((ViewGroup) splash.getChildAt(0)).getChildAt(0);
        // At 550 ms into its animation the spinner's sweep is about 180 degrees, within one
        // degree.
        spinner.rotationAnimator.setCurrentPlayTime(550);
        assertEquals(180f, spinner.sweepAngle, 1f);

        // Finishing the page drops the activity's splash reference at once, but the view itself
        // stays.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://obrirel.in/chat/");
        assertNull(activity.splashLayout);
        // Up to 850 ms after the splash appeared it is still attached and fully opaque; fading may
        // not start before 900 ms.
        idle(activity.splashStartTime + 850 - SystemClock.elapsedRealtime());
        assertNotNull(splash.getParent());
        assertEquals(1f, splash.getAlpha(), 0f);
        // One more second lets the fade finish and the splash be removed.
        idle(1000);
        assertNull(splash.getParent());
    }

    @Test
    public void splashHidesAfter8sWhenNoPageFinishes() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        View splash = activity.splashLayout;
        // With no page finished the splash is still referenced at 7.9 s; by 9.1 s it is gone and
        // detached.
        idle(activity.splashStartTime + 7900 - SystemClock.elapsedRealtime());
        assertNotNull(activity.splashLayout);
        idle(1200);
        assertNull(activity.splashLayout);
        assertNull(splash.getParent());
    }

    @Test
    public void offlineOverlayRetriesAndClearsOnNextPage() {
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        };
        activity.getSwipeRefresh().setRefreshing(true);
        // A subresource failure shows no overlay.
        client.onReceivedError(activity.webView, request("https://obrirel.in/chat/", false), error);
        assertNull(activity.overlayLayout);
        // A main-frame failure sets pageLoadFailed, stops the refresh spinner and shows the
        // offline overlay.
        client.onReceivedError(activity.webView, request("https://obrirel.in/chat/", true), error);
        assertTrue(activity.pageLoadFailed);
        assertFalse(activity.getSwipeRefresh().isRefreshing());
        ViewGroup content = (ViewGroup) activity.overlayLayout.getChildAt(0);
        // The retry button is the overlay content's last child; one click reloads once.
        Button retry = (Button) content.getChildAt(content.getChildCount() - 1);
        retry.performClick();
        assertEquals(1, page.getReloadInvocations());

        // The next page start removes the overlay and clears the failure flag.
        client.onPageStarted(activity.webView, "https://obrirel.in/chat/", null);
        assertNull(activity.overlayLayout);
        assertFalse(activity.pageLoadFailed);
        activity.getSwipeRefresh().setRefreshing(true);
        client.onPageFinished(activity.webView, "https://obrirel.in/chat/");
        assertFalse(activity.getSwipeRefresh().isRefreshing());
        // Finishing a page stops refreshing and injects a script that contains "__obrirelAppCss".
        assertTrue(page.getLastEvaluatedJavascript().contains("__obrirelAppCss"));
        activity.getSwipeRefresh().setRefreshing(true);
        // A main-frame HTTP error, here 500, also stops the refresh spinner.
        client.onReceivedHttpError(activity.webView, request("https://obrirel.in/chat/", true),
                new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        assertFalse(activity.getSwipeRefresh().isRefreshing());
    }

    @Test
    public void mainFrameLinksRouteByHostAndScheme() {
        // A main-frame link to an obrirel subdomain stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.obrirel.in/a", true)));
        // The payment gateway host is not claimed by handleExternalUrl, so the WebView keeps it.
        assertFalse(MainActivity.handleExternalUrl(activity, "https://api.razorpay.com/pay"));
        // Subframe loads on other hosts are never overridden; only main-frame links leave the app.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/frame", false)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Hosts that merely end in the same letters, such as these lookalikes, are treated as
        // outside and opened externally.
        assertEquals("notobrirel.in", routed("https://notobrirel.in/").getData().getHost());
        assertEquals("evilrazorpay.com", routed("http://evilrazorpay.com/").getData().getHost());
        // These schemes are claimed, so the WebView does not load them, yet no activity is
        // started.
        for (String refused : new String[]{"file:///sdcard/x", "content://a/b", "javascript:alert(1)", "data:text/html,x"}) {
            assertNull(refused, routed(refused));
        }
        // A upi link goes out as a browsable view intent with its scheme kept.
        Intent upi = routed("upi://pay?pa=a@b");
        assertEquals("upi", upi.getData().getScheme());
        assertTrue(upi.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void intentUrisLoseTheirComponentAndFallBackToTheStore() {
        // An intent URI naming a package and an explicit component.
        String uri = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;component=com.example.scan/.Main;end";
        Intent parsed = routed(uri);
        // The component is stripped and the browsable category added, so only activities that
        // accept browser links can receive it.
        assertNull(parsed.getComponent());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));

        // From here only resolvable intents start, so the scanner app counts as missing.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scan"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.store";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
        // With the app missing, routing falls back to the store page for the intent's package.
        assertEquals(store.getData(), routed(uri).getData());
        // With no package to fall back to nothing starts and a toast reports it.
        assertNull(routed("intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("No app found to handle this action", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullRefreshesOnlyAtTheTopAndThePageCanTurnItOff() throws Exception {
        SwipeRefreshLayout swipe = activity.getSwipeRefresh();
        // canChildScrollUp follows the WebView's scroll, so pulling refreshes only at the top.
        activity.webView.scrollTo(0, 200);
        assertTrue(swipe.canChildScrollUp());
        activity.webView.scrollTo(0, 0);
        assertFalse(swipe.canChildScrollUp());
        // The refresh listener is private, so reflection calls it; it reloads the page once.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, page.getReloadInvocations());

        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) page.getJavascriptInterface("AndroidBridge");
        // The bridge can turn pull-to-refresh off.
        bridge.setSwipeRefreshEnabled(false);
        assertFalse(swipe.isEnabled());
        // After the WebView moves to another host, the bridge's request to turn it back on leaves
        // it disabled.
        activity.webView.loadUrl("https://example.com/");
        bridge.setSwipeRefreshEnabled(true);
        assertFalse(swipe.isEnabled());
    }

    @Test
    public void backGoesBackInThePageElseFinishes() {
        page.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedStateRestoresHistoryOrLoadsHomeWithTheSavedPhoto() throws Exception {
        // A history entry to check that restore brings the room page back.
        page.pushEntryToHistory("https://obrirel.in/chat/room");
        File photo = MainActivity.createImageFile(activity);
        // Three bytes are written so the restored share can be checked by content.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        ChromeClientTest.forgetFileProviderRoots();
        activity.cameraPhotoUri = FileProvider.getUriForFile(activity, "in.obrirel.pocodaapp.fileprovider", photo);
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // The camera photo URI is saved under this key.
        assertEquals(activity.cameraPhotoUri.toString(), saved.getString("obrirel_camera_photo_uri"));

        // Restoring from the full bundle reopens the room page and turns the saved photo into one
        // pending share behind an opening overlay.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertEquals("https://obrirel.in/chat/room", restored.webView.getUrl());
        ShareTest.awaitMain(() -> restored.pendingShares.size() == 1);
        assertNotNull(restored.openingLayout);

        Bundle photoOnly = new Bundle();
        photoOnly.putString("obrirel_camera_photo_uri", saved.getString("obrirel_camera_photo_uri"));
        // A bundle holding only the photo key loads the home page, yet still queues the photo,
        // whose three bytes come back Base64-encoded.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create(photoOnly).get();
        assertEquals("https://obrirel.in/chat/", shadowOf(fresh.webView).getLastLoadedUrl());
        ShareTest.awaitMain(() -> fresh.pendingShares.size() == 1);
        assertEquals("AQID", ((SharedPayload) fresh.pendingShares.first()).base64);
        assertNotNull(fresh.openingLayout);
    }
}
