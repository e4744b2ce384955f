/*
 * MainActivity runs a single WebView app that starts at homeUrl and adds native features around
 * it: a splash overlay, a JavaScript bridge, Razorpay checkout, link routing and files shared into
 * the app. onCreate builds the splash, configures the WebView and registers AndroidBridge. Each
 * bridge call hops to the UI thread and checks the current page before acting. A payment starts in
 * the bridge, which stores its payload in pendingPaymentOptions. The Razorpay listener callbacks
 * then pass the outcome to sendPaymentResult, which reads that payload and runs a script in the
 * page. Shared files go from extractSharedUris to handleSharedUris, which shows a blocking overlay
 * and loads the files on a TaskThread; pushSharedFilesToPage hands them over only when
 * pendingShares is non-empty and sharedFilePending is set.
 */
package in.obrirel.pocodaapp;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.web.ActivityActionRunner;
import app.web.AppWebViewClient;
import app.web.CircleOutlineProvider;
import app.web.DownloadNotifier;
import app.web.FileSaver;
import app.web.MainActivityResultHandler;
import app.web.ObrirelDownloadListener;
import app.web.ObrirelWebChromeClient;
import app.web.SharedFileReceiver;
import app.web.SharedUriLoader;
import app.web.SpinnerView;

import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

import pending.PendingSave;

import tasks.TaskThread;

public final class MainActivity extends AppCompatActivity implements PaymentResultWithDataListener {

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread. It carries
     * the splash fade, the 8000 ms action from onCreate and the opening-overlay timeout, and
     * onDestroy clears all of them at once.
     */
    public final Handler mainHandler;

    /**
     * One shared instance is kept so that hideOpeningOverlay can cancel exactly the runnable that
     * handleSharedUris posted with a 20000 ms delay.
     */
    public final ActivityActionRunner openingTimeoutTask;

    public static final class AndroidBridge {
        private final MainActivity activity;

        public AndroidBridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * The run* methods are static forwarders used by the lambdas below. Each one only calls
         * the matching private do* method.
         */
        public static void runStartRazorpayPayment(AndroidBridge bridge, String payloadJson) {
            doStartRazorpayPayment(bridge, payloadJson);
        }

        public static void runSharedFileHandled(AndroidBridge bridge) {
            doSharedFileHandled(bridge);
        }

        public static void runSaveBase64Pdf(AndroidBridge bridge, String dataUrl, String rawName) {
            doSaveBase64Pdf(bridge, dataUrl, rawName);
        }

        /**
         * The page calls this once it has taken a shared file; the work runs on the UI thread
         * because it removes a view.
         */
        @JavascriptInterface
        public final void sharedFileHandled() {
            activity.runOnUiThread(() -> runSharedFileHandled(this));
        }

        /**
         * The first argument is read as a data URL. The MIME type is the text between "data:" and
         * the first semicolon.
         */
        @JavascriptInterface
        public final void saveBase64Pdf(final String base64Data, final String fileName) {
            activity.runOnUiThread(() -> runSaveBase64Pdf(this, base64Data, fileName));
        }

        /**
         * Only a page on a obrirel host over https may save files. When no MIME type can be read
         * from the data URL header, PDF is assumed.
         */
        private static final void doSaveBase64Pdf(AndroidBridge bridge, String base64Data, String fileName) {
            if (!bridge.activity.isObrirelPage())
                return;
            MainActivity act = bridge.activity;
            String mime = "";
            // substringAfter returns "" when "data:" is absent, which leaves mime blank. For
            // example, "data:image/png;base64,AAAA" gives "image/png;base64,AAAA", the semicolon
            // is found at index 9, and mime becomes "image/png".
            String afterScheme = StringsKt.substringAfter(base64Data, "data:", "");
            int semi = StringsKt.indexOf(afterScheme, ";", 0, false);
            if (semi != -1) {
                mime = afterScheme.substring(0, semi);
            }

            if (StringsKt.isBlank(mime)) {
                mime = "application/pdf";
            }
            // With mime "image/png" and a name of "scan", the saved name becomes "scan.png".
            String uniqueName = MainActivity.sanitizeFileName(fileName, mime);
            FileSaver fileSaver = new FileSaver(base64Data, act, uniqueName);
            // The decode and write run through a new TaskThread instead of inline on the UI thread
            // this method was posted to.
            new TaskThread(fileSaver).start();
        }

        /**
         * This lets the page turn pull-to-refresh off and on, for example while it scrolls its own
         * content. The request is ignored off a obrirel page.
         */
        @JavascriptInterface
        public final void setSwipeRefreshEnabled(final boolean enabled) {
            // The URL check sits inside the UI-thread lambda because WebView.getUrl must be called
            // on the UI thread.
            activity.runOnUiThread(() -> {
                if (!activity.isObrirelPage())
                    return;
                activity.getSwipeRefresh().setEnabled(enabled);
            });
        }

        /**
         * hideOpeningOverlay also cancels the 20-second timeout, so the overlay goes away as soon
         * as the page confirms it has the file.
         */
        private static final void doSharedFileHandled(AndroidBridge bridge) {
            if (!bridge.activity.isObrirelPage())
                return;
            bridge.activity.hideOpeningOverlay();
        }

        @JavascriptInterface
        public final void startRazorpayPayment(final String payloadJson) {
            activity.runOnUiThread(() -> runStartRazorpayPayment(this, payloadJson));
        }

        private static final void doStartRazorpayPayment(AndroidBridge bridge, String payloadJson) {
            MainActivity act = bridge.activity;
            try {
                WebView page = act.webView;
                String url = page.getUrl();
                // A null URL or null host becomes "", which isObrirelHost rejects, so the call
                // ends in the SecurityException branch below.
                String host = url != null ? Uri.parse(url).getHost() : null;
                if (host == null)
                    host = "";
                if (!isObrirelHost(host)) {
                    throw new SecurityException("Native payment is allowed only from OBRIREL");
                }
                JSONObject jSONObject = new JSONObject(payloadJson);
                // optString returns "" for a missing key, so an absent key, orderId or amount
                // trims to blank and is rejected by the checks that follow.
                String keyRaw = jSONObject.optString("key");
                String key = StringsKt.trim(keyRaw).toString();
                String orderIdRaw = jSONObject.optString("orderId");
                String orderId = StringsKt.trim(orderIdRaw).toString();
                String amountRaw = jSONObject.optString("amount");
                String amount = StringsKt.trim(amountRaw).toString();
                if (StringsKt.isBlank(key)) {
                    throw new IllegalArgumentException("Razorpay Key ID is missing");
                }
                if (StringsKt.isBlank(orderId)) {
                    throw new IllegalArgumentException("Razorpay order ID is missing");
                }
                if (StringsKt.isBlank(amount)) {
                    throw new IllegalArgumentException("Payment amount is missing");
                }
                // The amount arrives in rupees and goes to Checkout in paise. "149.50" becomes
                // 14950. "149.505" becomes 14950.5, which makes longValueExact throw
                // ArithmeticException, and text that is not a number throws NumberFormatException.
                // Both are caught below and reported to the page.
                long amountPaise = new BigDecimal(amount).movePointRight(2).longValueExact();
                // Zero and negative amounts are refused; "0.00" gives 0 paise and fails here.
                if (amountPaise <= 0)
                    throw new IllegalArgumentException("Invalid payment amount");
                // Stored before Checkout opens so that onPaymentSuccess, onPaymentError and the
                // catch block can read its context and info through sendPaymentResult.
                act.pendingPaymentOptions = jSONObject;
                Checkout checkout = new Checkout();
                checkout.setKeyID(key);
                // Fullscreen is disabled on Checkout, and the options below fix currency to INR,
                // stop a backdrop tap from closing the modal and allow up to 3 retries.
                checkout.setFullScreenDisable(true);
                JSONObject checkoutOptions = new JSONObject();
                checkoutOptions.put("key", key);
                checkoutOptions.put("amount", amountPaise);
                checkoutOptions.put("currency", "INR");
                checkoutOptions.put("order_id", orderId);
                checkoutOptions.put("name", jSONObject.optString("name", "OBRIREL Print"));
                checkoutOptions.put("description", jSONObject.optString("description", "OBRIREL Print"));
                JSONObject theme = new JSONObject();
                theme.put("color", "#f97316");
                checkoutOptions.put("theme", theme);
                JSONObject modal = new JSONObject();
                modal.put("backdropclose", false);
                checkoutOptions.put("modal", modal);
                JSONObject retry = new JSONObject();
                retry.put("enabled", true);
                retry.put("max_count", 3);
                checkoutOptions.put("retry", retry);
                String mobileRaw = jSONObject.optString("mobile");
                String mobile = StringsKt.trim(mobileRaw).toString();
                String emailRaw = jSONObject.optString("email");
                String email = StringsKt.trim(emailRaw).toString();
                // A prefill object is added only when a mobile number, an email or both are
                // non-blank. Blank fields are left out, not sent empty.
                if (!StringsKt.isBlank(mobile) || !StringsKt.isBlank(email)) {
                    JSONObject prefill = new JSONObject();
                    if (!StringsKt.isBlank(mobile)) {
                        // A number without a leading plus is given the +91 prefix; one that
                        // already starts with "+" is sent unchanged.
                        if (!mobile.startsWith("+")) {
                            mobile = "+91" + mobile;
                        }
                        prefill.put("contact", mobile);
                    }
                    if (!StringsKt.isBlank(email)) {
                        prefill.put("email", email);
                    }
                    checkoutOptions.put("prefill", prefill);
                }
                checkout.open(act, checkoutOptions);
            } catch (Exception e) {
                Exception error = e;
                // The toast shows the exception message even when it is null, while the page
                // receives a fallback text in that case.
                Toast.makeText(act, "Could not open payment: " + error.getMessage(), Toast.LENGTH_LONG).show();
                String message = error.getMessage();
                // A call refused for its host is answered with the default context, and a checkout
                // that is still pending keeps its options for its own result.
                JSONObject stillPending = error instanceof SecurityException ? act.pendingPaymentOptions : null;
                if (stillPending != null)
                    act.pendingPaymentOptions = null;
                // Mask 14 sets bits 2, 4 and 8, which drops the order id, payment id and signature
                // and keeps only the error text.
                sendPaymentResult(act, false, null, null, null, message == null ? "Could not open payment" : message, 14);
                // This is cleared, or put back for a refused host, only after sendPaymentResult
                // has run, because that call reads the context and info fields from these options.
                // Clearing it first would report the default context "main" and drop info.
                act.pendingPaymentOptions = stillPending;
            }
        }
    }

    /**
     * Assigned in onCreate from the layout. isObrirelPage and sendPaymentResult check it for null
     * because they can run before that.
     */
    public WebView webView;

    /**
     * Every launcher is registered in the constructor, since registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    public final ActivityResultLauncher fileChooserLauncher;

    public final ActivityResultLauncher pickDocumentLauncher;
    public final ActivityResultLauncher cameraPermissionLauncher;
    public final ActivityResultLauncher storagePermissionLauncher;
    public final ActivityResultLauncher locationPermissionLauncher;
    public SwipeRefreshLayout swipeRefresh;

    public ValueCallback filePathCallback;

    /**
     * Written to the saved state in onSaveInstanceState and, after process recreation, fed back
     * into handleSharedUris by onCreate.
     */
    public Uri cameraPhotoUri;
    public PermissionRequest pendingPermission;
    public GeolocationPermissions.Callback geoCallback;
    public String pendingOrigin;
    public boolean pageLoadFailed;
    public FrameLayout overlayLayout;

    public PendingSave pendingSave;

    /**
     * Holds the payload of the latest startRazorpayPayment call. sendPaymentResult reads "context"
     * and "info" from it, and both payment callbacks clear it after reporting.
     */
    public JSONObject pendingPaymentOptions;

    /**
     * Set by onNewIntent when a share arrives while a page with a host accepted by isObrirelHost
     * is showing. pushSharedFilesToPage does nothing while this is false.
     */
    public boolean sharedFilePending;
    public int shareStep;
    public FrameLayout splashLayout;
    /**
     * Taken from elapsedRealtime, so hideSplash measures the time the splash has been shown
     * without being affected by wall-clock changes.
     */
    public long splashStartTime;
    /**
     * Non-null only while the opening overlay is attached; handleSharedUris checks it so that a
     * second share does not stack another overlay.
     */
    public FrameLayout openingLayout;

    public final String homeUrl;
    public final ArrayDeque pendingShares;
    public final int splashImageRes;

    public MainActivity() {
        homeUrl = "https://obrirel.in/chat/";
        pendingShares = new ArrayDeque();
        splashImageRes = R.mipmap.ic_launcher;
        mainHandler = new Handler(Looper.getMainLooper());
        openingTimeoutTask = new ActivityActionRunner(this, 3);
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new MainActivityResultHandler(this, 0));
        pickDocumentLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {});
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityResultHandler(this, 1));
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityResultHandler(this, 2));
        locationPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MainActivityResultHandler(this, 3));
    }

    /**
     * The name is "IMG_" plus a yyyyMMdd_HHmmss stamp and an underscore, and createTempFile adds a
     * unique part before ".jpg" so two photos in the same second do not collide. The external
     * cache is used when available and the internal cache otherwise. mkdirs is harmless if the
     * images folder already exists.
     */
    public static final File createImageFile(MainActivity activity) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File externalCacheDir = activity.getExternalCacheDir();
        File cacheDir = externalCacheDir == null ? activity.getCacheDir() : externalCacheDir;
        File imagesDir = new File(cacheDir, "images");
        imagesDir.mkdirs();
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", imagesDir);
    }

    // Returns true when the WebView must not load the URL itself.
    public static final boolean handleExternalUrl(MainActivity mainActivity, String url) {
        // Only the first matching prefix runs its body, which always returns. URLs with any other
        // scheme skip the loop and reach the scheme checks below.
        for (String prefix : new String[]{"http://", "https://"}) {
            if (!url.startsWith(prefix)) continue;

            String host = null;
            try {
                // If parsing fails, host stays null, which isObrirelHost rejects.
                host = Uri.parse(url).getHost();
            } catch (Exception e) {
            }
            // Obrirel hosts and razorpay.com with its subdomains stay inside the WebView. Every
            // other http or https host, including one that failed to parse, is handed to an
            // external browser, and true stops the WebView from loading it.
            if (!isObrirelHost(host)) {
                boolean isRazorpay = false;
                if (host != null) {
                    Locale US = Locale.US;
                    String lowerCase = host.toLowerCase(US);
                    // "pay.razorpay.com" matches through the dot suffix and stays in the WebView.
                    // "notrazorpay.com" matches neither test and goes to the browser.
                    if (lowerCase.equals("razorpay.com") || lowerCase.endsWith(".razorpay.com")) isRazorpay = true;
                }
                if (!isRazorpay) {
                    try {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)).addCategory("android.intent.category.BROWSABLE"));
                    } catch (Exception e) {
                        Toast.makeText(mainActivity, "No browser found to open this link", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            }
            return false;
        }
        Locale US = Locale.US;
        String lowerCase = url.toLowerCase(US);
        // These schemes are compared after lower-casing, so "JavaScript:" is caught too. Returning
        // true without starting an intent means the URL is simply not loaded.
        if (lowerCase.startsWith("file:") || lowerCase.startsWith("content:") || lowerCase.startsWith("javascript:") || lowerCase.startsWith("data:"))
            return true;

        try {
            Intent intent = url.startsWith("intent://")
                    ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent("android.intent.action.VIEW", Uri.parse(url));
            if (url.startsWith("intent://")) {
                // Clearing the component and selector leaves the intent to normal implicit
                // resolution with the BROWSABLE category, instead of a component named inside the
                // URL.
                intent.setComponent(null);
                intent.setSelector(null);
            }
            intent.addCategory("android.intent.category.BROWSABLE");
            mainActivity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // The URL is parsed again to read a package name from it; when one is present, the
                // store page for that package is opened instead.
                String packageName = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getPackage();
                if (packageName != null) {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName)));
                } else {
                    Toast.makeText(mainActivity, "No app found to handle this action", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e1) {
                // Reached when the re-parse fails or no store app can open the market link.
                Toast.makeText(mainActivity, "No UPI app installed", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
        // Every URL that is neither http nor https ends here, so the WebView never loads any of
        // them itself.
        return true;
    }

    // Builds a safe file name and appends the extension matching the MIME type.
    public static String sanitizeFileName(String rawName, String mimeType) {
        // Stays "" unless the MIME type matches one of the four known kinds. In that case no
        // extension is added and the name is returned as cleaned.
        String extension = "";
        if (rawName == null) {
            rawName = "";
        }
        // Only the part after the last slash or backslash is kept. "../docs/My Report?.pdf"
        // becomes "My Report?.pdf", and the pattern below turns "?" into "_", giving "My
        // Report_.pdf".
        String afterSlash = StringsKt.substringAfterLast(rawName, '/', rawName);
        String baseName = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
        Pattern pattern = Pattern.compile("[^A-Za-z0-9._() -]");
        String cleaned = pattern.matcher(baseName).replaceAll("_");
        String trimmed = StringsKt.trim(cleaned).toString();
        // Strip leading dots
        int start = 0;
        // Stripping leading dots turns ".hidden" into "hidden", so no hidden or relative-looking
        // name is produced.
        while (start < trimmed.length() && trimmed.charAt(start) == '.') {
            start++;
        }
        String name = trimmed.substring(start);
        // The cap of 80 applies before the extension is added, so a result can reach 85 characters
        // with ".webp".
        if (name.length() > 80) {
            name = name.substring(0, 80);
        }
        if (mimeType != null) {
            // The tests run in order and match substrings without regard to case.
            // "application/pdf" gives ".pdf" and "image/jpeg" gives ".jpg".
            if (StringsKt.contains(mimeType, "pdf", false)) {
                extension = ".pdf";
            } else if (StringsKt.contains(mimeType, "png", false)) {
                extension = ".png";
            } else if (StringsKt.contains(mimeType, "jpeg", false) || StringsKt.contains(mimeType, "jpg", false)) {
                extension = ".jpg";
            } else if (StringsKt.contains(mimeType, "webp", false)) {
                extension = ".webp";
            }
        }
        // A null or blank name, or one made only of dots, becomes "OBRIREL-" followed by a
        // yyyyMMdd-HHmmss stamp.
        if (StringsKt.isBlank(name)) {
            name = "OBRIREL-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        }
        if (extension.length() > 0) {
            String lowerName = name.toLowerCase(Locale.US);
            // The check ignores case, so "Scan.PDF" keeps its name instead of becoming
            // "Scan.PDF.pdf".
            if (!lowerName.endsWith(extension)) {
                name = name.concat(extension);
            }
        }
        return name;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        String host;
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this share instead of the launch intent.
        setIntent(intent);
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND")
                && !Intrinsics.areEqual(intent.getAction(), "android.intent.action.SEND_MULTIPLE")) {
            return;
        }
        List sharedUris = extractSharedUris(intent);
        if (sharedUris.isEmpty()) {
            return;
        }
        // The overlay appears and loading starts before the current page is checked, so both
        // branches below have the files on their way.
        handleSharedUris(sharedUris);
        WebView page = webView;
        String lowerCase = null;

        if (page.getUrl() != null
                && (host = Uri.parse(page.getUrl()).getHost()) != null) {
            Locale US = Locale.US;
            lowerCase = host.toLowerCase(US);
        }
        // Unlike isObrirelPage, this check looks only at the lower-cased host and does not require
        // https.
        boolean isOnObrirel = lowerCase != null && isObrirelHost(lowerCase);
        // On a obrirel page the files wait for pushSharedFilesToPage. Any other page is replaced by
        // the home URL.
        if (isOnObrirel) {
            sharedFilePending = true;
            return;
        }
        WebView page2 = webView;
        page2.loadUrl(homeUrl);
    }

    public final SwipeRefreshLayout getSwipeRefresh() {
        return swipeRefresh;
    }

    public final boolean isObrirelPage() {
        WebView page = webView;
        if (page == null) {
            return false;
        }

        boolean isObrirel = false;
        String url = page.getUrl();
        if (url != null && url.startsWith("https://")) {
            try {
                isObrirel = isObrirelHost(Uri.parse(url).getHost());
            } catch (Exception e) {
                isObrirel = false;
            }
        }

        if (!isObrirel)
            return false;
        return true;
    }

    public final String queryDisplayName(Uri uri) {
        String name = "";
        Cursor cursor;
        try {
            cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
        } catch (Exception e) {
            cursor = null;
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex("_display_name");
                    if (columnIndex >= 0) {
                        String value = cursor.getString(columnIndex);
                        if (value != null) {
                            name = value;
                        }
                    }
                }
            } catch (Exception e) {
                name = "";
            } finally {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        if (StringsKt.isBlank(name)) {
            String lastPathSegment = uri.getLastPathSegment();
            name = lastPathSegment != null ? lastPathSegment : "";
        }
        // Any part up to the last slash is cut off, so a display name that contains a path yields
        // only its final part.
        return StringsKt.substringAfterLast(name, '/', name);
    }

    public final void hideOpeningOverlay() {
        // The timeout is removed first so that it cannot fire again after the overlay is gone. The
        // method is safe to call again, because a null openingLayout just skips the view removal.
        mainHandler.removeCallbacks(openingTimeoutTask);
        FrameLayout view = openingLayout;
        if (view != null) {
            ViewParent viewParent = view.getParent();
            ViewGroup viewGroup = null;

            if (viewParent instanceof ViewGroup)
                viewGroup = (ViewGroup) viewParent;
            if (viewGroup != null)
                viewGroup.removeView(view);
        }
        openingLayout = null;
    }

    /**
     * Keeps the splash visible for at least 900 ms and then fades it out over 300 ms. Called at
     * 400 ms, it waits 500 ms before fading; called at 1200 ms, the delay is clamped to 0.
     */
    public final void hideSplash() {
        FrameLayout frameLayout = splashLayout;
        if (frameLayout == null)
            return;

        // Cleared before the fade is posted, so a second call returns at once and does not
        // schedule a second fade.
        splashLayout = null;
        long duration = 900;
        long elapsedRealtime = SystemClock.elapsedRealtime() - splashStartTime;
        long delay = Math.max(0L, duration - elapsedRealtime);
        Runnable fadeOut = () -> frameLayout.animate().alpha(0f).setDuration(300).withEndAction(() -> {
            ViewParent parent = frameLayout.getParent();
            // The view is detached only when the fade ends, so it stays on screen during the
            // animation.
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(frameLayout);
        }).start();
        mainHandler.postDelayed(fadeOut, delay);
    }

    @Override
    public void onPaymentSuccess(String paymentId, PaymentData paymentData) {
        // The order id the page sent is preferred; paymentData's order id is used only when no
        // options are stored or their orderId is blank.
        JSONObject options = pendingPaymentOptions;
        String orderId;
        if (options != null) {
            orderId = options.optString("orderId");
            if (orderId != null) {
                if (StringsKt.isBlank(orderId)) {
                    orderId = null;
                }
                if (orderId != null) {
                    // Mask 16 drops the error field, so a success carries only the order id,
                    // payment id and signature.
                    sendPaymentResult(this, true, orderId, paymentId,
                            paymentData != null ? paymentData.getSignature() : null, null, 16);
                    // Cleared after sendPaymentResult has run, because that call reads context and
                    // info from these options.
                    pendingPaymentOptions = null;
                    return;
                }
            }
        }
        orderId = (paymentData != null) ? paymentData.getOrderId() : null;
        sendPaymentResult(this, true, orderId, paymentId,
                paymentData != null ? paymentData.getSignature() : null, null, 16);
        pendingPaymentOptions = null;
    }

    @Override
    public void onPaymentError(int code, String description, PaymentData paymentData) {
        // With a null description and code 2, the page receives the error text "Payment failed
        // (code 2)".
        sendPaymentResult(this, false, null, null, null,
                description == null ? "Payment failed (code " + code + ")" : description, 14);
        pendingPaymentOptions = null;
    }

    // Bits 2, 4, 8 and 16 of mask drop the order id, payment id, signature and error.
    public static void sendPaymentResult(MainActivity activity, boolean success, String orderId, String paymentId, String signature, String error, int mask) {
        try {
            // The mask bits are applied first, so a dropped field is left out of the JSON even if
            // the caller passed a value for it.
            if ((mask & 2) != 0) orderId = null;
            if ((mask & 4) != 0) paymentId = null;
            if ((mask & 8) != 0) signature = null;
            if ((mask & 16) != 0) error = null;
            if (activity.webView == null) {
                return;
            }
            JSONObject result = new JSONObject();
            result.put("success", success);
            JSONObject options = activity.pendingPaymentOptions;
            String context = "main";
            if (options != null) {
                // The context defaults to "main" when no payment is pending or the payload had no
                // context.
                String optContext = options.optString("context", "main");
                if (optContext != null) {
                    context = optContext;
                }
            }
            result.put("context", context);
            if (orderId != null) {
                result.put("order_id", orderId);
            }
            if (paymentId != null) {
                result.put("payment_id", paymentId);
            }
            if (signature != null) {
                result.put("signature", signature);
            }
            if (error != null) {
                result.put("error", error);
            }
            // Info is copied as whatever JSON value the page sent with the payment, and left out
            // when absent.
            Object info = options != null ? options.opt("info") : null;
            if (info != null) {
                result.put("info", info);
            }
            // JSONObject.quote turns the result into a JavaScript string literal, so the page
            // function receives a JSON string it must parse. The && guard makes the script do
            // nothing if the function is not defined.
            String script = "window.OBRIREL_nativePaymentResult && window.OBRIREL_nativePaymentResult("
                    + JSONObject.quote(result.toString()) + ");";
            activity.runOnUiThread(new DownloadNotifier(activity, script, 1));
        } catch (Throwable t) {
            // sneakyThrow lets a checked JSONException leave unwrapped, and the throw keyword
            // tells the compiler this line never completes normally.
            throw sneakyThrow(t);
        }
    }

    public static boolean isObrirelHost(String host) {
        boolean endsWith = false;
        if (host != null) {
            Locale US = Locale.US;
            // Lower-casing with Locale.US makes "APP.OBRIREL.IN" pass and keeps the result the
            // same under any device locale.
            String lowerCase = host.toLowerCase(US);
            // The match needs the exact domain or a dot before the suffix. "app.obrirel.in" passes
            // while "notpocoda.in" does not. A null host is always false.
            if (lowerCase.equals("obrirel.in") || lowerCase.endsWith(".obrirel.in")) {
                endsWith = true;
            }
        }
        return endsWith;
    }

    /**
     * An empty list is ignored, so no overlay or loader starts.
     */
    public final void handleSharedUris(List list) {
        if (list.isEmpty()) {
            return;
        }
        // The overlay is added last to the content view, so it covers the WebView. Because it is
        // clickable, touches do not reach the WebView below it.
        if (openingLayout == null) {
            ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
            FrameLayout frameLayout = new FrameLayout(this);
            frameLayout.setBackgroundColor(Color.parseColor("#F9FAFB"));
            frameLayout.setClickable(true);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.addView(new ProgressBar(this));
            TextView textView = new TextView(this);
            textView.setText("Opening your document…");
            textView.setTextSize(16.0f);
            textView.setTextColor(Color.parseColor("#374151"));
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(0, 32, 0, 0);
            linearLayout.addView(textView);
            frameLayout.addView(
                    linearLayout,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            decorView.addView(
                    frameLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            openingLayout = frameLayout;
            ActivityActionRunner timeoutTask =
                    openingTimeoutTask;
            // If the page never confirms through sharedFileHandled, openingTimeoutTask runs after
            // 20 seconds.
            mainHandler.postDelayed(timeoutTask, 20000);
        }
        shareStep = 0;
        // The loader gets a copy of the list, so later changes to the caller's list do not affect
        // it. shareStep is reset to 0 just before each new load.
        SharedUriLoader shareFileLoader = new SharedUriLoader(new ArrayList<>(list), this);
        new TaskThread(shareFileLoader).start();
    }

    public final void pushSharedFilesToPage() {
        // Files are pushed only when some are queued and a obrirel page has been marked ready to
        // take them. The page is first asked whether its receiver function exists.
        if (pendingShares.isEmpty() || !sharedFilePending)
            return;

        WebView page = webView;
        // The result of the typeof check is passed to SharedFileReceiver, which receives the
        // answer as a JSON string such as "true".
        SharedFileReceiver cb = new SharedFileReceiver(this);
        page.evaluateJavascript(
                "typeof window.OBRIREL_receiveSharedFile === 'function'", cb);
    }

    /**
     * A null intent gives an empty list that cannot be changed. Otherwise a new ArrayList is
     * returned, and it may be empty.
     */
    public static List extractSharedUris(Intent intent) {
        if (intent == null) {
            return Collections.emptyList();
        }
        ArrayList uris = new ArrayList();

        try {
            String action = intent.getAction();
            if (action != null) {
                ArrayList parcelableArrayListExtra;
                switch (action) {
                    case "android.intent.action.SEND":
                        Uri streamUri;
                        // From API 33 the typed getters are used, because the untyped forms are
                        // deprecated there.
                        if (Build.VERSION.SDK_INT >= 33) {
                            streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
                        } else
                            streamUri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
                        if (streamUri != null) {
                            uris.add(streamUri);
                        }
                        break;
                    case "android.intent.action.SEND_MULTIPLE":
                        if (Build.VERSION.SDK_INT >= 33) {
                            parcelableArrayListExtra = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
                        } else
                            parcelableArrayListExtra = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
                        if (parcelableArrayListExtra != null) {
                            // Null entries in the stream list are skipped, so every returned
                            // element is a non-null Uri.
                            ArrayList nonNull = new ArrayList();
                            for (Object item : parcelableArrayListExtra) {
                                if (item != null) {
                                    nonNull.add(item);
                                }
                            }
                            uris.addAll(nonNull);
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
        // When the extras give nothing, or reading them threw, the URIs are taken from the
        // intent's ClipData instead.
        if (uris.isEmpty()) {
            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                int n = clipData.getItemCount();
                for (int index = 0; index < n; index++) {
                    Uri uri = clipData.getItemAt(index).getUri();
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
        }
        return uris;
    }

    /**
     * The suffix match ignores case, so "SCAN.JPEG" maps to image/jpeg. Any suffix not listed
     * returns null.
     */
    public static String mimeTypeFor(String fileName) {
        Locale US = Locale.US;
        String lowerCase = fileName.toLowerCase(US);
        if (lowerCase.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lowerCase.endsWith(".jpg") || lowerCase.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lowerCase.endsWith(".png")) {
            return "image/png";
        }
        if (lowerCase.endsWith(".webp")) {
            return "image/webp";
        }
        if (lowerCase.endsWith(".gif")) {
            return "image/gif";
        }
        if (lowerCase.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        return null;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // installSplashScreen must run before super.onCreate for the system splash to be handed
        // over correctly.
        SplashScreen.installSplashScreen(this);
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        int parseColor = Color.parseColor("#F9FAFB");
        getWindow().setStatusBarColor(parseColor);
        getWindow().setNavigationBarColor(Color.WHITE);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(true);
        insetsController.setAppearanceLightNavigationBars(true);
        View viewById = findViewById(android.R.id.content);
        viewById.setBackgroundColor(parseColor);
        // The content view is padded by the system bar insets, so the page is never drawn under
        // the status or navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(viewById, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        ViewGroup decorView = (ViewGroup) findViewById(android.R.id.content);
        // Sizes are in dp. At density 2.0 the logo is 168 px and the ring 248 px.
        int logoSize = (int) (84 * getResources().getDisplayMetrics().density);
        int ringSize = (int) (124 * getResources().getDisplayMetrics().density);

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.parseColor("#F9FAFB"));
        frameLayout.setClickable(true);
        FrameLayout frameLayout2 = new FrameLayout(this);
        SpinnerView spinnerView = new SpinnerView(this);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(splashImageRes);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOutlineProvider(new CircleOutlineProvider());
        imageView.setClipToOutline(true);
        frameLayout2.addView(spinnerView, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
        frameLayout2.addView(imageView, new FrameLayout.LayoutParams(logoSize, logoSize, Gravity.CENTER));
        frameLayout.addView(frameLayout2, new FrameLayout.LayoutParams(ringSize, ringSize, Gravity.CENTER));
        frameLayout2.setAlpha(0f);
        // The logo group starts transparent at 88% scale and grows to full size over 450 ms.
        frameLayout2.setScaleX(0.88f);
        frameLayout2.setScaleY(0.88f);
        frameLayout2.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(450).start();
        decorView.addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashLayout = frameLayout;
        // Recorded right after the overlay is attached; hideSplash measures its 900 ms minimum
        // from here.
        splashStartTime = SystemClock.elapsedRealtime();
        ActivityActionRunner action = new ActivityActionRunner(this, 2);
        mainHandler.postDelayed(action, 8000L);
        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File access is off and mixed content is never allowed, so http resources on an https
        // page are blocked.
        settings.setAllowFileAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // " ObrirelApp/1.1" is appended to the default user agent, not used in its place.
        settings.setUserAgentString(settings.getUserAgentString() + " ObrirelApp/1.1");
        settings.setGeolocationEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.parseColor("#F9FAFB"));

        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Remote debugging of web content is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(debuggable);
        webView.addJavascriptInterface(new AndroidBridge(this), "AndroidBridge");
        webView.setWebChromeClient(new ObrirelWebChromeClient(this));
        webView.setWebViewClient(new AppWebViewClient(this, 1));
        webView.setDownloadListener(new ObrirelDownloadListener(this));
        Checkout.preload(getApplicationContext());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back moves through the WebView history first and closes the activity only when
                // there is nothing left to go back to.
                if (webView.canGoBack()) webView.goBack();
                else finish();
            }
        });
        getSwipeRefresh().setOnChildScrollUpCallback(new MainActivityResultHandler(this, 4));
        getSwipeRefresh().setOnRefreshListener(new MainActivityResultHandler(this, 5));
        String startUrl = homeUrl;
        if (bundle != null) {
            // restoreState returns null when it cannot restore the history, in which case the home
            // URL is loaded instead.
            boolean restored = webView.restoreState(bundle) != null;
            String savedPhotoUri = bundle.getString("obrirel_camera_photo_uri");
            // A camera photo taken before the process was recreated is fed back through the
            // shared-file path, whether or not the history was restored.
            if (savedPhotoUri != null)
                handleSharedUris(Collections.singletonList(Uri.parse(savedPhotoUri)));
            if (!restored)
                webView.loadUrl(startUrl);
            return;
        }
        // On a fresh start, files shared through the launch intent begin loading before the home
        // page is requested.
        List sharedUris = extractSharedUris(getIntent());
        if (!sharedUris.isEmpty()) {
            handleSharedUris(sharedUris);
        }
        webView.loadUrl(startUrl);
    }

    @Override
    public final void onDestroy() {
        // Passing null removes every pending runnable and message, so no fade or timeout runs
        // after the activity is destroyed.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        WebView page = webView;
        if (page != null) {
            // The history saved here is what restoreState reads back in onCreate.
            page.saveState(bundle);
        }

        Uri uri = cameraPhotoUri;
        if (uri != null) {
            // Saved under the same key that onCreate reads, so a photo taken before the process
            // was killed is not lost.
            bundle.putString("obrirel_camera_photo_uri", uri.toString());
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T erases to Throwable, so the cast never fails at runtime and the original exception is
        // thrown unchanged.
        throw (T) thrown;
    }
}
