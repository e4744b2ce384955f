/*
 * Answers the page's requests for files, camera, location and new windows. A pending callback or
 * request is stored in a MainActivity field and one of its launchers is started, so the answer
 * comes later. When the Android permission is already held, camera and location are answered at
 * once with no launcher. A popup gets a fresh WebView whose client routes its navigation.
 */
package app.web;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import in.obrirel.pocodaapp.MainActivity;

import java.io.IOException;
import java.util.Arrays;

/**
 * File chooser with a camera capture, camera and location permissions for the page, and popup
 * windows. Each launcher's result comes back through MainActivityResultHandler.
 */
public final class ObrirelWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ObrirelWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An unanswered earlier request is cancelled, so the page is never left waiting.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        // The page's callback is kept on the activity so the chooser result can answer it.
        activity.filePathCallback = callback;
        Intent content = params.createIntent();
        if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
            // Only in multiple mode may the picker return several files; otherwise the intent is
            // used as the page's params built it.
            content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        Intent chooser = Intent.createChooser(content, "Choose a file");
        // Cleared first, so if the photo file below cannot be made no URI from an earlier chooser
        // is left behind.
        activity.cameraPhotoUri = null;
        try {
            // The photo file is exposed under this app's FileProvider authority, the package name
            // plus ".fileprovider"; the camera writes to it through the write grant added to its
            // intent.
            activity.cameraPhotoUri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", MainActivity.createImageFile(activity));
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, activity.cameraPhotoUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // EXTRA_INITIAL_INTENTS puts the camera alongside the file pickers in the same
            // chooser.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } catch (IOException e) {
            // Without a photo file the chooser offers files only.
        }
        activity.fileChooserLauncher.launch(chooser);
        // Returning true tells the WebView the callback will be answered.
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only video capture is handled: a request without it, such as audio alone, is denied, and
        // a request naming video with other resources is granted video only.
        if (!Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            request.deny();
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            return;
        }
        // Without CAMERA the request waits on the activity while Android asks the user.
        activity.pendingPermission = request;
        activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Allows location for this origin without retaining the decision.
            callback.invoke(origin, true, false);
            return;
        }
        // Callback and origin are stored together because answering needs both.
        activity.geoCallback = callback;
        activity.pendingOrigin = origin;
        activity.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * The popup's first navigation goes through AppWebViewClient mode 0: an https page on a
     * obrirel host loads in the main WebView, anything else through handleExternalUrl.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The popup is not attached to any layout here; setting it on the transport and sending
        // the message is what hands it to the opener, and true accepts the window.
        WebView popup = new WebView(activity);
        popup.setWebViewClient(new AppWebViewClient(activity, 0));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
