/*
 * Runs queued download requests one by one on the IntentService worker thread. Each is written to
 * TO_PATH plus ".part" and renamed to TO_PATH only after the whole body has been read. Cancels
 * skip the queue: onStartCommand records them in cancels on the main thread and disconnects the
 * live connection. download checks cancels before connecting and after every chunk it reads. Each
 * outcome is a local broadcast whose action is BROADCAST plus the event name.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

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
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Every broadcast carries the request's extras.
 * The CANCEL action cancels the requests for its url made up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    /**
     * Request timestamps are compared with cancel timestamps. A request without one counts as 0.
     */
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** url -> time of its latest cancel; a request made at or before that time is cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Both fields are volatile because the worker thread writes them and onStartCommand reads them
     * on the main thread.
     */
    private volatile String currentUri;
    private volatile HttpURLConnection connection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** A cancel is noted here, on the main thread, and drops the running download's connection. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel without TIMESTAMP stores Long.MAX_VALUE, which cancels every request for
            // that url, including later ones. For example, a cancel stamped 100 cancels requests
            // stamped 90 or 100, but not 110.
            this.cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            HttpURLConnection running = this.connection;
            // Disconnecting makes the blocked read on the worker thread fail with an IOException.
            if (running != null && uri.equals(this.currentUri)) {
                running.disconnect();
            }
        }
        // super also queues the cancel intent, which onHandleIntent then drops.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelled = this.cancels.get(uri);
        // With >=, a request stamped the same as the cancel counts as cancelled.
        return cancelled != null && cancelled >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        File part = new File(intent.getStringExtra(EXTRA_TO_PATH) + ".part");
        Intent result;
        try {
            this.currentUri = uri;
            result = reply(intent, download(intent, uri, timestamp, part) ? "DOWNLOADED" : "CANCELLED");
        } catch (IOException e) {
            // An IOException after a cancel, such as one caused by the disconnect, is reported as
            // CANCELLED rather than ERROR.
            result = isCancelled(uri, timestamp) ? reply(intent, "CANCELLED")
                    : reply(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        } finally {
            // Clearing these means a later cancel cannot disconnect a connection that has already
            // finished.
            this.currentUri = null;
            this.connection = null;
        }
        //noinspection ResultOfMethodCallIgnored
        part.delete();
        // After a successful rename the .part file is gone, so the delete above only removes what
        // a cancelled or failed download left behind.
        send(result);
    }

    /** Returns false when cancelled; the file is moved to TO_PATH only when it is complete. */
    private boolean download(Intent intent, String uri, long timestamp, File part) throws IOException {
        // Checked before connecting, so a request cancelled while queued sends no DOWNLOADING
        // broadcast.
        if (isCancelled(uri, timestamp)) {
            return false;
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
        this.connection = http;
        try {
            http.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int code = http.getResponseCode();
            // Any status other than 200 is an error, with the code and message as its text.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + http.getResponseMessage());
            }
            String type = http.getContentType();
            // The parameters are dropped and the type is lower-cased. For example, "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; a missing header gives "".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(0, http.getContentLength());
            long done = 0;
            // Starting at 0 makes the first chunk report at once, since uptime is already past 500
            // ms. After that, PROGRESS goes out at most once every 500 ms.
            long lastReport = 0;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(uri, timestamp)) {
                        // Returning here closes both streams and disconnects through finally, and
                        // the caller deletes the partial file.
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        send(reply(intent, "PROGRESS").putExtra(EXTRA_PROGRESS_BYTES, done)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // A failed rename, for example because TO_PATH's folder is missing, is reported as an
            // error.
            if (!part.renameTo(new File(intent.getStringExtra(EXTRA_TO_PATH)))) {
                throw new IOException("Unable to write " + intent.getStringExtra(EXTRA_TO_PATH));
            }
            return true;
        } finally {
            http.disconnect();
        }
    }

    private static Intent reply(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can tell which url and path the event is
        // about.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
