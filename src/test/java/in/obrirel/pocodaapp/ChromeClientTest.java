/*
 * Drives the activity's chrome client under Robolectric and checks each answer the page gets. File
 * chooser results, camera grants and denials, and location answers all land in one list in order,
 * so each test reads them by index. Permission results are fed back through
 * onRequestPermissionsResult and chooser results through receiveResult, so the activity's result
 * handling runs as on a device. A popup test checks where the popup's navigation goes.
 */
package in.obrirel.pocodaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    private MainActivity activity;
    private WebChromeClient client;
    /**
     * Every answer to the page is appended here in call order: Uri arrays or null from the
     * chooser, granted resource names or "denied", and origin-plus-allow strings.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void launch() {
        // setup runs the whole lifecycle, so the WebView and its chrome client exist before each
        // test.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        client = shadowOf(activity.webView).getWebChromeClient();
    }

    /**
     * Opens a multiple-file chooser over a GET_CONTENT intent for any type and returns the chooser
     * intent started for a result, so the test can answer it.
     */
    private Intent chooseFile() {
        client.onShowFileChooser(activity.webView, answers::add, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        });
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * A single-resource request whose grant records the first granted resource and whose deny
     * records "denied".
     */
    private PermissionRequest cameraRequest(String resource) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://obrirel.in"); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] resources) { answers.add(resources[0]); }
            public void deny() { answers.add("denied"); }
        };
    }

    // FileProvider caches its roots once per process; Robolectric gives every test new folders.
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void fileChooserOffersTheCameraAndAnswersThePage() throws Exception {
        // Called first so getUriForFile in the client resolves against this test's folders.
        forgetFileProviderRoots();
        Intent chooser = chooseFile();
        // The chooser wraps the page's content intent under EXTRA_INTENT.
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = activity.cameraPhotoUri;
        // The photo URI uses the package name plus ".fileprovider" as authority, and the camera
        // intent writes to that same URI.
        assertEquals("in.obrirel.pocodaapp.fileprovider", photo.getAuthority());
        assertEquals(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));

        Uri picked = Uri.parse("content://docs/1");
        // A picked document in the result data reaches the page as a one-element array, and the
        // stored callback is cleared afterwards.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, (Uri[]) answers.get(0));
        assertNull(activity.filePathCallback);

        chooser = chooseFile();
        photo = activity.cameraPhotoUri;
        // An OK result with no data is taken as a camera shot: the page gets the photo URI and the
        // stored URI is cleared.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, (Uri[]) answers.get(1));
        assertNull(activity.cameraPhotoUri);
        // Opening a second chooser while the first is unanswered answers the first with null
        // (answers 2); cancelling the second answers null again (answers 3).
        chooseFile();
        chooser = chooseFile();
        assertNull(answers.get(2));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(3));
    }

    @Test
    public void cameraForThePageIsGrantedWhenHeldElseAskedFor() {
        // A request for audio alone is denied without asking for any permission.
        client.onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals("denied", answers.get(0));

        client.onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // Video without CAMERA held parks the request and asks for CAMERA only.
        assertNotNull(activity.pendingPermission);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Feeding back a denial denies the page's request and empties the pending slot.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", answers.get(1));
        assertNull(activity.pendingPermission);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is held a new request is granted at once, with no prompt.
        client.onPermissionRequest(cameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers.get(2));
    }

    @Test
    public void locationPromptIsAnsweredWhenHeldElseAfterAsking() {
        // The callback records the origin followed by the allow flag, so a granted prompt reads as
        // the origin with "true" appended; the retain flag is not recorded.
        client.onGeolocationPermissionsShowPrompt("https://obrirel.in", (origin, allow, retain) -> answers.add(origin + allow));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertTrue(answers.isEmpty());
        // Nothing is answered until the permission result comes back granted; then the stored
        // callback is called and cleared.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("https://obrirel.intrue", answers.get(0));
        assertNull(activity.geoCallback);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With location held the prompt is answered immediately.
        client.onGeolocationPermissionsShowPrompt("https://a.obrirel.in", (origin, allow, retain) -> answers.add(origin + allow));
        assertEquals("https://a.obrirel.intrue", answers.get(1));
    }

    @Test
    public void popupsLoadAppPagesInTheMainWebViewAndSendOthersOut() {
        // The transport travels in Message.obj, where onCreateWindow casts it; the main-looper
        // handler is the message's target.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(client.onCreateWindow(activity.webView, false, true, message));
        WebView popup = transport.getWebView();

        String pay = "https://obrirel.in/pay";
        // The popup's client loads an obrirel page in the main WebView and returns true, so the
        // popup itself does not load it.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, PageTest.request(pay, true)));
        assertEquals(pay, shadowOf(activity.webView).getLastLoadedUrl());
        // A page on another host is also consumed, and leaves as an ACTION_VIEW intent for that
        // host.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, PageTest.request("https://example.com/", true)));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("example.com", out.getData().getHost());
    }
}
