/*
 * Checks the audio player end to end through the two list screens. Each test launches a screen
 * with Host, then taps rows, buttons, the repeat and shuffle indicators or menu items. It then
 * checks AudioService's state and playlist index, and the texts the screen shows. Host.install
 * runs before every test. Every helper that touches the UI ends with Host.run, so the service
 * commands and broadcasts a tap causes are handled before an assertion looks. Time moves only
 * through idle, which advances the main looper's clock; one test also sets ShadowMediaPlayer's
 * media info to control preparation and duration.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The player on both screens: their controls and menus drive the real AudioService through Host. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the app's broadcast actions and extras as the tests spell them, e.g. P +
     * "broadcast.STATE_CHANGED"; the broadcast test strips it off again to compare short names.
     */
    private static final String P = "com.talvodex.djlelahmengalah.terbaru.jkl.";
    private static final AudioService.PlaybackState STOPPED = AudioService.PlaybackState.Stopped;
    private static final AudioService.PlaybackState PREPARING = AudioService.PlaybackState.Preparing;
    private static final AudioService.PlaybackState PLAYING = AudioService.PlaybackState.Playing;
    private static final AudioService.PlaybackState PAUSED = AudioService.PlaybackState.Paused;

    @Before
    public void newProcess() {
        Host.install();
    }

    @Test
    public void aTappedRowPlaysPausesResumesAndStopsFromTheMenu() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        AudioService s = service();
        tapRow(a, 1);
        assertEquals(PLAYING, s.getState());
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertEquals(s.getPlaylist().getItem(1).title, text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The time label shows whole seconds, so 5500 ms of clock time must read 0:05.
        idle(5500);
        assertEquals("0:05", text(a, R.id.time_current));

        tap(a, R.id.pause);
        assertEquals(PAUSED, s.getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        tap(a, R.id.play);
        assertEquals(PLAYING, s.getState());
        // Checks for at least 5000 ms rather than an exact value: after resuming, the position
        // only has to be no earlier than where the pause held it.
        assertTrue("resumed where it paused", s.getCurrentPosition() >= 5000);

        menu(a, R.id.stop);
        assertEquals(STOPPED, s.getState());
        assertEquals("0:00", text(a, R.id.time_current));
        // Stopping resets the clock label to 0:00 and empties the title label.
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void nextAndPreviousAtTheListEndsFollowTheRepeatMode() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        AudioService s = service();
        // Row 2 is the last of the three tracks, so with repeat off next has nowhere to go and the
        // index stays 2.
        tapRow(a, 2);
        tap(a, R.id.next);
        assertEquals("repeat off: the last track stays", 2, s.getPlaylist().getCurrentIndex());
        tap(a, R.id.indicator_repeat); // one track: a manual next still wraps
        tap(a, R.id.next);
        assertEquals(0, s.getPlaylist().getCurrentIndex());
        // Under repeat-one, prev from the first track wraps to the last track as well.
        tap(a, R.id.prev);
        assertEquals(2, s.getPlaylist().getCurrentIndex());
        tap(a, R.id.indicator_repeat); // all tracks
        tap(a, R.id.next);
        assertEquals(0, s.getPlaylist().getCurrentIndex());
        tap(a, R.id.indicator_repeat); // off
        // With repeat off again, prev at index 0 stays at 0; next then steps normally to 1 and
        // keeps playing.
        tap(a, R.id.prev);
        assertEquals(0, s.getPlaylist().getCurrentIndex());
        tap(a, R.id.next);
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertEquals(PLAYING, s.getState());
        assertEquals(s.getPlaylist().getItem(1).title, text(a, R.id.track_title));
    }

    @Test
    public void shuffledNextVisitsEveryTrackOnce() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        AudioService s = service();
        tapRow(a, 1);
        tap(a, R.id.indicator_shuffle);
        // The tapped index 1 is counted as seen from the start, so the two shuffled nexts must
        // reach the other two tracks for the set to become {0,1,2}.
        Set<Integer> seen = new HashSet<>(Arrays.asList(1));
        for (int i = 0; i < 2; i++) {
            tap(a, R.id.next);
            seen.add(s.getPlaylist().getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        int last = s.getPlaylist().getCurrentIndex();
        // A third next finds no unvisited track and, with repeat off, leaves the index where it
        // was.
        tap(a, R.id.next);
        assertEquals("repeat off ends the shuffled order", last, s.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatChoicesShowAndSurviveARestart() {
        ActivityController<Audio503109> c = Host.launch(Audio503109.class);
        Audio503109 a = c.get();
        // One tap moves the repeat indicator to repeat-one, which shows both as a toast and as the
        // icon's drawable resource.
        tap(a, R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        ImageView repeat = a.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
        // The shuffle indicator's state shows only through its color filter, so the filter before
        // the tap is kept and compared with the one after.
        Object filterBefore = shuffle.getColorFilter();
        tap(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertFalse(filterBefore.equals(shuffle.getColorFilter()));
        // The menu sets repeat-all directly instead of stepping the indicator through its cycle.
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);

        // The screen is destroyed and Host reset, so after the relaunch the repeat and shuffle
        // modes have to come back through the restarted service's playlist.
        c.pause().stop().destroy();
        Host.reset();
        Host.launch(Audio503109.class);
        Playlist restarted = service().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, restarted.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restarted.shuffleMode);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        // Registered before the tap so the seek's POSITION_CHANGED broadcast is caught; record
        // returns a live list that the receiver keeps appending to.
        List<Intent> got = record(P + "broadcast.POSITION_CHANGED");
        tapRow(a, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. 30000 ms must reach the
        // service, the label (0:30) and the broadcast's SEEK_POSITION extra.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        Host.run();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", text(a, R.id.time_current));
        assertEquals(30000, got.get(0).getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void shareSendsTheNowPlayingOrTheRowTextAndGoToCurrentTrackAnswers() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        Playlist list = service().getPlaylist();
        tapRow(a, 0);
        menu(a, R.id.share);
        assertEquals(a.getString(R.string.listening_to, list.getItem(0).title), sharedText(a));
        // menuItem makes an item whose id is the row index: id 1 shares row 1's title, while id 9
        // is past the three rows and brings the could-not-get-selected-item toast.
        a.onContextItemSelected(menuItem(4, 1));
        assertEquals(a.getString(R.string.listening_to, list.getItem(1).title), sharedText(a));
        a.onContextItemSelected(menuItem(4, 9));
        assertEquals(a.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        menu(a, R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio503111PlaysARemoteEpisodeAndTheLiveStreamPausesAndStops() {
        Audio503111 a = Host.launch(Audio503111.class).get();
        // Audio503111's rows appear only after its feed expands, so the test waits for exactly
        // three before tapping.
        Host.runUntil(() -> rows(a).getAdapter() != null && rows(a).getAdapter().getItemCount() == 3);
        AudioService s = service();
        Playlist list = s.getPlaylist();
        int streams = 0;
        // Taps each row in turn; every row must play as a stream with its own uri and title, and
        // exactly one of them is a live stream.
        for (int i = 0; i < list.size(); i++) {
            streams += list.getItem(i).type.isLiveStream() ? 1 : 0;
            tapRow(a, i);
            assertEquals(PLAYING, s.getState());
            assertTrue(s.isStreaming());
            assertEquals(list.getItem(i).uri, s.getCurrentItem().uri);
            assertEquals(list.getItem(i).title, text(a, R.id.track_title));
        }
        assertEquals(1, streams);
        // Pause, resume and stop are checked on the last row tapped.
        tap(a, R.id.pause);
        assertEquals(PAUSED, s.getState());
        tap(a, R.id.play);
        assertEquals(PLAYING, s.getState());
        menu(a, R.id.stop);
        assertEquals(STOPPED, s.getState());
        assertEquals("0:00", text(a, R.id.time_current));
    }

    @Test
    public void eachStateChangeIsBroadcastAndNothingPreparedReportsMinusOne() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        AudioService s = service();
        assertFalse(s.hasMedia());
        assertEquals(-1, s.getCurrentPosition());
        assertEquals(-1, s.getDuration());
        // Registered before the first tap, so the whole run of state, now-playing, track and error
        // broadcasts is kept in arrival order.
        List<Intent> got = record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps every MediaPlayer shadow the service creates, so the test can fire an error on the
        // newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 60000 ms duration and a 500 ms preparation delay, so the player
        // stays in PREPARING until the clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));

        tapRow(a, 0);
        assertEquals(PREPARING, s.getState());
        assertEquals(-1, s.getCurrentPosition());
        tap(a, R.id.pause);
        // 1000 ms is past the 500 ms preparation. The pause tapped while preparing must still
        // hold, with the position at 0 and the duration now known.
        idle(1000);
        assertEquals("a pause while preparing holds", PAUSED, s.getState());
        assertEquals(60000, s.getDuration());
        assertEquals(0, s.getCurrentPosition());
        tap(a, R.id.play);
        assertEquals(PLAYING, s.getState());
        // Fires MEDIA_ERROR_UNKNOWN on the latest player. The service must stop and report -1 for
        // the duration, and the title label shows the error text with the track's title.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        Host.run();
        assertEquals(STOPPED, s.getState());
        assertEquals(-1, s.getDuration());
        String title = s.getPlaylist().getItem(0).title;
        assertEquals(a.getString(R.string.error_playing_track, title), text(a, R.id.track_title));

        List<String> seen = new ArrayList<>();
        for (Intent i : got) {
            assertTrue(i.hasCategory(Intent.CATEGORY_DEFAULT));
            // Strips the prefix, then reduces state, now-playing and error broadcasts to their
            // payload strings and keeps the action name for the rest, so the whole sequence
            // compares as one list.
            String action = i.getAction().substring(P.length());
            seen.add(action.equals("broadcast.STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
                    : action.equals("broadcast.NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : action.equals("broadcast.ERROR") ? i.getStringExtra(P + "extra.ERROR_MESSAGE") : action);
        }
        assertEquals(Arrays.asList("Preparing", title, "broadcast.TRACK_CHANGED", "Paused", "Playing", "Stopped",
                a.getString(R.string.error_playing_track, title)), seen);
    }

    @Test
    public void trackEndAdvancesUnderEachRepeatMode() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        AudioService s = service();
        tapRow(a, 1);
        // 61 seconds of clock time must carry playback past the end of the tapped track; with
        // repeat off it moves from index 1 to 2, and the next 61 seconds stop it.
        idle(61000);
        assertEquals("off: on to the next track", 2, s.getPlaylist().getCurrentIndex());
        assertEquals(PLAYING, s.getState());
        idle(61000);
        assertEquals("off: the last track ends playback", STOPPED, s.getState());

        tap(a, R.id.indicator_repeat); // one track
        tapRow(a, 2);
        idle(61000);
        assertEquals(2, s.getPlaylist().getCurrentIndex());
        assertEquals(PLAYING, s.getState());
        // Under repeat-one the same index starts again, so the position falls back below 60000 ms.
        assertTrue("the track started again", s.getCurrentPosition() < 60000);
        tap(a, R.id.indicator_repeat); // all tracks
        // Under repeat-all the end of the last track wraps to index 0 and keeps playing.
        idle(61000);
        assertEquals(0, s.getPlaylist().getCurrentIndex());
        assertEquals(PLAYING, s.getState());
    }

    @Test
    public void autoplayLoadsTheMissingPlaylistAndPlaysTheTrack() throws Exception {
        // The screen saves its list on stop; then a new process gets the autoplay intent a download sends.
        ActivityController<Audio503111> c = Host.launch(Audio503111.class);
        // Waits for the three expanded rows, so the playlist saved on stop is the full one.
        Host.runUntil(() -> rows(c.get()).getAdapter() != null && rows(c.get()).getAdapter().getItemCount() == 3);
        Playlist saved = service().getPlaylist();
        // The destroy and the Host.run after it let the screen's save finish before Host.reset
        // clears things.
        c.pause().stop().destroy();
        Host.run();
        Host.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The load intent names the file the screen saved. It travels inside the play intent as a
        // PendingIntent, next to the saved playlist's id and the track to play.
        Intent load = Audio503111_PlaylistManager.createLoadIntent(app, "Audio503111_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio503111_PlaylistManager.getPrefix())
                .putExtra(P + "extra.TITLE", saved.getItem(1).title)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // Delivered through a PendingIntent rather than startService; after the run the service
        // must hold the saved playlist by id and play its track at index 1.
        PendingIntent.getService(app, 2, play, 0).send();
        Host.run();
        AudioService s = service();
        assertEquals(PLAYING, s.getState());
        assertEquals(saved.id, s.getPlaylist().id);
        assertEquals(1, s.getPlaylist().getCurrentIndex());
        assertEquals(saved.getItem(1).uri, s.getCurrentItem().uri);
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.run();
    }

    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        Host.run();
    }

    /**
     * Measures and lays out the list at 480x800 first, because findViewHolderForAdapterPosition
     * only finds rows that have been laid out; a position with no laid-out row returns null and
     * the click throws.
     */
    private static void tapRow(Activity a, int position) {
        RecyclerView rows = rows(a);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.run();
    }

    private static RecyclerView rows(Activity a) {
        return a.findViewById(R.id.recycler);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Moves the main looper's clock by millis, then lets Host handle whatever that released.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    /**
     * Builds a context-menu item whose id is the row index and whose group is the one given.
     */
    static RoboMenuItem menuItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /**
     * Takes the next started activity, so each call uses up one share; that activity must be an
     * ACTION_SEND intent.
     */
    private static String sharedText(Activity a) {
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Registers a local receiver for the given actions with the default category; it is not
     * unregistered here, and the returned list fills as broadcasts arrive.
     */
    private static List<Intent> record(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }
}
