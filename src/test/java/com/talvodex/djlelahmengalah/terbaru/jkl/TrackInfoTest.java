/*
 * Exercises the track-info dialog that context-menu group 6 opens. For bundled and remote files it
 * checks tags read through MediaMetadataRetriever; for live streams it checks a status page that
 * StreamInfoTask fetches and parses into a TrackResult. An HttpServer in the test answers /7.html
 * on the stream's host, so tests point an item's uri at localStream() and shape the reply through
 * code, page and gate, while hits counts requests. Dialogs are found through ShadowDialog:
 * infoDialog waits for a showing dialog that holds title_text, and text reads hidden sections as
 * null. Further tests call Audio503113's listener and runnable helpers, the page parser and the
 * task's callbacks directly.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Track info: the row menu's "track info" on both screens, the info tasks, and Audio503113's helpers. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected dialog texts join their sections with this separator.
     */
    private static final String NL = System.getProperty("line.separator");

    /** A stream server of the test's own: its /7.html answers code and page once gate opens, counting hits. */
    private static HttpServer server;
    /**
     * Written by the test thread and read by server threads, hence volatile; resetServer restores
     * them before every test.
     */
    private static volatile int code;
    private static volatile String page;
    private static volatile CountDownLatch gate;
    private static final AtomicInteger hits = new AtomicInteger();

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 takes any free port; localStream reads the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", ex -> {
            // Counted before waiting, so a test can see a request has arrived while its reply is
            // still held.
            hits.incrementAndGet();
            try {
                // A latch with count 0 passes at once; the cancel test uses count 1 to hold the
                // reply until it counts down.
                gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the reply still sent, so the exchange is
                // always answered.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The body length is sent even with an error code, so a 404 still carries the page.
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool keeps a held request from blocking other exchanges.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() {
        Host.install();
        resetServer();
    }

    private static void resetServer() {
        code = 200;
        // Default reply: a well-formed status page with code 200, sent without waiting.
        page = "<html><body>4,1,9,50,3,96,Someone - Something</body></html>";
        gate = new CountDownLatch(0);
        hits.set(0);
    }

    @Test
    public void bundledTrackShowsItsTagsAndDescription() throws IOException {
        Audio503109 screen = Host.launch(Audio503109.class).get();
        Playlist list = playlist(screen);
        AudioItem item = list.getItem(0);
        // The retriever's shadow knows an asset by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = screen.getAssets().openFd(list.folder + "/" + item.uri)) {
            // Tags are stored under that key, so the retriever returns them when the screen opens
            // this asset.
            tag(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }

        trackInfo(screen, 0);

        assertTags(infoDialog(), item);
    }

    @Test
    public void remoteFileShowsItsTagsAndDescription() {
        Audio503111 screen = Host.launch(Audio503111.class).get();
        int index = indexOf(screen, AudioItem.Type.REMOTE);
        AudioItem item = playlist(screen).getItem(index);
        // Remote items are keyed by their URL string.
        tag(DataSource.toDataSource(item.uri));

        trackInfo(screen, index);

        assertTags(infoDialog(), item);
    }

    @Test
    public void liveStreamShowsTheServersStatusAndSong() throws IOException {
        Audio503111 screen = Host.launch(Audio503111.class).get();
        int index = indexOf(screen, AudioItem.Type.LIVE_STREAM);
        AudioItem item = playlist(screen).getItem(index);

        trackInfo(screen, index);
        Dialog dialog = infoDialog();

        // Limit 7 keeps any comma inside the song in f[6]. The expectations come from the same
        // page the screen fetched, so nothing is hard-coded; status must be 1, which the dialog
        // shows as online.
        String[] f = standInStatus().split(",", 7);
        assertEquals("1", f[1]);
        // For a stream, the title is followed by two line breaks and the song.
        assertEquals(item.title + NL + NL + f[6], text(dialog, R.id.title_text));
        // The current-listeners line takes f[0] and f[4], the current and unique counts in the
        // parse order.
        assertEquals(screen.getString(R.string.metadata_status_online) + NL
                + screen.getString(R.string.metadata_current_listeners, f[0], f[4]) + NL
                + screen.getString(R.string.metadata_peak_listeners, f[2]) + NL
                + screen.getString(R.string.metadata_max_listeners, f[3]) + NL
                + screen.getString(R.string.metadata_bitrate, f[5]), text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    @Test
    public void aFailedStatusPageIsRememberedAndNotFetchedAgain() {
        Audio503111 screen = Host.launch(Audio503111.class).get();
        int index = indexOf(screen, AudioItem.Type.LIVE_STREAM);
        AudioItem item = playlist(screen).getItem(index);
        // Pointing the item at the test server makes the reply controllable, and code 404 makes
        // the fetch fail.
        item.uri = localStream();
        code = 404;

        trackInfo(screen, index);
        Dialog dialog = infoDialog();
        // The failing URL is remembered in lastBadHtml.
        assertEquals(item.uri, screen.lastBadHtml);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        trackInfo(screen, index);
        dialog = infoDialog();

        // Still one hit after the second request: the remembered URL is not fetched again, and the
        // dialog falls back to title and description without a status section.
        assertEquals(1, hits.get());
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedAndNoPendingItemCloseTheProgress() {
        Audio503109 screen = Host.launch(Audio503109.class).get();
        AudioItem item = playlist(screen).getItem(1);
        // A name absent from the assets, so opening it fails and the dialog shows only title and
        // description.
        item.uri = "missing.ogg";

        trackInfo(screen, 1);
        Dialog dialog = infoDialog();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertFalse(progressShowing());

        // Nothing is pending now: the progress dialog closes again with a message.
        screen.showDialog(3);
        Host.run();
        assertFalse(progressShowing());
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDialogAndItsScrollComeBackAfterRecreation() {
        ActivityController<Audio503109> controller = Host.launch(Audio503109.class);
        AudioItem item = playlist(controller.get()).getItem(2);
        // Three hundred copies make the description tall enough to scroll 500 pixels.
        item.description = String.join("\n", Collections.nCopies(300, item.description));
        trackInfo(controller.get(), 2);
        ScrollView scroll = (ScrollView) infoDialog().findViewById(R.id.scrollview);
        // Queued work runs before scrolling so the scroll view has laid out its content.
        Host.run();
        scroll.scrollTo(0, 500);
        assertEquals(500, scroll.getScrollY());

        // recreate rebuilds the activity; the dialog must come back owned by the new instance with
        // its text and scroll position kept.
        controller.recreate();
        Host.run();

        Dialog dialog = infoDialog();
        assertEquals(controller.get(), dialog.getOwnerActivity());
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertEquals(500, ((ScrollView) dialog.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void audio503113sHelpersFillItsFieldsAndShowItsDialog() {
        Host.install();
        Audio503113 screen = Robolectric.buildActivity(Audio503113.class).setup().get();
        AudioItem item = new AudioItem(localStream(), "Radio", "About the radio", AudioItem.Type.LIVE_STREAM);
        TrackResult tags = new TrackResult();
        tags.artist = "Tone Maker";
        tags.album = "Test Tones";
        tags.year = "2024";

        // The progress dialog is shown first so that each helper can be seen closing it.
        screen.showDialog(3);
        // Calling the listener directly with filled tags must show them just as retriever results
        // would.
        new TrackInfoResultListener(screen, item).onResult(tags);
        assertTags(infoDialog(), item);
        assertFalse(progressShowing());

        // A stream lookup hands the server's status to the screen.
        screen.showDialog(3);
        // A parsed status reaches the screen through the callback, and its bitrate of 96 must
        // appear in the status section.
        new StreamInfoCallback(screen, item).onInfoLoaded(
                StreamInfoTask.parse("<html><body>1,1,1,32,1,96,Someone - Something</body></html>"));
        Dialog dialog = infoDialog();
        assertEquals(item.title + NL + NL + "Someone - Something", text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 96)));
        assertNull(text(dialog, R.id.artist_text));
        assertFalse(progressShowing());

        // ShowTrackInfoRunnable redraws the same dialog with plain info: the song suffix and the
        // status section disappear.
        new ShowTrackInfoRunnable(screen, item).run();
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));

        // The error runnable only shows a toast.
        new TrackInfoErrorRunnable(screen).run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusPageFieldsAreReadInTheirOrder() {
        // Only the text between the body tags is read; the head is skipped and the seventh field
        // keeps its comma.
        TrackResult r = StreamInfoTask.parse(
                "<html><head><title>x</title></head><body>3,1,7,32,2,128,Artist - Song, Part 2</body></html>");
        // Expected order: current, status, peak, max, unique, bitrate.
        assertEquals(Arrays.asList(3, 1, 7, 32, 2, 128), Arrays.asList(r.currentListeners, r.status,
                r.peakListeners, r.maxListeners, r.uniqueListeners, r.bitrate));
        assertEquals("Artist - Song, Part 2", r.getSongTitle());
        // One non-numeric field makes the whole page unparseable, so parse returns null.
        assertNull(StreamInfoTask.parse("<html><body>3,on,7,32,2,128,x</body></html>"));
    }

    @Test
    public void aFailureIsReportedOnTheMainThreadThenTheEmptyResult() throws IOException {
        // A page without status fields fails with -1; code 404 and a port with nothing listening
        // both fail with -3. Each failure is followed by the empty result.
        page = "<html><body>Not a status page</body></html>";
        assertEquals(Arrays.asList("failed " + localStream() + " -1", "empty"), fetch(localStream()));
        code = 404;
        assertEquals(Arrays.asList("failed " + localStream() + " -3", "empty"), fetch(localStream()));
        String closed;
        // Binding and releasing a port leaves an address where the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        assertEquals(Arrays.asList("failed " + closed + " -3", "empty"), fetch(closed));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() {
        Audio503111 screen = Host.launch(Audio503111.class).get();
        int index = indexOf(screen, AudioItem.Type.LIVE_STREAM);
        playlist(screen).getItem(index).uri = localStream();
        gate = new CountDownLatch(1);

        trackInfo(screen, index);
        Host.runUntil(() -> hits.get() == 1);
        // Captured before cancelling, since cancelling clears screen.infoTask.
        InfoTask task = screen.infoTask;
        ShadowDialog.getLatestDialog().cancel();
        Host.run();
        assertNull(screen.infoTask);
        assertFalse(progressShowing());

        // Releasing the held reply lets the task finish; it must end cancelled, show no dialog and
        // not record the URL as bad.
        gate.countDown();
        Host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(task.isCancelled());
        assertNull(shownInfo());
        assertNull(screen.lastBadHtml);
    }

    private static String localStream() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The stand-in server's status line. */
    private static String standInStatus() throws IOException {
        // Reads the status page from the fixed local port that the screen's stream uses, keeping
        // only the text between the body tags; the 6 skips "<body>".
        try (InputStream in = new URL("http://127.0.0.1:18080/7.html").openStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
        }
    }

    /** What a StreamInfoTask hands its callback, and on which thread. */
    private static List<String> fetch(String url) {
        List<String> events = new ArrayList<>();
        new StreamInfoTask(new StreamInfoTask.Callback() {
            @Override
            public void onInfoLoaded(TrackResult result) {
                // The empty result is matched by reference to TrackResult.empty(). onMain marks
                // any callback not on the main looper, so the expected lists also prove the
                // thread.
                events.add(onMain(result == TrackResult.empty() ? "empty" : "status " + result.bitrate));
            }

            @Override
            public void onLoadFailed(String failedUrl, int failure) {
                events.add(onMain("failed " + failedUrl + " " + failure));
            }
        }).execute(url);
        // The non-failure event comes after any failure, so waiting for it leaves both in the
        // list.
        Host.runUntil(() -> events.stream().anyMatch(e -> !e.startsWith("failed")));
        return events;
    }

    private static String onMain(String event) {
        return Looper.myLooper() == Looper.getMainLooper() ? event : event + " (off the main thread)";
    }

    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
    }

    private static void assertTags(Dialog dialog, AudioItem item) {
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals("Tone Maker", text(dialog, R.id.artist_text));
        assertEquals("Test Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    private static Playlist playlist(Activity screen) {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    /** The index of the screen's first item of that type, once its list holds one. */
    private static int indexOf(Activity screen, AudioItem.Type type) {
        // An array lets the lambda store the index; the loop stops at the first match because
        // found[0] is then no longer negative.
        int[] found = {-1};
        Host.runUntil(() -> {
            Playlist list = playlist(screen);
            for (int i = 0; list != null && i < list.size() && found[0] < 0; i++) {
                found[0] = list.getItem(i).type == type ? i : -1;
            }
            return found[0] >= 0;
        });
        return found[0];
    }

    /** Picks "track info" (group 6) in the row menu of the item at index. */
    private static void trackInfo(Activity screen, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    private static Dialog infoDialog() {
        Host.runUntil(() -> shownInfo() != null);
        return shownInfo();
    }

    private static Dialog shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Requiring title_text keeps a progress dialog from being taken for the info dialog.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static boolean progressShowing() {
        // Every shown dialog is checked, since the latest may be the info dialog while a progress
        // dialog is still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The text of a visible TextView, null when its section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
