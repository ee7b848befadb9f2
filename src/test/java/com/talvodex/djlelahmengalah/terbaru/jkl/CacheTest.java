/*
 * Exercises the audio cache end to end under Robolectric. Each test binds or launches through
 * Host, sends service intents, and waits with Host.runUntil for a recorded local broadcast or a
 * state change. Every broadcast the cache, downloader, saver and loader send goes into got through
 * recorder, and await searches that history, so a broadcast that arrived before the wait also
 * counts. setUp and newProcess wipe statics, services and receivers, which lets a test simulate a
 * process restart partway through. Downloads come from local HTTP servers: StandInServer, which
 * Host starts, and slowServer for timing-sensitive cases.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio cache as the screens use it: AudioCacheService bound the way they bind it and started
 * with the DOWNLOAD / DELETE intents they send; Host runs the downloader, loader, saver and
 * updater services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every action and extra name the app uses, so intents built here match the app's
     * own.
     */
    private static final String PKG = "com.talvodex.djlelahmengalah.terbaru.jkl.";
    private static final String EPISODE1 = "http://127.0.0.1:18080/audio/episode1.ogg";
    private static final String EPISODE2 = "http://127.0.0.1:18080/audio/episode2.ogg";
    private static final String[] FILES = {"audio_cache.dat", "Audio503109_cache.dat", "Audio503111_cache.dat", "rt.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast history in arrival order; newProcess clears it, so a wait after a restart sees
     * only new broadcasts.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private String tmpdir;
    private HttpServer slowServer;

    @Before
    public void setUp() {
        // Android points java.io.tmpdir at the app's cache directory; the cache map keeps its files there.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value is saved first and restored in tearDown, because the property is JVM-wide
        // and outlives the test.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        newProcess();
    }

    /** What a new process starts without: the static map registry, the local broadcast receivers, the services. */
    private void newProcess() {
        // reset drops services and statics; install then restarts StandInServer and points the
        // bind hooks at fresh service instances.
        Host.reset();
        Host.install();
        got.clear();
        IntentFilter filter = new IntentFilter();
        // These are the cache service's own results, under the AudioCache.broadcast prefix.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        // Downloader, saver and loader broadcasts, each under its own class prefix.
        for (String action : new String[] {"FileDownloader.broadcast.PROGRESS", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheSaver.broadcast.CANCELLED", "AudioCacheLoader.broadcast.LOADED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(PKG + action);
        }
        // An IntentFilter matches only intents whose categories it holds in full, so this admits
        // broadcasts tagged CATEGORY_DEFAULT as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        System.setProperty("java.io.tmpdir", tmpdir);
        if (slowServer != null) {
            slowServer.stop(0);
        }
    }

    // ---- jobs ----

    @Test
    public void downloadLandsInCacheAndAutoplaysTheTrack() {
        ActivityController<Audio503111> screen = Host.launch(Audio503111.class);
        // Waits until the screen's playlist field is set and lists EPISODE1, because the index
        // below is read from it.
        Host.runUntil(() -> playlist(screen.get()) != null && indexOf(playlist(screen.get()), EPISODE1) >= 0);
        Playlist list = playlist(screen.get());
        AudioCacheService cache = Host.service(AudioCacheService.class);

        // The play intent that the screen hands over with a download.
        Intent play = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", indexOf(list, EPISODE1))
                .putExtra(PKG + "extra.PLAYER_TYPE", 0)
                .putExtra(PKG + "extra.PLAYLIST_ID", list.id)
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 901,
                        Audio503111_PlaylistManager.createLoadIntent(app, "Audio503111_playlist.json"), 0));
        // With autoplay on and the play PendingIntent attached, the test expects the player to
        // start EPISODE1 once the download completes.
        app.startService(download(EPISODE1).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getService(app, 902, play, 0)));

        // The DOWNLOADED broadcast names the stored file in EXTRA_TO_PATH; the map must agree with
        // it and mark the entry pinned and DOWNLOADED.
        Intent done = await(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE1);
        File file = new File(done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertTrue(file.length() > 0);
        assertEquals(file.getPath(), cache.getPath(EPISODE1));
        CacheItem item = cache.getItem(EPISODE1);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);

        AudioService player = Host.service(AudioService.class);
        // Playback starts on the player's own schedule, so the test polls until the current item
        // is EPISODE1 and the player is not stopped.
        Host.runUntil(() -> player.getCurrentItem() != null && EPISODE1.equals(player.getCurrentItem().uri)
                && !player.isStopped());
    }

    @Test
    public void downloadOfCachedUriAnswersAlreadyInCache() {
        bindCache();
        app.startService(download(EPISODE2));
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE2).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // A second download of the same URI must answer ALREADY_IN_CACHE with the same path and
        // leave no download notification behind.
        app.startService(download(EPISODE2));
        assertEquals(path, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, EPISODE2)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The slow server keeps the download running long enough to observe progress and cancel
        // it.
        String uri = slowServer() + "/slow.ogg";
        AudioCacheService cache = bindCache();
        app.startService(download(uri));

        // Progress shows in the download notification while the file comes in.
        await(PKG + "FileDownloader.broadcast.PROGRESS", uri);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // Some bytes must already be counted, and the notification text must be the cache file's
        // name.
        assertTrue(note.extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(new File(cache.getPath(uri)).getName(), String.valueOf(note.extras.get(Notification.EXTRA_TEXT)));

        cache.cancelDownload(uri);
        // Cancellation finishes on the downloader's side, so the test waits for the CANCELLED
        // state before checking the file, the map and the notification.
        Host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() {
        AudioCacheService cache = bindCache();
        app.startService(download(EPISODE1));
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        app.startService(delete(EPISODE1));
        assertEquals(path, await(AudioCacheService.BROADCAST_DELETED, EPISODE1).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(EPISODE1));

        // A cached entry whose file can't be deleted (a directory that isn't empty).
        File dir = new File(app.getCacheDir(), "undeletable");
        new File(dir, "inside").mkdirs();
        // The entry points straight at the directory; deleting a directory that still has a child
        // fails, which forces the error path.
        cache.cacheMap.setPath(EPISODE2, dir.getPath());
        cache.cacheMap.setPinned(EPISODE2, true);
        app.startService(delete(EPISODE2));
        // The error broadcast is matched on EXTRA_FILE rather than EXTRA_FROM_URI.
        Intent error = await(AudioCacheService.BROADCAST_ERROR, AudioCacheService.EXTRA_FILE, EPISODE2);
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(dir.exists());
    }

    @Test
    public void cacheMapSurvivesAServiceRestart() {
        bindCache();
        app.startService(download(EPISODE2));
        String path = await(AudioCacheService.BROADCAST_DOWNLOADED, EPISODE2).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Waits until the map has been written to disk; restarting earlier could lose the EPISODE2
        // entry.
        await(AudioCacheService.BROADCAST_SAVED, null);

        // A new process: a new service instance that loads audio_cache.dat again.
        newProcess();
        AudioCacheService cache = bindCache();
        // The new service instance must announce that it read the file before the checks run.
        await(AudioCacheService.BROADCAST_LOADED, null);
        assertTrue(cache.isCached(EPISODE2));
        assertEquals(path, cache.getPath(EPISODE2));
    }

    @Test
    public void screenCacheFileIsMergedOnceWhenTheScreenBinds() throws Exception {
        String old = "http://127.0.0.1:18080/audio/old.ogg";
        // The screen's own cache file exists before the screen starts, as if left by an earlier
        // run.
        screenCacheFile(old);

        ActivityController<Audio503109> screen = Host.launch(Audio503109.class);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Merging is complete once the entry reaches the shared map and the screen's file has been
        // removed.
        Host.runUntil(() -> cache.hasEntry(old) && !app.getFileStreamPath("Audio503109_cache.dat").exists());
        assertTrue(cache.isCached(old));
        assertTrue(AudioCacheService.getMap("audio_cache.dat").isCached(old));

        // Binding again does not merge the screen's file a second time.
        String later = "http://127.0.0.1:18080/audio/later.ogg";
        screenCacheFile(later);
        // A full stop and restart makes the screen bind again. Because the file was already
        // merged, the new entry must stay out and the file must remain.
        screen.pause().stop().restart().resume();
        // Uses Host.run, not runUntil, because there is no state to wait for, only pending work to
        // drain.
        Host.run();
        assertFalse(cache.hasEntry(later));
        assertTrue(app.getFileStreamPath("Audio503109_cache.dat").exists());
    }

    @Test
    public void screenSyncUnpinsAnEntryWhoseFileIsGoneAndRedraws() throws Exception {
        ActivityController<Audio503109> screen = Host.launch(Audio503109.class);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        Playlist list = playlist(screen.get());
        String gone = list.getItem(0).uri;
        String kept = list.getItem(1).uri;
        File keptFile = new File(app.getCacheDir(), "kept.ogg");
        keptFile.createNewFile();
        // gone points at a file that is never created and kept at one that exists; both entries
        // are pinned.
        cache.cacheMap.setPath(gone, new File(app.getCacheDir(), "gone.ogg").getPath());
        cache.cacheMap.setPinned(gone, true);
        cache.cacheMap.setPath(kept, keptFile.getPath());
        cache.cacheMap.setPinned(kept, true);

        AtomicBoolean redrawn = new AtomicBoolean();
        RecyclerView recycler = screen.get().findViewById(R.id.recycler);
        // Registered before the screen resumes so that the redraw triggered by the sync is caught.
        recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn.set(true);
            }
        });
        // The screen comes back to the front: it binds the cache again and syncs.
        screen.pause().stop().restart().resume();
        // Both the redraw and the unpinning of gone must happen, while kept must keep its entry.
        Host.runUntil(() -> redrawn.get() && !cache.isCached(gone));
        assertTrue(cache.isCached(kept));
    }

    // ---- rules ----

    @Test
    public void mapMergeKeepsTheNewerEntriesAndStatusChangesAreReported() {
        List<String> reported = new ArrayList<>();
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setStatus("a", CacheItem.CacheState.ERROR);
        loaded.setPath("b", "/b");
        AudioCacheMap current = new AudioCacheMap(null);
        current.setPinned("a", true);
        current.setStatus("a", CacheItem.CacheState.DOWNLOADED);

        // A status change alone (no file) keeps the loaded entry's file and pin.
        loaded.setPinned("d", true);
        loaded.setPath("d", "/d");
        current.setStatus("d", CacheItem.CacheState.PLAYING);

        // Merging current into loaded: a takes current's pin and DOWNLOADED over loaded's ERROR,
        // and b stays as loaded had it. d keeps loaded's path and pin but takes PLAYING.
        loaded.mergeFrom(current);
        assertTrue(loaded.isCached("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus("a"));
        assertEquals("/b", loaded.getPath("b"));
        assertTrue(loaded.isCached("d"));
        assertEquals("/d", loaded.getPath("d"));
        assertEquals(CacheItem.CacheState.PLAYING, loaded.getStatus("d"));

        // Set after the merge, so only the later status change reaches the listener; setStatus
        // alone must also create the entry.
        loaded.statusListener = (key, status) -> reported.add(key + "=" + status);
        loaded.setStatus("c", CacheItem.CacheState.QUEUED);
        assertTrue(loaded.contains("c"));
        assertEquals("[c=QUEUED]", reported.toString());
    }

    @Test
    public void downloadErrorsLeaveNoFileAndReleaseTheNotification() throws Exception {
        String missing = slowServer() + "/missing.ogg";
        String unreachable;
        // Port 0 yields a free port; closing the socket before use leaves no listener there, so
        // the download cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/x.ogg";
        }
        // A page served in place of the audio is refused like a missing file and an unreachable host.
        String page = "http://127.0.0.1:18080/page.html";
        AudioCacheService cache = bindCache();
        app.startService(download(page));
        // The page's error is awaited on its own so that its text can be checked before the other
        // two errors are recorded.
        Host.runUntil(() -> cache.getItem(page).state == CacheItem.CacheState.ERROR);
        assertTrue(errorText().contains("text/html"));
        app.startService(download(missing));
        app.startService(download(unreachable));

        // Each failed URI must end in ERROR, with no map entry and no file at the path the cache
        // chose for it.
        for (String uri : new String[] {page, missing, unreachable}) {
            Host.runUntil(() -> cache.getItem(uri).state == CacheItem.CacheState.ERROR);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
        // The missing file's 404 status must appear in the error text.
        assertTrue(errorText().contains("404"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void saverAndLoaderReportWhatTheyCannotDo() throws Exception {
        // No map to save; a missing file; a file that is not a cache map.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(AudioCacheService.EXTRA_FILENAME, "none.dat"));
        await(PKG + "AudioCacheSaver.broadcast.CANCELLED", null);
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "none.dat"));
        await(PKG + "AudioCacheLoader.broadcast.FILE_NOT_FOUND", null);
        try (OutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes("UTF-8"));
        }
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "bad.dat"));
        await(PKG + "AudioCacheLoader.broadcast.ERROR", null);
        // A map that fails to load must not be registered under its file name.
        assertNull(AudioCacheService.getMap("bad.dat"));
    }

    // ---- helpers ----

    /** Binds the cache service as the screens do, and names the current cache file as they do on connect. */
    private AudioCacheService bindCache() {
        // connect creates missing service instances, so after newProcess the bind below reaches a
        // new service.
        Host.install();
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires the binder to be a ServiceBinder holding an AudioCacheService.
                bound[0] = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                bound[0].setCurrent("audio_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Runs the host until the connection callback has filled bound[0].
        Host.runUntil(() -> bound[0] != null);
        return bound[0];
    }

    private Intent download(String uri) {
        // Autoplay is set false explicitly; the autoplay test overrides the same extra with true.
        return new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
    }

    private Intent delete(String uri) {
        return new Intent(AudioCacheService.ACTION_DELETE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private Intent await(String action, String uri) {
        return await(action, AudioCacheService.EXTRA_FROM_URI, uri);
    }

    /** Runs the host until a broadcast with the action (and the extra's value, unless null) arrives. */
    private Intent await(String action, String extra, String value) {
        Intent[] found = new Intent[1];
        // Searches the whole history on every poll and returns the first match, so a broadcast
        // that came before this call also satisfies it.
        Host.runUntil(() -> {
            for (Intent intent : got) {
                if (action.equals(intent.getAction()) && (value == null || value.equals(intent.getStringExtra(extra)))) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The downloader's error texts, which the service passes on in ERROR_MESSAGE. */
    private String errorText() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : got) {
            if (AudioCacheService.BROADCAST_ERROR.equals(intent.getAction())) {
                text.append(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE)).append('\n');
            }
        }
        return text.toString();
    }

    /** A pinned, downloaded entry in the screen's own cache file. */
    private void screenCacheFile(String uri) throws Exception {
        // The name comes from the URI's hash, so each call makes its own file in the cache
        // directory.
        File file = new File(app.getCacheDir(), "screen-" + uri.hashCode() + ".ogg");
        file.createNewFile();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, file.getPath());
        map.setPinned(uri, true);
        map.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // Written under the screen's file name, which the screen-merge test expects the service to
        // fold in and delete.
        map.write(app, "Audio503109_cache.dat");
    }

    private static Playlist playlist(Object screen) {
        // Reads the screen's private playlist field by reflection.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private static int indexOf(Playlist list, String uri) {
        for (int i = 0; i < list.size(); i++) {
            if (uri.equals(list.getItem(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A local server whose /slow.ogg trickles audio in small pieces and whose other paths answer 404. */
    private String slowServer() throws Exception {
        // Port 0 picks a free port, and the cached pool gives each request its own thread so a
        // slow transfer does not block others.
        slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slowServer.setExecutor(Executors.newCachedThreadPool());
        slowServer.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/slow.ogg")) {
                // Length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            // 400 chunks of 4096 bytes, 1,638,400 in all, with 50 ms between chunks, take about 20
            // s. That is beyond runUntil's 10 s limit, so the download is still running when a
            // test acts on it.
            exchange.sendResponseHeaders(200, 400 * 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 400; i++) {
                    out.write(new byte[4096]);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // The client went away.
            }
        });
        slowServer.start();
        return "http://127.0.0.1:" + slowServer.getAddress().getPort();
    }
}
