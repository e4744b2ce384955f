/*
 * Receives the result of a page-readiness script and delivers queued shared files to the page one
 * at a time. When the result is true, it takes the oldest payload and passes its base64 data, MIME
 * type and name as quoted JavaScript strings to a page function. It then resets the retry count
 * and, if more payloads remain, schedules another readiness check after 400 ms. Otherwise it
 * retries every 250 ms until shareStep reaches 20, then drops the queue, hides the opening overlay
 * and tells the user.
 */
package app.web;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.widget.Toast;

import in.obrirel.pocodaapp.MainActivity;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import strings.StringFinisher;

public final class SharedFileReceiver implements ValueCallback {
    public final MainActivity activity;

    public SharedFileReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        Handler mainHandler = this.activity.mainHandler;
        ArrayDeque pendingShares = this.activity.pendingShares;
        String pageReady = (String) obj;
        // evaluateJavascript hands back the JSON form of the result, so only a script result of
        // boolean true matches here.
        if (Intrinsics.areEqual(pageReady, "true")) {
            SharedPayload sharedFilePayload = (SharedPayload) (pendingShares.isEmpty() ? null : pendingShares.removeFirst());
            if (sharedFilePayload != null) {
                // Resets the retry count so the next payload gets a fresh set of checks.
                this.activity.shareStep = 0;
                // JSONObject.quote escapes each value as a string literal, so quotes or
                // backslashes in the data stay inside the JavaScript string.
                String quote = JSONObject.quote(sharedFilePayload.base64);
                String quote2 = JSONObject.quote(sharedFilePayload.mime);
                String quote3 = JSONObject.quote(sharedFilePayload.fileName);
                String javascript = StringFinisher.finish(new StringBuilder("OBRIREL_receiveSharedFile(").append(quote).append(",").append(quote2)
                        .append(","), quote3, ");");
                this.activity.webView.evaluateJavascript(javascript, null);
                if (!pendingShares.isEmpty()) {
                    // Remaining payloads go out one per pass, each after a fresh readiness check
                    // 400 ms later.
                    mainHandler.postDelayed(new ActivityActionRunner(this.activity, 0), 400);
                    return;
                }
                return;
            }
            return;
        }
        // The count is read before it is incremented, so counts 0 through 19 retry and the result
        // at count 20 gives up.
        int attempts = this.activity.shareStep;
        MainActivity mainActivity = this.activity;
        mainActivity.shareStep++;
        if (attempts < 20) {
            mainHandler.postDelayed(new ActivityActionRunner(this.activity, 1), 250);
            return;
        }
        // Drops every queued share, not just the current one.
        pendingShares.clear();
        this.activity.hideOpeningOverlay();
        Toast.makeText(this.activity, "Could not open shared document. Please try again.", Toast.LENGTH_LONG).show();
    }
}
