/*
 * Exercises how MainActivity takes files that other apps share with it and hands them to the web
 * page. extractSharedUris pulls Uris from the intent, SharedUriLoader reads them into
 * SharedPayload entries on activity.pendingShares, and each entry is delivered only after the page
 * answers a readiness probe; the page's sharedFileHandled bridge call removes the opening overlay.
 * Tests play the page's part directly on the WebView shadow, firing onPageFinished, answering
 * evaluateJavascript callbacks with "true" or "false", and advancing the main looper's fake clock
 * to run delayed retries. awaitMain here is also used by SaveTest.
 */
package in.obrirel.pocodaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;

import app.web.SharedPayload;
import app.web.SharedUriLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * App page the activity loads home to; the last test shows pages under it are kept when a
     * share arrives.
     */
    private static final String HOME = "https://obrirel.in/chat/";

    /** A provider whose only answer is the type named in the Uri's query. */
    public static class Docs extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return uri.getQueryParameter("type"); }
        /**
         * Every other operation is inert, so the loader learns only the type from getType and the
         * bytes from streams the tests register.
         */
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Uri file(String name, byte[] bytes) throws IOException {
        // The temp name gets a random middle part, so tests match only its ending, as with
        // endsWith("notes.bin").
        File f = File.createTempFile("share", name);
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    // Lets background work post to the main looper, for up to 10 s, until done says so.
    static void awaitMain(BooleanSupplier done) throws InterruptedException {
        // 1000 rounds of 10 ms give the 10 s cap; on timeout it returns quietly and the caller's
        // next assertion reports the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void idle(long millis) {
        // idleFor moves the looper's fake clock forward, running delayed posts such as retry
        // timers with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String answerReady(ShadowWebView page) {
        // Answering the probe with "true" makes the activity evaluate its delivery script, which
        // is then returned.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        return page.getLastEvaluatedJavascript();
    }

    @Test
    public void sharedFilesReachThePageOneByOne() throws Exception {
        byte[] pdf = "%PDF-1.4 one".getBytes();
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2};
        ArrayList<Uri> uris = new ArrayList<>(List.of(file("a.pdf", pdf), file("b.png", png)));
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        // openingLayout is the overlay shown while a launch share is being handled.
        assertNotNull(activity.openingLayout);
        // Loading happens in the background, so both files must be queued before the page is told
        // it finished.
        awaitMain(() -> activity.pendingShares.size() == 2);
        ShadowWebView page = shadowOf(activity.webView);
        page.getWebViewClient().onPageFinished(activity.webView, HOME);
        // onPageFinished starts the probe, a script testing whether OBRIREL_receiveSharedFile is a
        // function.
        assertTrue(page.getLastEvaluatedJavascript().contains("OBRIREL_receiveSharedFile === 'function'"));
        String first = answerReady(page);
        assertTrue(first.contains(Base64.encodeToString(pdf, Base64.NO_WRAP)));
        // The delivery script carries the base64 content, the quoted MIME type and the file's
        // name.
        assertTrue(first.contains(JSONObject.quote("application/pdf")) && first.contains(uris.get(0).getLastPathSegment()));
        // Advancing 400 ms lets the gap between deliveries pass so the next probe is issued.
        idle(400);
        String second = answerReady(page);
        assertTrue(second.contains(Base64.encodeToString(png, Base64.NO_WRAP)) && second.contains(JSONObject.quote("image/png")));

        ((MainActivity.AndroidBridge) page.getJavascriptInterface("AndroidBridge")).sharedFileHandled();
        // After the page acknowledges with sharedFileHandled, the overlay is gone.
        assertNull(activity.openingLayout);
    }

    @Test
    public void loaderReadsTenFilesSkipsEmptyAndOversizedAndFallsBackOnTypeAndName() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.setupContentProvider(Docs.class, "docs");
        Uri typedPdf = Uri.parse("content://docs/?type=application/pdf");
        Uri typedImage = Uri.parse("content://docs/?type=image/png");
        shadowOf(activity.getContentResolver()).registerInputStream(typedPdf, new ByteArrayInputStream(new byte[]{1}));
        shadowOf(activity.getContentResolver()).registerInputStream(typedImage, new ByteArrayInputStream(new byte[]{2}));
        File big = File.createTempFile("share", "big.pdf");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 25 * 1024 * 1024 + 1 = 26214401 bytes, one byte over 25 MiB, to trip the size limit.
            raf.setLength(25L * 1024 * 1024 + 1);
        }
        List<Uri> uris = new ArrayList<>(List.of(file("empty.pdf", new byte[0]), Uri.fromFile(big),
                typedPdf, typedImage, file("notes.bin", new byte[]{3})));
        while (uris.size() < 12) uris.add(file("x.jpg", new byte[]{4}));

        new SharedUriLoader(uris, activity).invoke();
        assertEquals(8, activity.pendingShares.size());
        // The loader reads at most ten: of the first ten, the empty and oversized files fail,
        // leaving eight queued, and the reported 4 is the twelve supplied minus those eight.
        assertEquals("4 file(s) could not be opened", ShadowToast.getTextOfLatestToast());
        // Queue order follows input order with failures removed; the typed content Uris carry no
        // file name, so they get generic names.
        SharedPayload pdf = (SharedPayload) activity.pendingShares.get(0);
        assertEquals("application/pdf", pdf.mime);
        assertEquals("shared-document.pdf", pdf.fileName);
        assertEquals("shared-image.jpg", ((SharedPayload) activity.pendingShares.get(1)).fileName);
        SharedPayload bin = (SharedPayload) activity.pendingShares.get(2);
        // An unknown extension falls back to application/octet-stream while the name is kept.
        assertEquals("application/octet-stream", bin.mime);
        assertTrue(bin.fileName.endsWith("notes.bin"));
        // Index 3 is the first jpg file, typed from its extension.
        assertEquals("image/jpeg", ((SharedPayload) activity.pendingShares.get(3)).mime);

        activity.pendingShares.clear();
        // A missing file ends both paths with the overlay removed and the single-file message.
        activity.handleSharedUris(List.of(Uri.fromFile(new File("/missing.pdf"))));
        new SharedUriLoader(List.of(Uri.fromFile(new File("/missing.pdf"))), activity).invoke();
        assertNull(activity.openingLayout);
        assertEquals("Could not read the shared file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipDataIsReadOnlyWhenTheStreamExtrasGiveNothing() {
        Uri stream = Uri.parse("content://docs/stream");
        Uri clip = Uri.parse("content://docs/clip");
        Intent both = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream);
        both.setClipData(ClipData.newRawUri("", clip));
        // EXTRA_STREAM wins when present; ClipData is read only when the stream extras give
        // nothing.
        assertEquals(List.of(stream), MainActivity.extractSharedUris(both));
        Intent clipOnly = new Intent(Intent.ACTION_SEND);
        clipOnly.setClipData(ClipData.newRawUri("", clip));
        assertEquals(List.of(clip), MainActivity.extractSharedUris(clipOnly));
    }

    @Test
    public void pageThatNeverGetsReadyDropsTheQueueAfter20Retries() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.webView);
        activity.pendingShares.addLast(new SharedPayload("AQ==", "application/pdf", "a.pdf"));
        page.getWebViewClient().onPageFinished(activity.webView, HOME);
        // Twenty "false" answers, each followed by 250 ms so a fresh probe fires; the payload is
        // still queued afterwards.
        for (int i = 0; i < 20; i++) {
            page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
            idle(250);
        }
        assertEquals(1, activity.pendingShares.size());
        ValueCallback<String> last = page.getLastEvaluatedJavascriptCallback();
        // The twenty-first "false" ends the retries, dropping the queue and asking the user to try
        // again.
        last.onReceiveValue("false");
        assertTrue(activity.pendingShares.isEmpty());
        assertEquals("Could not open shared document. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newShareWaitsForAnAppPageElseLoadsHome() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("c.pdf", new byte[]{5}));
        activity.webView.loadUrl(HOME + "room");
        // Already on an app page, a new share only sets sharedFilePending and keeps the current
        // page.
        controller.newIntent(share);
        assertTrue(activity.sharedFilePending);
        assertEquals(HOME + "room", shadowOf(activity.webView).getLastLoadedUrl());
        activity.webView.loadUrl("https://example.com/");
        // From a foreign host, the same share reloads HOME instead.
        controller.newIntent(share);
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
    }
}
