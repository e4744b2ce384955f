/*
 * Reads shared content URIs on the thread that calls invoke and turns each readable file into a
 * SharedPayload of Base64 data, MIME type and file name. Each payload is posted to the UI thread
 * to be appended to the activity's pendingShares. A final runnable then gets the success and skip
 * counters. Only the first ten URIs by position are read. Later URIs, and files that are
 * oversized, empty or unreadable, count as skipped.
 */
package app.web;

import android.net.Uri;
import android.util.Base64;

import in.obrirel.pocodaapp.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import runnables.IndexedRunnable;

/**
 * Reads up to 10 shared files from content URIs, Base64-encodes each one and
 * posts it to the activity on the UI thread, then posts the shared and skipped counts.
 */
public final class SharedUriLoader implements Function0 {

    /**
     * The per-file cap: 25 × 1024 × 1024 = 26,214,400 bytes.
     */
    private static final long MAX_FILE_SIZE_BYTES = 25 * 1024 * 1024;
    private static final int  MAX_FILES            = 10;

    public final List<Uri>    uris;
    public final MainActivity activity;

    public SharedUriLoader(List<Uri> uris, MainActivity activity) {
        this.uris     = uris;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        // IntRef holders let the same two counters be handed by reference to the final runnable.
        Ref.IntRef successCount = new Ref.IntRef();
        Ref.IntRef skipCount    = new Ref.IntRef();

        // Files past the limit or failing to load are counted as skipped
        int index = 0;
        for (Object o : uris) {
            int idx = index + 1;
            // index grows by one per URI, so it goes negative only if the URI count overflows int.
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            Uri uri = (Uri) o;
            try {
                // index counts every URI reached, failed ones included. With 12 URIs, the 11th and
                // 12th are skipped even if earlier files failed.
                if (index >= MAX_FILES) {
                    skipCount.element++;
                } else {
                    InputStream stream = activity.getContentResolver().openInputStream(uri);
                    byte[] bytes;
                    if (stream == null) {
                        throw new IllegalStateException("Could not read shared file");
                    }
                    try {
                        InputStream input = stream;
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[65536];
                        long total = 0;
                        while (true) {
                            int len = input.read(buf);
                            if (len < 0) break;
                            total += len;
                            // total is the running byte count. Reading stops once it passes
                            // 26,214,400, so a file of exactly 25 MiB is accepted and one byte
                            // more is skipped.
                            if (total > MAX_FILE_SIZE_BYTES) {
                                throw new IllegalStateException("too big");
                            }
                            out.write(buf, 0, len);
                        }
                        bytes = out.toByteArray();
                    } catch (Throwable tt) {
                        // Close the stream, keeping any close failure as suppressed
                        CloseableKt.closeFinally(stream, tt);
                        throw tt;
                    }
                    // Closes the stream on the success path. The catch above handles closing on
                    // failure.
                    stream.close();
                    if (bytes == null) {
                        throw new IllegalStateException("Could not read shared file");
                    }
                    if (bytes.length == 0) {
                        throw new IllegalStateException("Shared file is empty");
                    }
                    // The MIME type comes from the content resolver first, then from the display
                    // name via mimeTypeFor. If both give null, it falls back to
                    // application/octet-stream.
                    String mime = activity.getContentResolver().getType(uri);
                    if (mime == null) {
                        mime = MainActivity.mimeTypeFor(activity.queryDisplayName(uri));
                        if (mime == null) {
                            mime = "application/octet-stream";
                        }
                    }
                    String fileName = activity.queryDisplayName(uri);
                    // A blank display name gets a default picked by MIME type, e.g. image/png
                    // becomes shared-image.jpg.
                    if (StringsKt.isBlank(fileName)) {
                        if (mime.equalsIgnoreCase("application/pdf")) {
                            fileName = "shared-document.pdf";
                        } else if (mime.startsWith("image/")) {
                            fileName = "shared-image.jpg";
                        } else if (StringsKt.contains(mime, "wordprocessingml", false)) {
                            fileName = "shared-document.docx";
                        } else {
                            fileName = "shared-document";
                        }
                    }
                    // NO_WRAP makes the output one line with no newlines.
                    String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    successCount.element++;
                    SharedPayload payload = new SharedPayload(base64, mime, fileName);
                    // pendingShares is only changed on the UI thread. successCount is already
                    // incremented before this post.
                    activity.runOnUiThread(() -> activity.pendingShares.addLast(payload));
                }
                index = idx;
            } catch (Exception e) {
                // Any Exception from opening, reading or querying skips just this URI, and the
                // loop goes on.
                skipCount.element++;
                index = idx;
            }
        }

        // Posted after every payload append, so on the UI thread it runs once all of them have
        // been queued, with the final counters.
        activity.runOnUiThread(new IndexedRunnable(successCount, activity, skipCount, 2));
        return Unit.INSTANCE;
    }
}
