/*
 * Smoke tests for startup. One launch checks the home page, the JavaScript bridge and each WebView
 * client, and that the splash is attached. Another compares R constants with the resources
 * resolved by name. The last checks ArraySearch's found and not-found results on three-element
 * arrays.
 */
package in.obrirel.pocodaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;

import app.util.ArraySearch;
import app.web.AppWebViewClient;
import app.web.ObrirelDownloadListener;
import app.web.ObrirelWebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchLoadsHomePageWithBridgeClientsAndSplash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        // After setup the home chat page is loaded and the bridge is registered under the name
        // "AndroidBridge".
        assertEquals("https://obrirel.in/chat/", page.getLastLoadedUrl());
        assertTrue(page.getJavascriptInterface("AndroidBridge") instanceof MainActivity.AndroidBridge);
        assertTrue(page.getWebViewClient() instanceof AppWebViewClient);
        assertTrue(page.getWebChromeClient() instanceof ObrirelWebChromeClient);
        assertTrue(page.getDownloadListener() instanceof ObrirelDownloadListener);
        // The splash is still in the view tree right after setup.
        assertNotNull(activity.splashLayout.getParent());
    }

    @Test
    public void idsInRMatchTheCompiledResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = "in.obrirel.pocodaapp";
        assertEquals(R.id.swipeRefresh, res.getIdentifier("swipeRefresh", "id", pkg));
        assertEquals(R.id.progressBar, res.getIdentifier("progressBar", "id", pkg));
        assertEquals(R.id.webView, res.getIdentifier("webView", "id", pkg));
        assertEquals(R.layout.activity_main, res.getIdentifier("activity_main", "layout", pkg));
        assertEquals(R.style.Theme_Obrirel, res.getIdentifier("Theme.Obrirel", "style", pkg));
        assertEquals(R.style.Theme_Obrirel_Splash, res.getIdentifier("Theme.Obrirel.Splash", "style", pkg));
        assertEquals(R.xml.file_paths, res.getIdentifier("file_paths", "xml", pkg));
        assertEquals(R.string.app_name, res.getIdentifier("app_name", "string", pkg));
        assertEquals(R.mipmap.ic_launcher, res.getIdentifier("ic_launcher", "mipmap", pkg));
    }

    @Test
    public void arraySearchFindsIndexOrInsertionPoint() {
        int[] ints = {1, 3, 7};
        // 3 sits at index 1. 5 is absent and belongs at index 2, so the result is the complement
        // ~2, that is -3.
        assertEquals(1, ArraySearch.binarySearchInt(3, 3, ints));
        assertEquals(~2, ArraySearch.binarySearchInt(3, 5, ints));
        long[] longs = {1L, 3L, 7L};
        // 7 is found at index 2; 0 would go before everything, so the result is ~0, that is -1.
        assertEquals(2, ArraySearch.binarySearchLong(longs, 3, 7L));
        assertEquals(~0, ArraySearch.binarySearchLong(longs, 3, 0L));
    }
}
