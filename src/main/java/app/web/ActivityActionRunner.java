/*
 * Runnable that calls one MainActivity action chosen by kind, so it can be posted to a handler.
 * Kinds 0 and 1 both push shared files to the page, 2 hides the splash, and any other kind hides
 * the opening overlay.
 */
package app.web;

import in.obrirel.pocodaapp.MainActivity;

public final class ActivityActionRunner implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityActionRunner(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                mainActivity.pushSharedFilesToPage();
                return;
            }
            case 1: {
                mainActivity.pushSharedFilesToPage();
                return;
            }
            case 2: {
                mainActivity.hideSplash();
                return;
            }
            default: {
                mainActivity.hideOpeningOverlay();
                return;
            }
        }
    }
}
