/*
 * Runnable for the UI thread. Kind 0 shows a long toast naming the saved file, and any other kind
 * runs the message as JavaScript in the activity's WebView, ignoring the result.
 */
package app.web;

import android.widget.Toast;

import in.obrirel.pocodaapp.MainActivity;

public final class DownloadNotifier implements Runnable {
    public final int kind;
    public final MainActivity activity;
    /**
     * Holds a file name or a script, depending on kind.
     */
    public final String message;

    public DownloadNotifier(MainActivity mainActivity, String str, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        String str = this.message;
        switch (kind) {
            case 0:
                Toast.makeText(mainActivity, "Saved to Downloads: " + str, Toast.LENGTH_LONG).show();
                return;
            default:
                mainActivity.webView.evaluateJavascript(str, null);
                return;
        }
    }
}
