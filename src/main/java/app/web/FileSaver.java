/*
 * Background task body with two jobs, picked by the constructor used. Kind 0 writes bytes to the
 * public Downloads folder: through MediaStore on API 29 and later, or before that through a file
 * given a free " (n)" name. It then reports success or failure back on the UI thread. Kind 1
 * strips a data-URL prefix, decodes the base64 text and hands the bytes to the UI thread as a
 * DecodedFile. On both paths an Exception becomes a SaveErrorToast, and execute returns
 * Unit.INSTANCE.
 */
package app.web;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import files.DecodedFile;

import functions.TaskBody;

import in.obrirel.pocodaapp.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

import kotlin.Unit;
import kotlin.io.CloseableKt;

import kotlin.text.StringsKt;

public final class FileSaver implements TaskBody {
    public final int kind;
    public final MainActivity activity;
    public final String fileName;
    /**
     * A byte[] for kind 0 and a String for kind 1; execute casts it according to kind.
     */
    public final Serializable content;

    public FileSaver(MainActivity mainActivity, String str, byte[] bArr) {
        this.kind = 0;
        this.activity = mainActivity;
        this.fileName = str;
        this.content = bArr;
    }

    /**
     * For kind 1, fileName holds the data URL and content holds the name passed on to DecodedFile.
     */
    public FileSaver(String str, MainActivity mainActivity, String str2) {
        this.kind = 1;
        this.fileName = str;
        this.activity = mainActivity;
        this.content = str2;
    }

    /**
     * Resolves name under base and throws IllegalStateException unless its canonical path stays
     * under base plus a separator, so a name such as "../x" is rejected.
     */
    private static File fileInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IllegalStateException("Invalid file name");
        }
        return file;
    }

    @Override // functions.TaskBody
    public final Object execute() {
        int kind = this.kind;
        MainActivity mainActivity;
        String str;
        switch (kind) {
            case 0: {
                byte[] bytes = (byte[]) this.content;
                mainActivity = this.activity;
                str = this.fileName;
                try {
                    if (Build.VERSION.SDK_INT >= 29) {
                        ContentValues contentValues = new ContentValues();
                        // is_pending set to 1 keeps the new download entry hidden from other apps
                        // until the write finishes and it is reset below.
                        contentValues.put("_display_name", str);
                        String mimeTypeFor = MainActivity.mimeTypeFor(str);
                        if (mimeTypeFor == null) {
                            // Falls back to generic binary when mimeTypeFor gives no type.
                            mimeTypeFor = "application/octet-stream";
                        }
                        contentValues.put("mime_type", mimeTypeFor);
                        contentValues.put("is_pending", 1);
                        Uri uri = mainActivity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                        if (uri == null) {
                            throw new IllegalStateException("Could not create the file");
                        }
                        OutputStream outputStream = mainActivity.getContentResolver().openOutputStream(uri);
                        if (outputStream == null) {
                            throw new IllegalStateException("Could not write the file");
                        }
                        try {
                            outputStream.write(bytes);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                CloseableKt.closeFinally(outputStream, th);
                                throw th2;
                            }
                        }
                        // Closed only after a successful write; clearing the values and setting
                        // is_pending to 0 then publishes the file.
                        outputStream.close();
                        contentValues.clear();
                        contentValues.put("is_pending", 0);
                        mainActivity.getContentResolver().update(uri, contentValues, null, null);
                    } else {
                        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // Creates the folder if it is absent; if that fails, opening the stream
                        // below throws and the error is reported.
                        downloads.mkdirs();
                        File file = fileInside(downloads, str);
                        // Append " (n)" to the base name until the file name is free.
                        int copyNumber = 1;
                        while (file.exists()) {
                            // Each pass rebuilds the name from the original, so "a.txt" tries "a
                            // (1).txt", then "a (2).txt". The split is at the last dot, so
                            // "a.tar.gz" becomes "a.tar (1).gz".
                            int dotIndex = str.lastIndexOf('.');
                            String baseName;
                            if (dotIndex == -1) {
                                baseName = str;
                            } else {
                                baseName = str.substring(0, dotIndex);
                            }
                            int nextNumber = copyNumber + 1;
                            // A name with no extension gets none, so "a" is followed by "a (1)".
                            file = fileInside(downloads, baseName + " (" + copyNumber + ")"
                                    + (dotIndex == -1 ? "" : str.substring(dotIndex)));
                            copyNumber = nextNumber;
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(bytes);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                CloseableKt.closeFinally(fileOutputStream, th);
                                throw th2;
                            }
                        }
                        fileOutputStream.close();
                    }
                    // Posted to the UI thread because this runs on a background thread; the toast
                    // shows the requested name, not any numbered name used.
                    mainActivity.runOnUiThread(new DownloadNotifier(mainActivity, str, 0));
                } catch (Exception exception) {
                    // Any Exception on either branch, including the IllegalStateExceptions above,
                    // becomes an error toast.
                    mainActivity.runOnUiThread(new SaveErrorToast(mainActivity, exception, 1));
                }
                return Unit.INSTANCE;
            }
            default: {
                str = (String) this.content;
                mainActivity = this.activity;
                String dataUrl = this.fileName;
                try {
                    // Takes the text after the first "base64,", or the whole string when that
                    // marker is absent.
                    String encoded = StringsKt.substringAfter(dataUrl, "base64,", dataUrl);
                    // The check runs on the encoded text before decoding; 70,000,000 base64
                    // characters decode to at most 52,500,000 bytes.
                    if (encoded.length() > 70000000) {
                        throw new IllegalStateException("File is too big");
                    }
                    // Base64.decode throws IllegalArgumentException on malformed input, which the
                    // catch turns into a toast.
                    byte[] decode = Base64.decode(encoded, Base64.DEFAULT);
                    mainActivity.runOnUiThread(new DecodedFile(mainActivity, decode, str, 1));
                } catch (Exception exception) {
                    mainActivity.runOnUiThread(new SaveErrorToast(mainActivity, exception, 0));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
