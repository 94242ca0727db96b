/*
 * Downloads one URL per queued intent on the service's single worker thread and reports each stage
 * as a local broadcast. Each broadcast carries the request's own extras, so receivers can tell
 * requests apart. onStartCommand runs on the main thread and records cancels in cancelTimes, which
 * onHandleIntent and copy read between steps. A request stops when its EXTRA_TIMESTAMP is not
 * later than the last cancel of its URI. Data goes from the HTTP connection through copy into a
 * .part file. That file is renamed to TO_PATH only after the whole body has arrived, so this
 * service never leaves a partial download at TO_PATH.
 */
package com.ixlerel.dev636428.app798604;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time. The file
 * is written beside TO_PATH and moved there only when complete. Every broadcast carries the
 * request's extras.
 */
public class FileDownloader extends IntentService {

    // Actions
    public static final String ACTION_CANCEL = "com.ixlerel.dev636428.app798604.FileDownloader.action.CANCEL";

    // Intent extra keys
    public static final String EXTRA_FROM_URI = "com.ixlerel.dev636428.app798604.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev636428.app798604.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev636428.app798604.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev636428.app798604.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev636428.app798604.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev636428.app798604.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev636428.app798604.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev636428.app798604.extra.ERROR_MESSAGE";

    // Broadcasts
    static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev636428.app798604.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.ixlerel.dev636428.app798604.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev636428.app798604.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.ixlerel.dev636428.app798604.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.ixlerel.dev636428.app798604.FileDownloader.broadcast.ERROR";

    /**
     * Limits progress broadcasts to at most one every 250 ms.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Time of the last cancel of each URI. Requests made up to that time are stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, because the worker thread is busy with the
     * download it should stop; the download checks between reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // Only the latest cancel of each URI is kept. put replaces the earlier time, and a
                // later time already covers every request the earlier one did.
                cancelTimes.put(fromUri, System.currentTimeMillis());
            }
        }
        // Passing the intent on queues the cancel for the worker too, and onHandleIntent drops it
        // at its first check.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp reads as 0, so any recorded cancel of its URI stops it.
        // Example: with a cancel at 1000, a request stamped 900 is stopped and one stamped 1100
        // runs.
        return cancelTime != null && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue as well but have already been handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // The error text is built from fromUri even when it is null or empty.
        if (fromUri == null || fromUri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            broadcastError(intent, getString(R.string.download_failed, fromUri));
            return;
        }
        // A request still queued behind the one that was cancelled is dropped here without
        // connecting.
        if (isCancelled(intent)) {
            broadcast(new Intent(BROADCAST_CANCELLED), intent);
            return;
        }
        broadcast(new Intent(BROADCAST_DOWNLOADING), intent);

        // The partial file sits beside the target, named with ".part" appended to the target path.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on. For example, 206 / 100 is 2 and is accepted, while 404 / 100
            // is 4 and is reported as an error. These early returns still reach the finally block,
            // which disconnects.
            if (code / 100 != 2) {
                broadcastError(intent, getString(R.string.download_http_error, code, fromUri));
                return;
            }
            String type = connection.getContentType();
            // Keeps only the lower-cased media type, so "audio/MPEG; charset=x" becomes
            // "audio/mpeg". A missing type becomes "", so a list that contains "" also rejects
            // responses that have no type.
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, getString(R.string.download_unacceptable_type, type, fromUri));
                return;
            }
            // getContentLength gives -1 when the length is unknown, and copy then leaves the total
            // out of its progress reports. A false result means a cancel arrived during the copy.
            if (!copy(connection.getInputStream(), partFile, intent, connection.getContentLength())) {
                partFile.delete();
                broadcast(new Intent(BROADCAST_CANCELLED), intent);
                return;
            }
            // A failed rename goes to the catch below, which deletes the part file and reports an
            // error.
            if (!partFile.renameTo(new File(toPath))) {
                throw new IOException(toPath);
            }
            broadcast(new Intent(BROADCAST_DOWNLOADED), intent);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes whatever part of the file was written before the failure.
            partFile.delete();
            broadcastError(intent, getString(R.string.download_failed, fromUri));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the response to the file, reporting progress now and then; an unknown total (-1)
     * is left out.
     *
     * @return false if the request was cancelled on the way
     */
    private boolean copy(InputStream in, File file, Intent request, long totalBytes) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            // Starting one interval in the past makes the first chunk always report, since
            // elapsedRealtime is never negative: now - (-250) is at least 250.
            long lastReport = -PROGRESS_INTERVAL_MILLIS;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before writing, so a chunk read after a cancel never reaches the file.
                if (isCancelled(request)) {
                    return false;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = SystemClock.elapsedRealtime();
                // Example: chunks arriving at 0, 100 and 260 ms produce reports at 0 and 260 only.
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    lastReport = now;
                    Intent progress = new Intent(BROADCAST_PROGRESS);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    if (totalBytes >= 0) {
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    }
                    broadcast(progress, request);
                }
            }
            // A cancel that arrives during the last read still gives false. The final progress
            // report may lag behind the full size; completion is signalled by DOWNLOADED.
            return !isCancelled(request);
        } finally {
            // Both streams are closed on early return and on exceptions as well.
            out.close();
            in.close();
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(error, request);
    }

    private void broadcast(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request into the broadcast, after the stage's own extras were
        // added.
        intent.putExtras(request);
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
