/*
 * Fetches a stream server's status page off the main thread and delivers the parsed counts and
 * song title back on it. doInBackground derives the page URL from the stream URL, reads the whole
 * body and hands it to parse. Every failure is recorded in error and answered with the shared
 * empty result. onPostExecute then reports that error before the result, so each run ends in
 * exactly one onInfoLoaded.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's /7.html page (scheme://host:port/7.html of
 * the stream URL). The page body is one line of 7 comma-separated fields: current listeners,
 * stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
class StreamInfoTask extends InfoTask<String> {

    /** The page was fetched but does not hold the 7 fields. */
    static final int ERROR_BAD_PAGE = -1;
    /** The HTTP request failed (connection error or a status other than 200). */
    static final int ERROR_HTTP = -3;

    /**
     * Both methods are called on the main thread: onLoadFailed (with the stream URL) first on a
     * failure, then onInfoLoaded with TrackResult.empty().
     */
    interface Callback {
        void onInfoLoaded(TrackResult result);

        void onLoadFailed(String url, int code);
    }

    /**
     * The lazy group stops at the first closing tag, and DOTALL lets the body span several lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Callback callback;
    private String url;
    /**
     * 0 means no failure; it is set only in doInBackground and read in onPostExecute.
     */
    private int error;

    StreamInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // The server answers other clients on this path with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return TrackResult.empty();
            }
            TrackResult result = parse(read(connection.getInputStream()));
            if (result == null) {
                error = ERROR_BAD_PAGE;
                return TrackResult.empty();
            }
            return result;
        } catch (IOException e) {
            error = ERROR_HTTP;
            return TrackResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        // The failure goes out first, and the empty result still follows it.
        if (error != 0) {
            callback.onLoadFailed(url, error);
        }
        callback.onInfoLoaded(result);
    }

    /**
     * The fields of a 7.html page, or null when its body text is not 6 integers and a title.
     */
    static TrackResult parse(String html) {
        Matcher body = BODY.matcher(html);
        // Without a body element the whole page is used; tags and outer whitespace are then
        // stripped.
        String text = (body.find() ? body.group(1) : html).replaceAll("<[^>]*>", "").trim();
        // The song title is last and may itself hold commas.
        String[] fields = text.split(",", 7);
        // Example: "5,1,10,100,7,128,Artist - Song, Live" gives six numbers and "Artist - Song,
        // Live". Fewer commas leave fewer than 7 parts, and so does an empty body, which splits to
        // one empty string.
        if (fields.length != 7) {
            return null;
        }
        TrackResult result = new TrackResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // One non-numeric field rejects the whole page, and the half-filled result is dropped.
            return null;
        }
        result.songTitle = fields[6].trim();
        return result;
    }

    /**
     * Reads to the end in 1 KB chunks, decodes as UTF-8, and closes the stream even when a read
     * fails.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
