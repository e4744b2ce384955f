/*
 * Drives MainActivity under Robolectric through its file-saving paths: a bridge call that decodes
 * a base64 data URL, the WebView download listener, and the storage-permission wait on older SDK
 * levels. launch() builds a fresh activity for each test and picks up the object the WebView
 * exposes to scripts as "AndroidBridge", so tests call it as the page would. Results arrive
 * asynchronously, so tests pump the main looper through ShareTest.awaitMain until a toast appears,
 * then check the MediaStore row or the file on disk. The last test pins sanitizeFileName's
 * renaming rules with sample inputs.
 */
package in.obrirel.pocodaapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private static final byte[] PDF = "%PDF-1.4 bill".getBytes();
    /**
     * NO_WRAP keeps line breaks out of the data URL; every save below is compared byte for byte
     * with PDF.
     */
    private static final String PDF_URL = "data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP);

    private MainActivity activity;
    private MainActivity.AndroidBridge bridge;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MainActivity.AndroidBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidBridge");
    }

    // The bytes of the finished (no longer pending) download of that name.
    private byte[] savedDownload(String name) throws Exception {
        // Projection index 0 is the file path ("_data") and index 1 is "is_pending", matched on
        // the display name.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{"_data", "is_pending"}, "_display_name = ?", new String[]{name}, null)) {
            // moveToFirst fails the test when no row has that name; is_pending must be 0, so the
            // entry was published rather than left pending.
            assertTrue(row.moveToFirst());
            assertEquals(0, row.getInt(1));
            return Files.readAllBytes(new File(row.getString(0)).toPath());
        }
    }

    private static String awaitToast() throws InterruptedException {
        // Returns whichever toast is latest once any exists, so it only works for a test's first
        // toast; later toasts are read directly.
        ShareTest.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pageSavesAPdfIntoDownloads() throws Exception {
        // The name loses everything up to its last separator and ':' becomes '_', so
        // "../bills/May:Bill" gives "May_Bill" plus ".pdf" from the type.
        bridge.saveBase64Pdf(PDF_URL, "../bills/May:Bill");
        assertEquals("Saved to Downloads: May_Bill.pdf", awaitToast());
        assertArrayEquals(PDF, savedDownload("May_Bill.pdf"));
    }

    @Test
    public void downloadListenerSavesDataUrlsAndQueuesHttpDownloads() throws Exception {
        // For a data URL the filename in the Content-Disposition header becomes the saved name.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart(PDF_URL, "UA/1", "attachment; filename=\"bill.pdf\"", "application/pdf", PDF.length);
        assertEquals("Saved to Downloads: bill.pdf", awaitToast());
        assertArrayEquals(PDF, savedDownload("bill.pdf"));

        // An https URL is queued with DownloadManager rather than written here; with no
        // disposition, "report.pdf" comes from the URL path, and the listener's user agent is
        // forwarded as a header.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("https://obrirel.in/files/report.pdf", "UA/1", null, "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("https://obrirel.in/files/report.pdf", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/report.pdf"));
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("User-Agent", "UA/1")));
        // Read without waiting: the toast exists as soon as onDownloadStart returns on the
        // queueing path.
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("blob:https://obrirel.in/1", "UA/1", null, "application/pdf", 10);
        // A blob: URL is neither saved nor queued, so the count stays at 1.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void otherHostsSaveNothingAndBadBase64ToastsSaveFailed() throws Exception {
        activity.webView.loadUrl("https://example.com/");
        bridge.saveBase64Pdf(PDF_URL, "bill.pdf");
        // The sleep plus idle gives a background save time to post its toast, so the null check
        // shows the call on a foreign host did nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.webView.loadUrl("https://obrirel.in/chat/");
        // A lone "Q" is not valid base64, so the decode fails and the error text follows the "Save
        // failed: " prefix.
        bridge.saveBase64Pdf("data:application/pdf;base64,Q", "bill.pdf");
        assertTrue(awaitToast().startsWith("Save failed: "));
    }

    private ShadowActivity.PermissionsRequest saveAndAwaitPermissionRequest(String name) throws Exception {
        bridge.saveBase64Pdf(PDF_URL, name);
        // pendingSave holds the decoded bytes while the activity waits for the permission answer.
        ShareTest.awaitMain(() -> activity.pendingSave != null);
        assertArrayEquals(PDF, activity.pendingSave.content);
        // The Activity takes one permission request at a time; the test answers each itself.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // The shadow's record of the last request; its requestCode is echoed back to
        // onRequestPermissionsResult.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void below29TheSaveWaitsForTheStoragePermission() throws Exception {
        // SDK 28 selects the older storage path, which needs WRITE_EXTERNAL_STORAGE before
        // writing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        ShadowActivity.PermissionsRequest asked = saveAndAwaitPermissionRequest("granted");
        assertArrayEquals(storage, asked.requestedPermissions);
        // Granting clears pendingSave and writes straight into the public Downloads directory, so
        // the file is checked by path rather than through MediaStore.
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(activity.pendingSave);
        assertEquals("Saved to Downloads: granted.pdf", awaitToast());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertArrayEquals(PDF, Files.readAllBytes(new File(downloads, "granted.pdf").toPath()));

        asked = saveAndAwaitPermissionRequest("denied");
        // Denial also clears pendingSave, shows its toast at once, and writes no file.
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(activity.pendingSave);
        assertEquals("Allow storage permission to save files", ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(downloads, "denied.pdf").exists());
    }

    @Test
    public void sanitizeFileNameRules() {
        // Both slash kinds cut the path, and ':' and '?' each become '_'.
        assertEquals("c_d_.pdf", MainActivity.sanitizeFileName("a/b\\c:d?.pdf", "application/pdf"));
        // Leading dots are stripped and the extension comes from the type: "..notes" with
        // image/png gives "notes.png".
        assertEquals("notes.png", MainActivity.sanitizeFileName("..notes", "image/png"));
        // A 100-character name is cut to 80 before ".webp" is added.
        assertEquals("x".repeat(80) + ".webp", MainActivity.sanitizeFileName("x".repeat(100), "image/webp"));
        // An extension already matching the type is kept as written, not doubled.
        assertEquals("Bill.PDF", MainActivity.sanitizeFileName("Bill.PDF", "application/pdf"));
        assertEquals("photo.jpg", MainActivity.sanitizeFileName(" photo ", "image/jpeg"));
        // With no type, no extension is added.
        assertEquals("report", MainActivity.sanitizeFileName("report", null));
        // A null name becomes a timestamp name: "OBRIREL-", eight digits, "-", six digits, then
        // the extension.
        assertTrue(MainActivity.sanitizeFileName(null, "application/pdf").matches("OBRIREL-\\d{8}-\\d{6}\\.pdf"));
    }
}
