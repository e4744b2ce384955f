package app.web;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.obrirel.pocodaapp.MainActivity;

/**
 * WebViewClient whose behaviour depends on its mode. Mode 1 drives the page
 * lifecycle: it stops pull-to-refresh, hides the splash, shows an offline overlay
 * on main-frame errors and injects blob-URL capture hooks and custom CSS once the
 * page has loaded. Mode 0 keeps internal https hosts in the WebView.
 */
public final class AppWebViewClient extends WebViewClient {

    public final int mode;
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
        String url = request.getUrl().toString();

        // Only https URLs whose host passes isObrirelHost load here. A host that fails to parse
        // counts as external.
        if (mode == 0) {
            boolean internal = false;
            if (url.startsWith("https://")) {
                try {
                    internal = MainActivity.isObrirelHost(Uri.parse(url).getHost());
                } catch (Exception e) {
                }
            }
            // Internal hosts load in this WebView; everything else goes to the activity
            if (internal) {
                // The URL is loaded explicitly and true is returned, which stops the original
                // navigation.
                activity.webView.loadUrl(url);
                return true;
            }
            return MainActivity.handleExternalUrl(activity, url);
        }

        // Main-frame navigations and any non-http(s) scheme go to handleExternalUrl.
        if (request.isForMainFrame() || !url.startsWith("https://") && !url.startsWith("http://")) {
            return MainActivity.handleExternalUrl(activity, url);
        }
        // Sub-frame http(s) loads stay in the WebView
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (mode != 1) return;
        // A new load clears the pageLoadFailed flag and removes the offline overlay, so a retry
        // starts clean. sharedFilePending stays false until onPageFinished.
        activity.sharedFilePending = false;
        activity.pageLoadFailed = false;
        View view2 = activity.overlayLayout;
        if (view2 != null) {
            View views = view2;
            ViewParent parent = (ViewParent) view2.getParent();
            ViewGroup vg2 = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
            if (vg2 != null) vg2.removeView(views);
        }
        activity.overlayLayout = null;
    }

    @Override public void onReceivedHttpError(WebView v, WebResourceRequest req, WebResourceResponse resp) {
        super.onReceivedHttpError(v, req, resp);
        if (mode != 1) return;
        // HTTP error statuses only stop the refresh spinner. The error page stays visible and no
        // overlay is shown.
        if (req != null && req.isForMainFrame()) {
            activity.getSwipeRefresh().setRefreshing(false);
        }
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        super.onReceivedError(v, req, err);
        if (mode != 1) return;
        // A null request is treated as a main-frame failure. pageLoadFailed stays true until the
        // next onPageStarted, so onPageFinished skips hideSplash for this load.
        if (req == null || req.isForMainFrame()) {
            activity.pageLoadFailed = true;
            activity.hideSplash();
            activity.getSwipeRefresh().setRefreshing(false);
            // Full-screen offline overlay with a retry button
            if (activity.overlayLayout == null) {
                MainActivity activity3 = activity;
                ViewGroup root = (ViewGroup) activity3.findViewById(android.R.id.content);

                FrameLayout overlay = new FrameLayout(activity3);
                overlay.setBackgroundColor(Color.parseColor("#F9FAFB"));
                // A clickable overlay takes the touches, so they don't reach the WebView
                // underneath.
                overlay.setClickable(true);

                LinearLayout content = new LinearLayout(activity3);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setGravity(Gravity.CENTER);
                // Padding and margin values here are raw pixels, not dp.
                content.setPadding(64, 0, 64, 0);

                TextView emoji = new TextView(activity3);
                emoji.setText("\uD83D\uDCE1");
                emoji.setTextSize(56f);
                emoji.setGravity(Gravity.CENTER);
                content.addView(emoji);

                TextView title = new TextView(activity3);
                title.setText("No internet connection");
                title.setTextSize(20f);
                title.setTextColor(Color.parseColor("#111827"));
                title.setGravity(Gravity.CENTER);
                title.setPadding(0, 24, 0, 8);
                content.addView(title);

                TextView sub = new TextView(activity3);
                sub.setText("Please check your connection and try again.");
                sub.setTextSize(14f);
                sub.setTextColor(Color.parseColor("#6B7280"));
                sub.setGravity(Gravity.CENTER);
                content.addView(sub);

                Button retry = new Button(activity3);
                retry.setText("Retry");
                retry.setTextColor(Color.WHITE);
                retry.setBackgroundColor(Color.parseColor("#F97316"));
                retry.setOnClickListener(button -> activity3.webView.reload());
                LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                localLayoutParams.topMargin = 48;
                content.addView(retry, localLayoutParams);

                FrameLayout.LayoutParams localLayoutParams0 =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                overlay.addView(content, localLayoutParams0);

                root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                activity.overlayLayout = overlay;
            }
        }
    }

    /**
     * onPageFinished can fire more than once per page. Both injected scripts check a page-level
     * marker first, so createObjectURL is wrapped once and the style is added once. The blob hook
     * keeps only the most recently created blob and waits 150 ms after a download click for
     * FileReader to finish.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mode != 1) return;
        // This is set before pushSharedFilesToPage runs at the end of this method.
        activity.sharedFilePending = true;

        // Stop pull-to-refresh spinner
        activity.getSwipeRefresh().setRefreshing(false);

        // Hide native splash only after a real successful page load
        if (!activity.pageLoadFailed) activity.hideSplash();

        // Inject JS: blob URL hook — intercepts Base64 PDFs at source via FileReader
        if (view != null) view.evaluateJavascript("\n            (function() {\n                if (window.__obrirelBlobHookInstalled) return;\n                window.__obrirelBlobHookInstalled = true;\n                var origCreateObjectURL = URL.createObjectURL;\n                window.__obrirelLastBlob = null;\n                URL.createObjectURL = function(blob) {\n                    var url = origCreateObjectURL.call(URL, blob);\n                    try {\n                        var reader = new FileReader();\n                        reader.onload = function() { window.__obrirelLastBlob = reader.result; };\n                        reader.readAsDataURL(blob);\n                    } catch(e) {}\n                    return url;\n                };\n                document.addEventListener('click', function(e) {\n                    var a = e.target.closest && e.target.closest('a[download]');\n                    if (a && a.href && a.href.startsWith('blob:') && window.AndroidBridge) {\n                        e.preventDefault();\n                        setTimeout(function() {\n                            if (window.__obrirelLastBlob) {\n                                AndroidBridge.saveBase64Pdf(window.__obrirelLastBlob, a.download || 'document.pdf');\n                            }\n                        }, 150);\n                    }\n                }, true);\n            })();\n        ", null);

        // Inject CSS: no text selection, no long-press menu.
        if (view != null) view.evaluateJavascript("\n            (function() {\n                if (document.getElementById('__obrirelAppCss')) return;\n                var s = document.createElement('style');\n                s.id = '__obrirelAppCss';\n                s.textContent = '*{-webkit-user-select:none;user-select:none;-webkit-touch-callout:none;-webkit-tap-highlight-color:transparent}' +\n                                'input,textarea,select,[contenteditable]{-webkit-user-select:text;user-select:text}';\n                document.head.appendChild(s);\n            })();\n        ", null);

        // Deliver any pending shared file
        activity.pushSharedFilesToPage();
    }
}
