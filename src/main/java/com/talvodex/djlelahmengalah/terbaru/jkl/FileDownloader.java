/*
 * Downloads files for start requests and cancels them by URI. Requests run one at a time on a
 * single-thread executor. queued counts requests accepted but not finished, guarded by the service
 * lock, and the service stops itself with the last startId when it drops to zero. A request counts
 * as cancelled when the latest cancel for its URI is at or after its timestamp; this is checked
 * before connecting, after every read and after the copy. Each request broadcasts DOWNLOADING,
 * PROGRESS updates, then DOWNLOADED, CANCELLED or ERROR, and any unfinished attempt deletes its
 * target file.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other on a worker thread. A
 * CANCEL request for a URI stops its downloads requested before the cancel's TIMESTAMP, queued or
 * running. Results go out as local broadcasts.
 */
public class FileDownloader extends Service {

    private static final String ACTION_CANCEL = "com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.talvodex.djlelahmengalah.terbaru.jkl.FileDownloader.broadcast.ERROR";

    /**
     * Copied unchanged from the request into every result broadcast, so receivers can match
     * results to their entries.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.TIMESTAMP";
    /**
     * Compared case-insensitively with the response's media type.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.talvodex.djlelahmengalah.terbaru.jkl.extra.TOTAL_BYTES";

    /** Progress broadcasts are sent at most this often (ms), plus once at the end. */
    private static final long PROGRESS_INTERVAL = 250;

    /** URI to the TIMESTAMP of its latest cancel request. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * Requests submitted but not yet finished; read and changed only under the service lock.
     */
    private int queued;
    /**
     * stopSelf(startId) does nothing while a newer start request has arrived, so a stop cannot
     * drop a request that came later.
     */
    private int lastStartId;
    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without TIMESTAMP uses the current time, cancelling every earlier request
            // for that URI.
            cancels.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));

            synchronized (this) {
                lastStartId = startId;
                // A cancel with nothing queued stops the service at once.
                stopIfIdle();
            }
        } else {
            synchronized (this) {
                // Counted before the task is submitted, so an earlier download finishing now
                // cannot stop the service while this one waits.
                queued++;
                lastStartId = startId;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        download(intent);
                    } finally {
                        // Decremented in finally so a download that throws still lets the service
                        // stop.
                        synchronized (FileDownloader.this) {
                            queued--;
                            stopIfIdle();
                        }
                    }
                }
            });
        }

        return START_NOT_STICKY;
    }

    /** Called with the lock held: stops the service once no download is queued or running. */
    private void stopIfIdle() {
        if (queued == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // Requests not yet started are discarded and send no broadcast.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only: the service cannot be bound.
        return null;
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // ">=" means a cancel with the same timestamp as the request also cancels it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without TIMESTAMP uses 0, so any cancel ever sent for its URI cancels it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);

        // Checked before connecting, so a request cancelled while queued does no network work.
        if (isCancelled(uri, timestamp)) {
            send(result(BROADCAST_CANCELLED, request));
            return;
        }

        // Sent before connecting, so receivers see DOWNLOADING even for requests that then fail.
        Intent downloading = result(BROADCAST_DOWNLOADING, request);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        send(downloading);

        File file = new File(path);
        HttpURLConnection connection = null;
        boolean complete = false;

        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();

            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_ACCEPT_HEADER));

            int code = connection.getResponseCode();

            // Any status outside 200–299 is an error; the finally block still runs.
            if (code < 200 || code >= 300) {
                sendError(request, "HTTP " + code + " " + uri);
                return;
            }

            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            // Checked only when the server sends a Content-Type; parameters are dropped, e.g.
            // "text/html; charset=utf-8" becomes "text/html".
            if (type != null) {
                String mime = type.split(";")[0].trim();

                for (String r : refused) {
                    if (mime.equalsIgnoreCase(r)) {
                        sendError(request, "Unacceptable content type " + mime + " " + uri);
                        return;
                    }
                }
            }

            // getContentLength gives -1 when the server sends no length.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            // Opening the stream truncates any file already at path.
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[16384];
                int n;

                // read returns -1 at end of stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    // Checked before writing, so at most one 16 KiB buffer is read after a cancel
                    // and none of it is written.
                    if (isCancelled(uri, timestamp)) {
                        break;
                    }

                    out.write(buffer, 0, n);
                    done += n;

                    long now = System.currentTimeMillis();

                    // The first chunk always reports because lastProgress starts at 0; with chunks
                    // every 100 ms, about every third chunk reports.
                    if (now - lastProgress >= PROGRESS_INTERVAL) {
                        lastProgress = now;
                        // The total is 0 while the server has not told it.
                        sendProgress(request, path, done, Math.max(total, 0));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (isCancelled(uri, timestamp)) {
                send(result(BROADCAST_CANCELLED, request));
                return;
            }

            // With no known length the final total is the bytes received, e.g. 5000 of 5000, so
            // receivers still reach 100%.
            sendProgress(request, path, done, total > 0 ? total : done);
            // Set before the broadcasts so the finally block keeps the file.
            complete = true;

            Intent downloaded = result(BROADCAST_DOWNLOADED, request);
            downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
            // AUTOPLAY and AUTOPLAY_INTENT pass through unchanged for the receiver of DOWNLOADED.
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    request.<PendingIntent>getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));

            send(downloaded);
        } catch (IOException e) {
            // The message is the exception's class name and detail.
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            // A refused, failed or cancelled download leaves no partial file behind.
            if (!complete) {
                file.delete();
            }
        }
    }

    /** A broadcast carrying the request's AUDIO_CACHE_FILENAME and FROM_URI. */
    private Intent result(String action, Intent request) {
        // Every result carries AUDIO_CACHE_FILENAME and FROM_URI so receivers can match it to its
        // request.
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return intent;
    }

    private void sendProgress(Intent request, String path, long done, long total) {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_PROGRESS_BYTES, done);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
