/*
 * Runnable that shows a long "Save failed" toast with the exception's message on the UI thread.
 * Both kinds show the same text, so the kind only records which FileSaver path posted it: 0 from
 * decoding, 1 from writing. A null message appears as "null".
 */
package app.web;

import android.widget.Toast;

import in.obrirel.pocodaapp.MainActivity;

public final class SaveErrorToast implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;

    public SaveErrorToast(MainActivity mainActivity, Exception error, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        MainActivity mainActivity = this.activity;
        Exception exc = this.error;
        switch (kind) {
            case 0: {
                Toast.makeText(mainActivity, "Save failed: " + exc.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            default: {
                Toast.makeText(mainActivity, "Save failed: " + exc.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
    }
}
