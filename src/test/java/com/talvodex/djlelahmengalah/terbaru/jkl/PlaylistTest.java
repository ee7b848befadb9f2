/*
 * Checks the playlists behind both screens and the four playlist manager services. This covers
 * loading, expanding from resource arrays, saving to the app's files directory, error and cancel
 * reports, the age rule for loaded files, the file's fields, shuffle order and feed fetching.
 * Manager bundles each service's class, action prefix, static playlist slot and status reader, so
 * one loop runs the same script on all four. Recorder listens on a prefix and keeps the short kind
 * of each broadcast. Commands go through send, which starts the service and runs Host. The cancel
 * test instead uses a ServiceController whose command looper it idles by hand.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The playlist: both screens' lists, the four playlist managers, the file, feeds and stepping. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String AUDIO = "com.talvodex.djlelahmengalah.terbaru.jkl.";
    /**
     * Extras share one name across the four managers, AUDIO + "PlaylistManager.extra." + key,
     * while each manager's actions and broadcasts use its own prefix.
     */
    private static final String EXTRA = AUDIO + "PlaylistManager.extra.";
    private static final String STREAM = "http://127.0.0.1:18080/stream";
    /**
     * Titles expected at rows 0 and 1 once a list has been expanded from Audio503111's resource
     * arrays.
     */
    private static final String EPISODE_1 = "Episode 1: Square Waves";
    private static final String EPISODE_2 = "Episode 2: Sawtooth Waves";

    /** One playlist manager: its class, prefix, static slot and status query. */
    private static final class Manager {
        final Class<? extends Service> cls;
        final String prefix;
        /**
         * setSlot and slot write and read the manager's static playlist; tests set it to null so
         * that the next LOAD has to read the file.
         */
        final Consumer<Playlist> setSlot;
        final Supplier<Playlist> slot;
        /**
         * Reads the manager's stored status through a context; status() applies it to the
         * application.
         */
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> cls, String prefix, Consumer<Playlist> setSlot,
                Supplier<Playlist> slot, Function<ContextWrapper, PlaylistStatus> status) {
            this.cls = cls;
            this.prefix = prefix;
            this.setSlot = setSlot;
            this.slot = slot;
            this.status = status;
        }

        PlaylistStatus status() {
            return status.apply(app());
        }

        /**
         * Builds an explicit intent to the manager's class, e.g. intent("LOAD") gives the action
         * prefix + "action.LOAD".
         */
        Intent intent(String action) {
            return new Intent(prefix + "action." + action, null, app(), cls);
        }
    }

    /**
     * The managers name their accessors differently (setLoadedPlaylist here, getPrefix for
     * Audio503111), so each Manager is given its own method references.
     */
    private static final Manager M74 = new Manager(Audio503074_PlaylistManager.class,
            Audio503074_PlaylistManager.getActionPrefix(), Audio503074_PlaylistManager::setCurrentPlaylist,
            Audio503074_PlaylistManager::getCurrentPlaylist, Audio503074_PlaylistManager::readStatus);
    private static final Manager M09 = new Manager(Audio503109_PlaylistManager.class,
            Audio503109_PlaylistManager.getActionPrefix(), Audio503109_PlaylistManager::setLoadedPlaylist,
            Audio503109_PlaylistManager::getLoadedPlaylist, Audio503109_PlaylistManager::readStatus);
    private static final Manager M11 = new Manager(Audio503111_PlaylistManager.class,
            Audio503111_PlaylistManager.getPrefix(), Audio503111_PlaylistManager::setCurrentPlaylist,
            Audio503111_PlaylistManager::getCurrentPlaylist, Audio503111_PlaylistManager::readStatus);
    private static final Manager M13 = new Manager(Audio503113_PlaylistManager.class,
            Audio503113_PlaylistManager.getActionPrefix(), Audio503113_PlaylistManager::setCurrentPlaylist,
            Audio503113_PlaylistManager::getCurrentPlaylist, Audio503113_PlaylistManager::readStatus);
    private static final Manager[] MANAGERS = {M74, M09, M11, M13};

    /** Records one manager's broadcasts by their last name segment (LOADED, SAVED, ERROR...). */
    private static final class Recorder extends BroadcastReceiver {
        /**
         * kinds and intents grow together, so the same index refers to the same broadcast in both.
         */
        final List<String> kinds = new ArrayList<>();
        final List<Intent> intents = new ArrayList<>();

        Recorder(Manager manager) {
            // Listens for the five broadcast names under this manager's prefix, in the default
            // category only.
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(manager.prefix + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Keeps the text after the last dot, minus PLAYLIST_: prefix +
            // "broadcast.PLAYLIST_NOT_LOADED" becomes NOT_LOADED, while ERROR stays ERROR.
            kinds.add(action.substring(action.lastIndexOf('.') + 1).replace("PLAYLIST_", ""));
            intents.add(intent);
        }

        /**
         * Throws when nothing has been recorded yet.
         */
        Intent last() {
            return intents.get(intents.size() - 1);
        }

        String lastExtra(String key) {
            return last().getStringExtra(EXTRA + key);
        }

        /**
         * Clears both lists together so their indexes keep matching.
         */
        void clear() {
            kinds.clear();
            intents.clear();
        }
    }

    @Before
    public void newProcess() {
        Host.install();
    }

    // Jobs

    @Test
    public void audio503109RowTapPlaysThatTrack() {
        Activity activity = Host.launch(Audio503109.class).get();
        RecyclerView list = list(activity);
        // Audio503109's list is built in, so its rows are there right after launch.
        assertEquals("Middle Tone", rowTitle(list, 1));

        row(list, 1).performClick();
        Host.run();

        // The rows redraw on the service's state broadcast and mark the playing one.
        assertEquals("track2.ogg", Host.service(AudioService.class).getCurrentItem().uri);
        // Lays the list out again so the rebinds caused by the state broadcast are applied before
        // the marker is read.
        layout(list);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.playlist_row_current).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.playlist_row_current).getVisibility());

        // A long press opens the row's context menu, its entries carrying the row's index.
        assertTrue(row(list, 2).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("High Tone", shadowOf(menu).getTitle().toString());
        // The first entry's id is the row index, 2, which is how a selected entry maps back to its
        // row.
        assertEquals(2, ((MenuItem) menu.getListView().getAdapter().getItem(0)).getItemId());
    }

    @Test
    public void audio503111ExpandsItsFeedSavesItAndLoadsItFreshWithin24Hours() {
        Recorder recorder = new Recorder(M11);
        ActivityController<Audio503111> first = Host.launch(Audio503111.class);
        // With no saved file the first broadcast is NOT_LOADED with status NOT_FOUND; the feed is
        // then expanded and saved.
        Host.runUntil(() -> recorder.kinds.contains("SAVED"));
        assertEquals("NOT_LOADED", recorder.kinds.get(0));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), recorder.intents.get(0).getStringExtra(EXTRA + "STATUS"));
        assertTrue(recorder.kinds.contains("EXPANDED"));
        assertListShowsFeed(list(first.get()));
        // The save goes to the app's files directory under Audio503111_playlist.json.
        assertTrue(new File(app().getFilesDir(), "Audio503111_playlist.json").isFile());
        // A rotation shows the list the manager holds.
        first.recreate();
        Host.run();
        assertListShowsFeed(list(first.get()));

        first.pause().stop().destroy();
        Host.run();
        // Clearing the static slot makes the second launch read the file just saved; the file is
        // fresh, so the list loads without an expansion.
        M11.setSlot.accept(null);
        recorder.clear();
        ActivityController<Audio503111> second = Host.launch(Audio503111.class);
        Host.runUntil(() -> list(second.get()).getAdapter() != null && list(second.get()).getAdapter().getItemCount() == 3);
        assertEquals("LOADED", recorder.kinds.get(0));
        assertFalse(recorder.kinds.contains("EXPANDED"));
        assertListShowsFeed(list(second.get()));
    }

    @Test
    public void refreshMenuReExpandsTheList() {
        Recorder recorder = new Recorder(M11);
        ActivityController<Audio503111> controller = Host.launch(Audio503111.class);
        Host.runUntil(() -> recorder.kinds.contains("SAVED"));
        recorder.clear();

        // clickMenuItem returns true when the click was handled.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.refresh));
        // The refresh item turns into a spinner while the list expands.
        MenuItem refresh = ReflectionHelpers.getField(controller.get(), "refreshMenuItem");
        assertNotNull(refresh.getActionView());
        Host.runUntil(() -> recorder.kinds.contains("SAVED"));
        // Once SAVED arrives the spinner is gone; the first broadcast after clear is EXPANDED, so
        // a refresh expands again instead of loading the file.
        assertNull(refresh.getActionView());
        assertEquals("EXPANDED", recorder.kinds.get(0));
        assertEquals(PlaylistStatus.SAVED, M11.status());
        assertListShowsFeed(list(controller.get()));
    }

    @Test
    public void eachManagerLoadsExpandsSavesAndReportsItsErrors() {
        for (Manager m : MANAGERS) {
            Recorder recorder = new Recorder(m);
            // Each manager works on its own file, e.g. Audio503074_PlaylistManager.json, so one
            // manager's run never finds another's file.
            String file = m.cls.getSimpleName() + ".json";

            // LOAD without a FILENAME extra fails as ERROR_LOADING and is broadcast as ERROR.
            send(m.intent("LOAD"));
            assertEquals(m.prefix, PlaylistStatus.ERROR_LOADING, m.status());
            assertEquals("ERROR", recorder.kinds.get(0));
            assertEquals(PlaylistStatus.ERROR_LOADING.name(), recorder.lastExtra("STATUS"));

            // A file name with no file behind it gives NOT_FOUND; it is broadcast as NOT_LOADED,
            // carrying the status and the file name.
            send(m.intent("LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(m.prefix, PlaylistStatus.NOT_FOUND, m.status());
            assertEquals("NOT_LOADED", recorder.kinds.get(1));
            assertEquals(PlaylistStatus.NOT_FOUND.name(), recorder.lastExtra("STATUS"));
            assertEquals(file, recorder.lastExtra("FILENAME"));

            // Before any playlist is placed in the slot, EXPAND ends as ERROR_EXPANDING and SAVE
            // as ERROR_SAVING, each broadcast as ERROR.
            send(expandIntent(m, file));
            assertEquals(PlaylistStatus.ERROR_EXPANDING, m.status());
            send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", file));
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status());
            assertEquals("[ERROR, NOT_LOADED, ERROR, ERROR]", recorder.kinds.toString());

            recorder.clear();
            // An empty playlist with id "template" goes into the slot. Expanding fills it to three
            // tracks from the resource arrays and then saves it, as SAVE_AFTER_EXPANDING asks.
            Playlist template = new Playlist.PlaylistBuilder(app()).build();
            template.id = "template";
            m.setSlot.accept(template);
            // An autoplay waiting for this list plays its track from the expanded list.
            send(new Intent(AUDIO + "audio.action.PLAY", null, app(), AudioService.class)
                    .putExtra(AUDIO + "extra.PLAYLIST_ID", "template").putExtra(AUDIO + "extra.TRACK_INDEX", 1));
            // The player must end up holding the very object in the slot, at the index 1 the
            // earlier PLAY asked for.
            send(expandIntent(m, file));
            assertEquals("[EXPANDED, SAVED]", recorder.kinds.toString());
            assertEquals("template", recorder.intents.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.SAVED, m.status());
            assertEquals(3, m.slot.get().size());
            AudioService player = Host.service(AudioService.class);
            assertSame(m.slot.get(), player.getPlaylist());
            assertEquals(1, player.getPlaylist().getCurrentIndex());
            // Stops the player and detaches its list, so the next manager in the loop starts with
            // no player playlist.
            send(new Intent(AUDIO + "audio.action.STOP", null, app(), AudioService.class));
            player.setPlaylist(null);

            recorder.clear();
            m.setSlot.accept(null);
            // With the slot cleared, LOAD reads the file just saved; it is FRESH, keeps the
            // template id and has the first episode at row 0.
            send(m.intent("LOAD").putExtra(EXTRA + "FILENAME", file));
            assertEquals(PlaylistStatus.FRESH, m.status());
            assertEquals("[LOADED]", recorder.kinds.toString());
            assertEquals("template", recorder.lastExtra("PLAYLIST_ID"));
            assertEquals(file, recorder.lastExtra("FILENAME"));
            assertEquals(EPISODE_1, m.slot.get().getItem(0).title);

            recorder.clear();
            // SAVE writes the slot's list under any name it is given, here copy.json.
            send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
            assertEquals("[SAVED]", recorder.kinds.toString());
            assertTrue(new File(app().getFilesDir(), "copy.json").isFile());
        }
    }

    @Test
    public void cancelMakesEachManagerReportLaterLoadsAndExpansionsCancelled() {
        for (Manager m : MANAGERS) {
            Recorder recorder = new Recorder(m);
            m.setSlot.accept(new Playlist.PlaylistBuilder(app()).build());
            // Built directly instead of using send, so commands only queue until idleWorker runs
            // them; that puts the CANCEL in place before the LOAD is handled.
            ServiceController<? extends Service> controller = Robolectric.buildService(m.cls).create();
            controller.withIntent(m.intent("CANCEL")).startCommand(0, 1);
            controller.withIntent(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json")).startCommand(0, 2);
            idleWorker(controller);
            // After a CANCEL the LOAD reports CANCELLED_LOADING, not NOT_FOUND, although none.json
            // does not exist.
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status());
            controller.withIntent(expandIntent(m, "none.json")).startCommand(0, 3);
            idleWorker(controller);
            // Idles the main looper so the broadcasts sent from the command looper reach the
            // recorder.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> errors = new ArrayList<>();
            for (Intent intent : recorder.intents) {
                errors.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
            assertEquals(m.prefix, "ERROR", recorder.kinds.get(0));
            assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.get(0));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(1));
            assertFalse(recorder.kinds.contains("EXPANDED"));
            // Destroys the service so the next manager in the loop gets a fresh controller.
            controller.destroy();
        }
    }

    // Rules

    @Test
    public void loadAgeCheckTakesFilesUpTo24HoursOldAndRejectsOlderOrFutureOnes() throws Exception {
        Recorder recorder = new Recorder(M09);
        // One hour in ms. A file one hour old loads as FRESH. Ages of 25 hours and minus one hour
        // (a timestamp in the future) both give STALE, broadcast as NOT_LOADED.
        long hour = 3600 * 1000L;
        writePlaylistFile("list.json", System.currentTimeMillis() - hour);
        send(M09.intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PlaylistStatus.FRESH, M09.status());

        for (long age : new long[] {25 * hour, -hour}) {
            // Each round rewrites only the JSON's timestamp field, and that value alone decides
            // FRESH or STALE here.
            writePlaylistFile("list.json", System.currentTimeMillis() - age);
            send(M09.intent("LOAD").putExtra(EXTRA + "FILENAME", "list.json"));
            assertEquals(PlaylistStatus.STALE, M09.status());
            assertEquals("NOT_LOADED", recorder.kinds.get(recorder.kinds.size() - 1));
            assertEquals(PlaylistStatus.STALE.name(), recorder.lastExtra("STATUS"));
        }

        // The load intent the player keeps has no age limit.
        send(Audio503109_PlaylistManager.createLoadIntent(app(), "list.json"));
        assertEquals(PlaylistStatus.FRESH, M09.status());
    }

    @Test
    public void playlistFileKeepsEverythingAReloadNeeds() throws Exception {
        Playlist playlist = threeTracks();
        playlist.title = "Tones";
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "2020";
        long before = System.currentTimeMillis();
        // Saving stamps the current time; the loader's timestamp must lie between before and the
        // moment it is read.
        new Playlist.PlaylistLoader(playlist).save(app(), "round.json");

        // open already parses the file: the broken file below is flagged as failed right after
        // open, before any readPlaylist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app(), "round.json");
        Playlist read = loader.readPlaylist(app());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The id and folder come from threeTracks' builder (id "list", path "folder/sub"); the
        // title is the one set above.
        assertEquals("list", read.id);
        assertEquals("Tones", read.title);
        assertEquals("folder/sub", read.folder);
        assertEquals(AudioService.PlaybackState.Paused, read.playerState);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(3, read.size());
        for (int i = 0; i < 3; i++) {
            AudioItem item = read.getItem(i);
            // isSameAs compares the items; descriptions are checked separately as well.
            assertTrue(item.isSameAs(playlist.getItem(i)));
            assertEquals(playlist.getItem(i).description, item.description);
        }
        // The asset, remote and live_stream types all survive the round trip.
        assertTrue(read.getItem(0).isAsset());
        assertTrue(read.getItem(1).isRemote() && !read.getItem(1).type.isLiveStream());
        assertTrue(read.getItem(2).type.isLiveStream());
        assertEquals("Artist", read.getItem(1).artist);
        assertEquals("Album", read.getItem(1).album);
        assertEquals("2020", read.getItem(1).year);

        // A file that is not JSON fails at open, and each manager in the loop reports
        // ERROR_LOADING for it.
        Files.write(new File(app().getFilesDir(), "broken.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.open(app(), "broken.json");
        assertTrue(broken.isFailed());
        for (Manager m : new Manager[] {M09, M11, M13}) {
            send(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
            assertEquals(m.prefix, PlaylistStatus.ERROR_LOADING, m.status());
        }
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndVisitsEachTrackOnce() {
        // Eight asset tracks, a to h, whose title and description arrays hold only null entries.
        Playlist playlist = new Playlist.PlaylistBuilder("many", null).addTracks(
                new String[] {"a", "b", "c", "d", "e", "f", "g", "h"}, new String[8], new String[8],
                new String[] {"asset", "asset", "asset", "asset", "asset", "asset", "asset", "asset"}).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(5);
        // Shuffling with index 5 current must put track 5 first in the shuffled order.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>();
        order.add(playlist.getCurrentIndex());
        // Manual next walks the order until it returns false at the end; eight entries, all
        // distinct, show each track came exactly once.
        while (playlist.next(Playlist.AdvanceSource.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(5, (int) order.get(0));
        assertEquals(8, new HashSet<>(order).size());
        assertEquals(8, order.size());
        // previous walks the same order backwards and returns false once back at the first entry.
        for (int i = order.size() - 2; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(order.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
        assertFalse(playlist.previous());
    }

    @Test
    public void expandingFailsOnAFailedFetchOrACancel() throws Exception {
        // A single podcast track whose feed cannot be fetched makes build return null.
        String[] one = {""};
        assertNull(new Playlist.PlaylistBuilder("id", "Title").addTracks(
                new String[] {"http://127.0.0.1:18080/missing.xml"}, one, one, new String[] {"podcast"}).build());

        // A cancel stops a fetch that is waiting for a server that never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With a backlog of 1 on the loopback address, the server accepts the connection but
            // never writes, so the fetch blocks while reading.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title").addTracks(
                    new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/feed.xml"}, one, one,
                    new String[] {"podcast"});
            // build runs on its own thread because it blocks. The test thread waits for the
            // accept, gives the request 200 ms, then cancels.
            FutureTask<Playlist> build = new FutureTask<>(builder::build);
            new Thread(build).start();
            try (Socket accepted = silent.accept()) {
                Thread.sleep(200);
                builder.cancel();
                // After cancel, build must return null within 5 seconds; if it does not, get
                // throws TimeoutException and the test fails.
                assertNull(build.get(5, TimeUnit.SECONDS));
                assertTrue(builder.isCancelled());
            }
        }
    }

    // Helpers

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the service with the intent, then runs Host so the command and its broadcasts are
     * handled before the caller checks.
     */
    private static void send(Intent intent) {
        app().startService(intent);
        Host.run();
    }

    /**
     * Every manager expands from Audio503111's resource arrays, so all four get the same three
     * rows; SAVE_AFTER_EXPANDING makes a successful expand end with SAVED.
     */
    private static Intent expandIntent(Manager m, String file) {
        return m.intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio503111_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio503111_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio503111_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio503111_track_types)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Reads the service's mServiceLooper field and runs everything queued on it, which is where
     * the controller-started commands wait.
     */
    private static void idleWorker(ServiceController<? extends Service> controller) {
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
    }

    /**
     * The builder's path becomes the playlist's folder and its id the playlist's id, which the
     * round-trip test reads back.
     */
    private static Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        builder.path = "folder/sub";
        builder.id = "list";
        return builder.addTracks(new String[] {"one.ogg", "http://127.0.0.1:18080/audio/episode1.ogg", STREAM},
                new String[] {"One", "Two", "Three"}, new String[] {"First", "Second", "Third"},
                new String[] {"asset", "remote", "live_stream"}).build();
    }

    /**
     * Saves a real three-track file, then replaces only its timestamp, so a test sets the file's
     * age without touching the clock.
     */
    private static void writePlaylistFile(String name, long timestamp) throws Exception {
        new Playlist.PlaylistLoader(threeTracks()).save(app(), name);
        File file = new File(app().getFilesDir(), name);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", timestamp);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Uses the holder when it is already laid out, otherwise lays the list out at 1080x1920 and
     * looks again; fails the test if the position is still not shown.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            layout(list);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull(holder);
        return holder.itemView;
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.playlist_row_title)).getText().toString();
    }

    /**
     * An expanded list has three rows: the two episodes, then Tone Radio.
     */
    private static void assertListShowsFeed(RecyclerView list) {
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(EPISODE_1, rowTitle(list, 0));
        assertEquals(EPISODE_2, rowTitle(list, 1));
        assertEquals("Tone Radio", rowTitle(list, 2));
    }
}
