/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * one through local broadcasts: DOWNLOADING when the transfer starts, PROGRESS while bytes arrive,
 * then DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the request extras into shared fields,
 * downloadFile resolves the target and runs DownloadUtils with a Wi-Fi lock held, and a
 * DownloadListener relays progress. Cancel requests are applied at once on the main thread in
 * onStartCommand, which sets the volatile cancelled flags on the service and its current listener.
 * The worker sees them through onProgress and checks them again after the download returns.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * URI of the request now being handled; onStartCommand compares a cancel's URI against it.
     */
    private volatile String fromUri;
    /**
     * Timestamp extra of the current request, 0 when the request had none; used to reject cancels
     * older than this request.
     */
    private volatile long timestamp;

    /**
     * Set in onCreate; every broadcast goes through it, so they stay inside this app's process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the running download, replaced before each transfer so that a cancel can reach
     * the transfer in progress.
     */
    volatile DownloadListener downloadListener;

    /**
     * Returns the target file on success or when an existing file is kept, and null on null input
     * or after an IOException, which is reported as ERROR. The caller checks cancelled on its own
     * after this returns.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI, e.g. a directory d and a URI
        // ending in /a.pdf give d/a.pdf; the exception thrown when no name is found is not caught
        // here.
        if (toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, fileName);
        }

        // With overwrite off, an existing file counts as done: it is returned without a
        // DOWNLOADING broadcast, and the caller then broadcasts DOWNLOADED.
        if (!overwrite) {
            if (toFile.exists()) {
                return toFile;
            }
        }

        // keep Wi-Fi awake while downloading
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // Not reference counted, so the single release in finally fully frees the lock.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // A failed acquire is only logged; the download goes ahead without the lock.
                e.printStackTrace();
            }
        }

        try {
            String toPathForIntent = toFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                // copy extras from received intent
                broadcast.putExtras(intent.getExtras());
            }

            broadcast.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev596215.app562397.extra.TO_PATH", toPathForIntent);
            localBroadcastManager.sendBroadcast(broadcast);

            // Stored in the field before the transfer starts so that onStartCommand and onDestroy
            // can flag it; the copied intent supplies the extras for the progress broadcasts.
            this.downloadListener = new DownloadListener(fromUri, new Intent(intent));
            DownloadUtils.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, this.downloadListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Releases the lock on every exit path, including exceptions that are not caught here.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // Reached only after an IOException.
        return null;
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            // copy extras from received intent
            broadcast.putExtras(intent.getExtras());
        }

        broadcast.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            // copy extras from received intent
            broadcast.putExtras(intent.getExtras());
        }

        broadcast.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running transfer at its next progress callback, because the service is going
        // away.
        this.cancelled = true;

        if (this.downloadListener != null) {
            this.downloadListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was dealt with in onStartCommand. It is queued only so that the service
        // stops once the requests before it are done.
        if ("com.mivorio.dev596215.app562397.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields so that a cancel arriving on the main thread can be matched against this
        // request.
        this.fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.TIMESTAMP", 0);
        // A cancel of the previous request must not carry over to this one.
        this.cancelled = false;

        String toPath = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ACCEPT_HEADER");
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev596215.app562397.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev596215.app562397.extra.OVERWRITE", true);

        // A missing URI or path is reported as an error here, since downloadFile would only return
        // null without a broadcast.
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File toFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Checked before the result, so a cancelled download reports CANCELLED even when
            // downloadFile returned a file.
            if (this.cancelled) {
                broadcastCancelled(this.fromUri, intent);
                return;
            }

            // Null here means ERROR has already been broadcast, so nothing more is sent.
            if (toFile != null) {
                String toPathForIntent = toFile.getAbsolutePath();

                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null) {
                    // copy extras from received intent
                    broadcast.putExtras(intent.getExtras());
                }

                broadcast.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev596215.app562397.extra.TO_PATH", toPathForIntent);
                localBroadcastManager.sendBroadcast(broadcast);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here rather than in onHandleIntent, which would only see the cancel after
            // the current download had finished.
            if (action != null && action.equals("com.mivorio.dev596215.app562397.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.TIMESTAMP", 0);
                // A cancel matches when either timestamp is 0 or the cancel is not older; e.g. a
                // current request at 1000 and a cancel at 900 do not match, so a stale cancel
                // cannot stop a newer download of the same URI.
                boolean timestampMatch =
                    this.timestamp == 0 || timestamp == 0 || timestamp >= this.timestamp;

                // A null URI cancels whatever is running; an empty URI never matches.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatch)) {
                    // no 'from uri' or matches this download. cancel.
                    this.cancelled = true;
                    if (this.downloadListener != null)
                        this.downloadListener.cancelled = true;
                }
            }
        }

        // Every intent, cancels included, is still queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadUtils progress callbacks into PROGRESS broadcasts and hands the cancelled flag
     * back to it.
     */
    private final class DownloadListener implements DownloadUtils.ProgressListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;

        DownloadListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressIntervalBytes() {
            // Reports every 5% of the total but no more often than every 2 MiB, e.g. 100 MiB gives
            // 5 MiB and 10 MiB gives 2 MiB; until setTotalBytes is called the total is 0, which
            // gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            // After a cancel, progress broadcasts stop, and the returned flag tells DownloadUtils
            // that the download was cancelled.
            if (!this.cancelled) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                if (this.intent != null) {
                    // copy extras from received intent
                    broadcast.putExtras(this.intent.getExtras());
                }

                broadcast.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", this.fromUri);
                broadcast.putExtra("com.mivorio.dev596215.app562397.extra.PROGRESS_BYTES", bytesSoFar);
                broadcast.putExtra("com.mivorio.dev596215.app562397.extra.TOTAL_BYTES", this.totalBytes);
                localBroadcastManager.sendBroadcast(broadcast);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
