/*
 * Downloads one URL per queued intent on the IntentService worker, saving it to a file or
 * directory path and announcing each stage through local broadcasts (downloading, progress,
 * downloaded, error, cancelled) that carry the request's extras. onHandleIntent reads the request,
 * records its URL and timestamp in shared volatile fields, and calls downloadFile, which holds a
 * Wi-Fi lock while HttpDownloader fetches the body and a DownloadProgressListener reports
 * progress. A cancel intent is acted on in onStartCommand on the main thread, where it sets the
 * shared cancelled flags that the listener hands back from each progress callback; onHandleIntent
 * then reports cancellation instead of success. onCreate must run before any report, since it sets
 * the broadcast manager.
 */
package net.mivorio.dev260045.app472738;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Set in onCreate, and every report method sends through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Resolves the destination, reuses an existing file when overwrite is false, and otherwise
     * downloads into it. It returns null on null arguments or on an I/O failure, which is
     * broadcast through reportError first, and otherwise returns the destination file. It throws
     * IllegalArgumentException when only a directory is given and no filename can be derived.
     */
    private File downloadFile(String spec, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent requestIntent)
    {
        if (spec == null || toPath == null)
            return null;

        File dst = new File(toPath);
        if (dst.isDirectory())
        {
            // Name the file after the URL when only a directory was given
            String filename = URLUtil.guessFileName(spec, null, null);
            if(filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dst = new File(dst, filename);
        }

        // An existing file is returned without any network access or start broadcast, and
        // onHandleIntent then announces it as downloaded.
        if (overwrite == false && dst.exists())
            return dst;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi awake for the transfer.
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // With reference counting off, the single release in the finally block frees the
                // lock however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e)
                {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }
            try
            {
                String toFile = dst.getAbsolutePath();
                // Announces the start before connecting. The request's extras are copied first, so
                // the URL and the resolved absolute target path overwrite any extras of the same
                // name.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if(requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, spec);
                intent.putExtra(EXTRA_TO_PATH, toFile);
                broadcastManager.sendBroadcast(intent);

                // The listener is published to the shared field before connecting, so a cancel
                // arriving through onStartCommand or onDestroy can flag it. The local copy keeps
                // this download's listener even if the field is later reassigned.
                progressListener = new DownloadProgressListener(spec, new Intent(requestIntent));
                DownloadProgressListener listener = progressListener;
                if(spec == null)
                    throw new IllegalArgumentException("spec cannot be null");
                HttpURLConnection urlConnection = HttpDownloader.openConnection(spec, acceptHeader, null, 30000, 60000);
                // A null connection skips the transfer, and the method falls through to return
                // dst.
                if(urlConnection != null)
                {
                    // The content type is checked before any body is read. FileNotFoundException
                    // is an IOException, so the catch below reports it and returns null.
                    if(unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableContentType(urlConnection, unacceptableMimeTypes))
                    {
                        urlConnection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }

                    // The listener receives the total size and progress callbacks, and its
                    // onProgress result carries the cancel flag back to HttpDownloader.
                    HttpDownloader.downloadToFile(urlConnection, dst, listener);
                }
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                reportError(spec, e.getMessage(), requestIntent);
                return null;
            }
        }
        finally
        {
            // This runs on every exit from the outer try, including the catch's return and
            // unchecked exceptions, so a failed download does not leave the lock held.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return dst;
    }

    /**
     * Listener of the current download. It is written on the worker and read on the main thread by
     * cancel handling and onDestroy, hence volatile.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Set by a matching cancel request or by onDestroy, and read after downloadFile returns to
     * choose a cancelled report over a success.
     */
    private volatile boolean cancelled = false;
    /**
     * The URL and timestamp of the download in progress, which onStartCommand compares to decide
     * whether a cancel request targets it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Action of the intent that cancels a download, acted on in onStartCommand.
     */
    final static String ACTION_CANCEL = "net.mivorio.dev260045.app472738.FileDownloader.action.CANCEL";
    /**
     * Local broadcast actions. Each one carries the request's extras plus EXTRA_FROM_URI.
     */
    final static String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app472738.FileDownloader.broadcast.DOWNLOADING";
    final static String BROADCAST_PROGRESS = "net.mivorio.dev260045.app472738.FileDownloader.broadcast.PROGRESS";
    final static String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app472738.FileDownloader.broadcast.DOWNLOADED";
    final static String BROADCAST_ERROR = "net.mivorio.dev260045.app472738.FileDownloader.broadcast.ERROR";
    final static String BROADCAST_CANCELLED = "net.mivorio.dev260045.app472738.FileDownloader.broadcast.CANCELLED";

    /**
     * Request extras read in onHandleIntent. EXTRA_FROM_URI and EXTRA_TIMESTAMP also identify
     * which download a cancel request targets.
     */
    final static String EXTRA_FROM_URI = "net.mivorio.dev260045.app472738.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "net.mivorio.dev260045.app472738.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app472738.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app472738.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_OVERWRITE = "net.mivorio.dev260045.app472738.extra.OVERWRITE";
    final static String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app472738.extra.TIMESTAMP";

    /**
     * Byte counts attached to progress broadcasts.
     */
    final static String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app472738.extra.TOTAL_BYTES";
    final static String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app472738.extra.PROGRESS_BYTES";

    final static String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app472738.extra.ERROR_MESSAGE";

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags cancellation as the service is torn down, so a download still running on the
        // worker sees the flag at its next progress callback.
        cancelled = true;
        if(progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel request also reaches the queue (onStartCommand passes it on); it was handled
        // there and is no download, so it must not be reported as a failed one.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // These are stored in fields so a cancel handled on the main thread can compare against
        // this download.
        this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when absent. A missing timestamp reads as 0, which disables
        // the timestamp comparison for cancels.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.fromUri != null && toPath != null)
        {
            File result = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // This is checked before the result, so a cancelled download is reported as cancelled
            // whether downloadFile returned a file or null.
            if (cancelled)
            {
                reportCancelled(this.fromUri, intent);
                return;
            }
            // With both arguments present, a null result comes only from an I/O failure whose
            // error downloadFile already broadcast.
            if(result != null)
            {
                // The URL and the absolute path of the file written or reused overwrite any
                // request extras of the same names.
                String fromUri = this.fromUri;
                String toFile = result.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if(intent != null)
                    broadcast.putExtras(intent.getExtras());
                broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                broadcast.putExtra(EXTRA_TO_PATH, toFile);
                broadcastManager.sendBroadcast(broadcast);
            }
        }
        else
            reportError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    /**
     * Broadcasts cancellation with the request's extras and the URL, without a target path.
     */
    private void reportCancelled(String fromUri, Intent requestIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcasts a failure with the request's extras, the URL and the message, which may be null
     * if the exception had none.
     */
    private void reportError(String fromUri, String errorMessage, Intent requestIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Turns HttpDownloader callbacks into progress broadcasts and carries the per-download cancel
     * flag.
     */
    private final class DownloadProgressListener implements HttpDownloader.DownloadCallback
    {
        DownloadProgressListener(String fromUri, Intent requestIntent)
        {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }
        /**
         * Set from the main thread, and returned from onProgress as the signal to stop.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent requestIntent;
        // Bytes between progress reports: 5% of the total, but at least 2 MiB
        @Override
        final public int getUpdateThreshold() {
            // For 100,000,000 total bytes this gives 5,000,000. For 10,000,000 it gives the
            // 2,097,152 floor, which also applies while totalBytes is still 0 before setTotalBytes
            // is called.
            return Math.max((int)(totalBytes * .05), 2 * 1024 * 1024);
        }
        @Override
        final public boolean onProgress(long progressBytes)
        {
            // Once cancelled, no progress broadcast is sent and true is returned.
            if (!cancelled)
            {
                FileDownloader.this.reportProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
        @Override
        final public void setTotalBytes(long totalBytes)
        {
            // Supplies the total used by the threshold and by the progress reports. Until it is
            // called, both see 0.
            this.totalBytes = totalBytes;
        }
        private long totalBytes;
    }

    /**
     * Broadcasts progress with the request's extras, the URL, and the bytes done and total.
     */
    private void reportProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if(requestIntent != null)
            broadcast.putExtras(requestIntent.getExtras());
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because the worker is busy with the
            // download and would reach a queued cancel only after it ends.
            if (action != null && action.equals(ACTION_CANCEL))
            {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                // Ignore cancel requests older than the current download
                boolean timestampCheck = !(timestamp != 0 && this.timestamp != 0) || (timestamp >= this.timestamp);
                // A cancel with no URL stops whatever is running. One with a URL must equal the
                // current URL and pass the timestamp check, and an empty URL matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampCheck))
                {
                    cancelled = true;
                    if(progressListener != null)
                        progressListener.cancelled = true;
                    // The report uses the current download's URL, which replaces the URL from the
                    // cancel intent's extras.
                    reportCancelled(this.fromUri, intent);
                    // Stopping the service runs onDestroy, which sets the flags again.
                    stopSelf();
                }
            }
        }
        // Passing the intent on keeps IntentService's start-id handling, so the service stops
        // itself once its queue drains.
        return super.onStartCommand(intent, flags, startId);
    }
}
