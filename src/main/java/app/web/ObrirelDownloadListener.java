/*
 * Routes WebView downloads by URL scheme: data: URLs go to a FileSaver on a new TaskThread, http
 * and https URLs become DownloadManager requests, and any other scheme falls through both branches
 * and is ignored. Both handled branches use the same file name, worked out once before the scheme
 * is checked.
 */
package app.web;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import in.obrirel.pocodaapp.MainActivity;

import tasks.TaskThread;

/**
 * A data: URL is decoded and saved like saveBase64Pdf; an http(s) URL goes to DownloadManager. A
 * blob: URL is left to the blob hook that AppWebViewClient injects.
 */
public final class ObrirelDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ObrirelDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The name is guessed from the URL, the Content-Disposition header and the MIME type, then
        // passed through sanitizeFileName with the MIME type again.
        String fileName = MainActivity.sanitizeFileName(URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType);
        if (url.startsWith("data:")) {
            new TaskThread(new FileSaver(url, activity, fileName)).start();
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            // Copying the WebView's cookies for this URL and the page's user agent lets the system
            // downloader fetch the file with the same session the page had.
            request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            // The file goes to the public Downloads folder with a notification that stays after
            // completion; the toast below only confirms the request was queued.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(activity, "Downloading " + fileName, Toast.LENGTH_SHORT).show();
        }
    }
}
