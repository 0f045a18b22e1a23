/*
 * Every request is handled in order on the IntentService's worker thread. onStartCommand first
 * notes each CANCEL's time in the shared cancels map on the main thread, so a running download
 * sees it. onHandleIntent then either drops a CANCEL's entry, reports an already cancelled
 * request, or calls download. download streams the response into the target file and checks
 * cancels again after every chunk. Every outcome goes out through send.
 */
package com.bririvia.djtemolla;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
 * Downloads one URL at a time over HTTP to the path that AudioCacheService gave it, and reports
 * each step by local broadcast with the request's extras echoed. A CANCEL for a URL stops its
 * download, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

    /**
     * Only this action is a cancel; a request with any other action, or none, is a download.
     */
    private static final String ACTION_CANCEL = "com.bririvia.djtemolla.FileDownloader.action.CANCEL";
    /**
     * Each broadcast is this prefix plus one step: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.bririvia.djtemolla.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.bririvia.djtemolla.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.bririvia.djtemolla.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.bririvia.djtemolla.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.bririvia.djtemolla.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.bririvia.djtemolla.extra.OVERWRITE";
    /**
     * Orders a cancel against the downloads of its URL; a missing timestamp reads as 0.
     */
    private static final String EXTRA_TIMESTAMP = "com.bririvia.djtemolla.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.bririvia.djtemolla.extra.PROGRESS_BYTES";
    /**
     * Taken from Content-Length, so it is -1 when the server sends none.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.bririvia.djtemolla.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.bririvia.djtemolla.extra.ERROR_MESSAGE";

    /**
     * Cancel times by URL. A download requested no later than its URL's cancel is cancelled; the
     * entry goes when the CANCEL itself comes off the queue, behind the downloads it meant.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched once per service instance and used by send for every report.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A cancel is noted here on the main thread, so it reaches the download already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This put runs before the intent is queued. A later cancel for the same URL replaces
            // the earlier time.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The CANCEL is still queued, so that onHandleIntent can clear its entry once the
        // downloads ahead of it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The two-argument remove drops the entry only while it still holds this cancel's
            // time. A newer cancel noted meanwhile stays in force for the downloads queued before
            // it.
            cancels.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        } else if (isCancelled(intent)) {
            // Reported without touching the network or the file.
            broadcast("CANCELLED", intent);
        } else {
            download(intent, uri, new File(intent.getStringExtra(EXTRA_TO_PATH)));
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancels.get(request.getStringExtra(EXTRA_FROM_URI));
        // Example: a download stamped 1000 is cancelled by a cancel stamped 1000 or 1500, while
        // one stamped 2000 goes ahead. A request without a timestamp counts as 0, so any cancel
        // for its URL with a time of 0 or more stops it.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void download(Intent request, String uri, File file) {
        // An existing file counts as done unless OVERWRITE is set; its size is not checked.
        if (file.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division accepts any 2xx: 206 / 100 is 2, while 304 / 100 is 3 and gives an
            // error.
            if (code / 100 != 2) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, lowercased: "Text/HTML;
            // charset=utf-8" becomes "text/html". The list's entries must be lowercase to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                error(request, "Unacceptable content type " + type);
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            // The output stream truncates an existing file, so with OVERWRITE the old content is
            // replaced.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                // The loop ends at end of stream, or right after the chunk during which a cancel
                // was noted. That chunk has already been written.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = new Intent(BROADCAST_PREFIX + "PROGRESS");
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    send(progress, request);
                    // A cancel noted by onStartCommand mid-download takes effect here, before the
                    // next read.
                    cancelled = isCancelled(request);
                }
            }
            if (cancelled) {
                // Removes the partial file, so the exists check above cannot later take it as
                // complete.
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            // Deletes whatever is at the path, partial or not. This is reached only when the file
            // was absent or OVERWRITE was set.
            file.delete();
            error(request, e.toString());
        } finally {
            // Also runs on the early returns for a bad status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The message is the HTTP status line, the rejected content type or the exception's text.
     */
    private void error(Intent request, String message) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent, request);
    }

    private void broadcast(String what, Intent request) {
        send(new Intent(BROADCAST_PREFIX + what), request);
    }

    /**
     * Echoes the request's extras (URL, path, cache file name, autoplay and its intent).
     */
    private void send(Intent intent, Intent request) {
        // A receiver's filter must list DEFAULT to match, since every category of an intent has to
        // be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}
