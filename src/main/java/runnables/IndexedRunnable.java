/*
 * Turns the success and skip counts of a shared-file batch into at most one toast, then hands the
 * files read to the page.
 */
package runnables;

import android.widget.Toast;

import in.obrirel.pocodaapp.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * Kind 2 reports a finished batch of shared files on the UI thread, then pushes the files read to
 * the page.
 */
public final class IndexedRunnable implements Runnable {
    /**
     * Read through element when run executes, so the counts are those at that moment.
     */
    public final Ref.IntRef successCount;
    public final MainActivity activity;
    public final Ref.IntRef skipCount;
    public final int kind;

    public IndexedRunnable(Ref.IntRef successCount, MainActivity activity, Ref.IntRef skipCount, int kind) {
        this.successCount = successCount;
        this.activity = activity;
        this.skipCount = skipCount;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // With no success the opening overlay is hidden and skips go unreported; for example 2
        // read and 1 skipped gives "1 file(s) could not be opened".
        if (successCount.element == 0) {
            activity.hideOpeningOverlay();
            Toast.makeText(activity, "Could not read the shared file", Toast.LENGTH_LONG).show();
        } else if (skipCount.element > 0) {
            Toast.makeText(activity, skipCount.element + " file(s) could not be opened", Toast.LENGTH_LONG).show();
        }
        // Called in every branch, even when nothing was read.
        activity.pushSharedFilesToPage();
    }
}
