/*
 * Saves decoded bytes once writing storage is allowed. On API 29 and above, or when
 * WRITE_EXTERNAL_STORAGE is already held, a FileSaver runs on a new TaskThread; otherwise the name
 * and bytes are parked on the activity and the permission is requested.
 */
package files;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.web.FileSaver;

import in.obrirel.pocodaapp.MainActivity;

import pending.PendingSave;

import tasks.TaskThread;

/**
 * Kind 1 saves decoded bytes, on the UI thread. Below API 29 the save waits for the storage
 * permission, kept as the activity's pending save.
 */
public final class DecodedFile implements Runnable {
    public final MainActivity activity;
    public final byte[] bytes;
    public final String fileName;
    public final int kind;

    public DecodedFile(MainActivity activity, byte[] bytes, String fileName, int kind) {
        this.activity = activity;
        this.bytes = bytes;
        this.fileName = fileName;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // From API 29 on the permission is not checked at all.
        if (Build.VERSION.SDK_INT >= 29 || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new TaskThread(new FileSaver(activity, fileName, bytes)).start();
            return;
        }
        // A second call before the user answers overwrites this field, so only the latest file
        // waits.
        activity.pendingSave = new PendingSave(fileName, bytes);
        activity.storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
