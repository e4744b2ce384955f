/*
 * Activity-result and pull-to-refresh callbacks for the main activity, with the result branch
 * picked by the kind given at construction. Each result branch reads a request the activity stored
 * earlier, answers it, and nulls the stored field so the request cannot be answered twice. Kind 0
 * expects an ActivityResult and every other kind a Boolean, so any other type fails the cast. The
 * refresh methods use only the activity's WebView and ignore the kind.
 */
package app.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import in.obrirel.pocodaapp.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import pending.PendingSave;

import tasks.TaskThread;

/**
 * Result kinds: 0 is the file chooser, 1 the camera permission, 2 the storage permission for a
 * pending save, and any other the geolocation permission. Kind 4 tells pull-to-refresh whether the
 * page can still scroll up, and kind 5 reloads the page on a pull.
 */
public final class MainActivityResultHandler implements ActivityResultCallback, SwipeRefreshLayout.OnChildScrollUpCallback,
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set once; selects the branch in onActivityResult.
     */
    public final int resultKind;
    public final MainActivity activity;

    public MainActivityResultHandler(MainActivity mainActivity, int kind) {
        this.resultKind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int kind = this.resultKind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                ActivityResult activityResult = (ActivityResult) obj;
                Uri[] results;
                // Any code but RESULT_OK passes null, which tells the WebView the pick was
                // cancelled.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = activityResult.getData();
                    // A single picked file arrives as the data string and takes priority over clip
                    // data.
                    if ((intent != null ? intent.getDataString() : null) != null) {
                        results = new Uri[]{Uri.parse(intent.getDataString())};
                    } else if ((intent != null ? intent.getClipData() : null) != null) {
                        ClipData clipData = intent.getClipData();
                        int itemCount = clipData.getItemCount();
                        results = new Uri[itemCount];
                        for (int index = 0; index < itemCount; index++) {
                            Uri itemUri = clipData.getItemAt(index).getUri();
                            // Throws if an item has no URI, rather than passing a null entry to
                            // the WebView.
                            Intrinsics.checkNotNullExpressionValue(itemUri, "getUri(...)");
                            results[index] = itemUri;
                        }
                    } else {
                        // With no data returned, the camera URI the activity stored before launch
                        // is used, or null if none was stored.
                        Uri photoUri = mainActivity.cameraPhotoUri;
                        if (photoUri != null) {
                            results = new Uri[]{photoUri};
                        } else {
                            results = null;
                        }
                    }
                } else {
                    results = null;
                }
                // The callback is answered once and cleared with the camera target, so the next
                // chooser request starts fresh and a later save does not hand the photo back.
                ValueCallback callback = mainActivity.filePathCallback;
                if (callback != null) {
                    callback.onReceiveValue(results);
                }
                mainActivity.filePathCallback = null;
                mainActivity.cameraPhotoUri = null;
                return;
            }
            case 1: {
                boolean granted = ((Boolean) obj).booleanValue();
                PermissionRequest permissionRequest = mainActivity.pendingPermission;
                if (permissionRequest != null) {
                    if (granted) {
                        // Grants only video capture, whatever else the page asked for.
                        permissionRequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        permissionRequest.deny();
                    }
                }
                // Cleared even when nothing was pending, so the next request starts empty.
                mainActivity.pendingPermission = null;
                return;
            }
            case 2: {
                boolean granted = ((Boolean) obj).booleanValue();
                PendingSave pendingSave = mainActivity.pendingSave;
                // Cleared before use, so the save cannot run twice if another result arrives.
                mainActivity.pendingSave = null;
                if (pendingSave != null) {
                    if (granted) {
                        FileSaver runnable = new FileSaver(mainActivity, (String) pendingSave.fileName, (byte[]) pendingSave.content);
                        // The write runs on a new thread as a kind-0 FileSaver, which reports the
                        // outcome with its own toasts.
                        new TaskThread(runnable).start();
                    } else {
                        Toast.makeText(mainActivity, "Allow storage permission to save files", Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            default: {
                boolean granted = ((Boolean) obj).booleanValue();
                GeolocationPermissions.Callback callback = mainActivity.geoCallback;
                if (callback != null) {
                    // Passing false for retain applies the answer to this request only, without
                    // remembering it for the origin.
                    callback.invoke(mainActivity.pendingOrigin, granted, false);
                }
                mainActivity.geoCallback = null;
                mainActivity.pendingOrigin = null;
                return;
            }
        }
    }

    // A pull refreshes only while the WebView is scrolled to the top.
    @Override
    public final boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        return activity.webView.getScrollY() > 0;
    }

    @Override
    public final void onRefresh() {
        // Each pull reloads the WebView's current page.
        activity.webView.reload();
    }
}
