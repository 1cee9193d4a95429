/*
 * Downloads a URL to a local file on the IntentService worker thread and reports each stage
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. Each broadcast
 * carries the request intent's extras, so receivers can match it to the request that caused it.
 * Cancel requests arrive through onStartCommand on the main thread while a download may be
 * running. They are matched against the volatile downloadUrl and timestamp of the current request.
 * They stop work by setting the cancel flags that the worker and the progress listener read. A
 * Wi-Fi lock is held for the transfer.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Written by the worker in onHandleIntent and read on the main thread in onStartCommand, hence
     * volatile. 0 means the request gave no timestamp.
     */
    private volatile long timestamp;
    private volatile String downloadUrl;

    LocalBroadcastManager broadcastManager;

    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent checks it after the download to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    DownloadProgressListener progressListener;

    /**
     * One instance is created per download and kept in progressListener, so the main thread can
     * flag it while UrlDownloader is still calling it.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressListener {
        private String url;
        private long totalBytes;
        private Intent requestIntent;
        boolean cancelled;

        DownloadProgressListener(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public boolean reportProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and true is returned to
            // UrlDownloader instead.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", url);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        // 5% of the total size, but no less than 2 MB
        @Override
        public int getBufferSize() {
            // For 104,857,600 total bytes this gives 5,242,880. For 10,485,760 bytes 5% is
            // 524,288, so 2,097,152 is used. An unset total of 0 also gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method depends on this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void sendCancelled(String url, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the FROM_URI put afterwards replaces any value with
        // the same key.
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", url);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String url, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", url);
        intent.putExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file when the transfer succeeds or when an existing file is kept. Returns
     * null for a null URL or path, or after an IOException, which has already been broadcast as
     * ERROR. A directory path gets a filename guessed from the URL.
     */
    private File download(String fromURL, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File download = null;
        if (fromURL != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(fromURL, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    file = new File(file, filename);
                }
            }
            // With overwrite false and the file already present, nothing is fetched, and the
            // existing file is returned and reported as DOWNLOADED.
            if (overwrite || !file.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock however often it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            ex.printStackTrace();
                            //swallow this exception since we can download without it.
                        }
                    }
                    try {
                        String localPath = file.getAbsolutePath();
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (requestIntent != null) {
                            downloadingIntent.putExtras(requestIntent.getExtras());
                        }
                        downloadingIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", fromURL);
                        downloadingIntent.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", localPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                        // A fresh listener replaces the previous request's one, so cancels reach
                        // only the current transfer.
                        progressListener = new DownloadProgressListener(fromURL, new Intent(requestIntent));
                        UrlDownloader.download(fromURL, file, acceptHeader, unacceptableMimeTypes, progressListener);
                        // Reached only if UrlDownloader.download returns without throwing.
                        download = file;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        sendError(fromURL, ex.getMessage(), requestIntent);
                    }
                } finally {
                    // isHeld is checked because acquire may have failed and been swallowed above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                download = file;
            }
        }
        return download;
    }

    @Override
    public void onDestroy() {
        // Flags the running download so its next progress report stops it and onHandleIntent
        // reports CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Saved in fields before the download starts, so a cancel arriving on the main thread can
        // compare against them.
        downloadUrl = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.mivorio.dev528355.app520497.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.mivorio.dev528355.app520497.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.OVERWRITE", true);

        if (downloadUrl == null || toPath == null) {
            sendError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked first, so a cancelled request is reported as CANCELLED even if a
        // file was returned.
        if (cancelled) {
            sendCancelled(downloadUrl, intent);
        } else if (file != null) {
            String filePath = file.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", downloadUrl);
            downloadedIntent.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", filePath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("net.mivorio.dev528355.app520497.FileDownloader.action.CANCEL")) {
                String cancelledUrl = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
                long cancelledTS = intent.getLongExtra("net.mivorio.dev528355.app520497.extra.TIMESTAMP", 0);
                // If the current request has timestamp 1000, a cancel stamped 900 does not match,
                // so it cannot stop a newer request for the same URL. A missing timestamp (0) on
                // either side always matches.
                boolean timestampsMatch = cancelledTS == 0 || timestamp == 0 || cancelledTS >= timestamp;
                //if cancelledUrl is null then cancel anything happening.
                if (cancelledUrl == null || (cancelledUrl.length() > 0 && cancelledUrl.equals(downloadUrl) && timestampsMatch)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This CANCELLED is sent at once. onHandleIntent sends its own CANCELLED when
                    // the worker returns and sees the flag.
                    sendCancelled(downloadUrl, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still passed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
