/*
 * Drives the screens' row context menus under Robolectric and checks that menu groups 1, 2 and 3
 * make the chosen track the default ringtone, notification or alarm sound. Each test launches a
 * screen and sets the WRITE_SETTINGS app-op and the storage permission as the case needs. It then
 * selects a menu item and lets queued work run. SetRingtoneService answers with a local broadcast,
 * which the receiver registered in setUp collects into results. Success means the bytes behind
 * RingtoneManager's actual default URI equal the source asset or remote file, and the MediaStore
 * row last inserted carries the right values.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A row's context menu sets its track as ringtone, notification or alarm sound through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the service's action and extra names; the receiver strips it, so results holds
     * only the suffix, for example "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.talvodex.djlelahmengalah.terbaru.jkl.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast suffixes in arrival order. JUnit builds a new instance for every test, so
     * results.get(0) is always that test's first broadcast.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        Host.install();
        // Mounted by default so the storage check passes;
        // liveStreamsAndMissingStorageAreRefusedWithAToast unmounts it to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent matches only if every category it carries is in the filter, so with
        // CATEGORY_DEFAULT here, broadcasts with that category or with none are both received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two filtered actions arrive, and both start with P, so the substring is
                // exactly the short name.
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /**
     * Group 1 pairs with TYPE_RINGTONE and the ringtones directory; the next two tests use groups
     * 2 and 3 for notification and alarm.
     */
    @Test
    public void aBundledTrackBecomesTheRingtone() throws Exception {
        assertSetAs(1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void aBundledTrackBecomesTheNotificationSound() throws Exception {
        assertSetAs(2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void aBundledTrackBecomesTheAlarmSound() throws Exception {
        assertSetAs(3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aRemoteEpisodeIsFetchedAndSet() throws Exception {
        Audio503111 a = Host.launch(Audio503111.class).get();
        Playlist list = expandedList();
        // Picks an episode among the first two rows: if row 0 is the live stream, the episode is
        // row 1, otherwise row 0.
        int episode = list.getItem(0).type.isLiveStream() ? 1 : 0;
        allowAll();
        // Group 2 sets the notification sound, which is why TYPE_NOTIFICATION is compared below.
        a.onContextItemSelected(PlaybackTest.menuItem(2, episode));
        // The remote copy finishes asynchronously, so the test waits for a broadcast instead of
        // one pass of queued work.
        Host.runUntil(() -> !results.isEmpty());
        assertEquals("RINGTONE_SET", results.get(0));
        // The expected bytes are read straight from the episode's URL and must equal what the
        // default notification URI now serves.
        assertArrayEquals(read(new URL(list.getItem(episode).uri).openStream()), defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsAndStorageGrantedAfterAskingSetTheSound() throws Exception {
        Audio503109 a = Host.launch(Audio503109.class).get();
        // With WRITE_SETTINGS refused, the menu action first asks for it through a dialog.
        allowSettings(false);
        a.onContextItemSelected(PlaybackTest.menuItem(3, 0));
        Host.run();
        assertEquals(a.getString(R.string.write_settings_permission_request), dialogMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The positive button must start the system write-settings screen for a result.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        // The app-op is allowed before the result is delivered; the next assertion shows the
        // activity then goes on to request storage.
        allowSettings(true);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new String[] {STORAGE}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(STORAGE);
        // The grant is set on the application shadow and also reported through the callback, so
        // both views of the permission agree.
        a.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.run();
        assertEquals("RINGTONE_SET", results.get(0));
        Playlist list = Host.service(AudioService.class).getPlaylist();
        // Row 0 of the bundled list is an asset, and its bytes must now back the default alarm
        // sound.
        assertArrayEquals(asset(list, 0), defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        Audio503109 a = Host.launch(Audio503109.class).get();
        allowSettings(false);
        a.onContextItemSelected(PlaybackTest.menuItem(3, 0));
        Host.run();
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining must not open the write-settings screen.
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        // Second pass: settings allowed but storage refused, reported as PERMISSION_DENIED for the
        // same request.
        allowSettings(true);
        shadowOf(app).denyPermissions(STORAGE);
        a.onContextItemSelected(PlaybackTest.menuItem(3, 0));
        a.onRequestPermissionsResult(3, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Host.run();
        assertTrue(results.isEmpty());
        // ALARM_ALERT stays unset, so neither pass wrote a default alarm.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void liveStreamsAndMissingStorageAreRefusedWithAToast() {
        Audio503111 a = Host.launch(Audio503111.class).get();
        Playlist list = expandedList();
        // Index of the first live stream among the three rows, falling back to 2 when neither row
        // 0 nor row 1 is one.
        int stream = list.getItem(0).type.isLiveStream() ? 0 : list.getItem(1).type.isLiveStream() ? 1 : 2;
        allowAll();
        a.onContextItemSelected(PlaybackTest.menuItem(3, stream));
        // The refusal toast is already shown before any queued work runs; the alarm_sound string
        // names the kind of sound in the message.
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // A non-stream row with storage unmounted: if the stream was row 0 this picks row 1,
        // otherwise row 0.
        a.onContextItemSelected(PlaybackTest.menuItem(3, stream == 0 ? 1 : 0));
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Running queued work afterwards shows that neither refusal reached the service.
        Host.run();
        assertTrue(results.isEmpty());
    }

    @Test
    public void aCopyThatFailsBroadcastsError() {
        // A remote item whose copy the test expects to fail.
        AudioItem missing = new AudioItem("http://127.0.0.1:18080/audio/none", "None", "", AudioItem.Type.REMOTE);
        // Starts the service directly with the extras, skipping the screen and its permission
        // checks.
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", missing)
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        Host.run();
        assertEquals("ERROR", results.get(0));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    /**
     * Shared body of the three bundled-track tests: with everything allowed, picks row 1 in the
     * given group, then checks the broadcast, the default sound's bytes and the values of the
     * newest MediaStore insert.
     */
    private void assertSetAs(int group, int type, String directory, String flag) throws Exception {
        Audio503109 a = Host.launch(Audio503109.class).get();
        allowAll();
        Playlist list = Host.service(AudioService.class).getPlaylist();
        a.onContextItemSelected(PlaybackTest.menuItem(group, 1));
        Host.run();
        assertEquals("RINGTONE_SET", results.get(0));
        assertArrayEquals(asset(list, 1), defaultSound(type));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Only the newest insert is read, since that is the row for the sound just set.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(directory, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(list.getItem(1).title, values.getAsString(MediaStore.MediaColumns.TITLE));
        // The type's own flag must be true and IS_MUSIC false, so the file is listed as that kind
        // of sound and not as music.
        assertEquals(Boolean.TRUE, values.getAsBoolean(flag));
        assertEquals(Boolean.FALSE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_MUSIC));
    }

    /** The bytes of the sound that is now the default of this type. */
    private byte[] defaultSound(int type) throws IOException {
        return read(app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
    }

    private byte[] asset(Playlist list, int index) throws IOException {
        // Bundled items name a file inside the playlist's asset folder: folder "x" and uri "a.ogg"
        // open "x/a.ogg".
        return read(app.getAssets().open(list.folder + "/" + list.getItem(index).uri));
    }

    private static byte[] read(InputStream stream) throws IOException {
        // try-with-resources closes the stream handed in, even when reading fails.
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }

    /** Audio503111's list once its feed is expanded: two episodes and the live stream. */
    private static Playlist expandedList() {
        // The feed fills the playlist asynchronously; waiting for exactly three rows avoids
        // reading a null or half-filled list.
        Host.runUntil(() -> Host.service(AudioService.class).getPlaylist() != null
                && Host.service(AudioService.class).getPlaylist().size() == 3);
        return Host.service(AudioService.class).getPlaylist();
    }

    private void allowAll() {
        allowSettings(true);
        shadowOf(app).grantPermissions(STORAGE);
    }

    /** Settings.System.canWrite follows the WRITE_SETTINGS app-op, as on a device. */
    private void allowSettings(boolean allowed) {
        // The mode is set for this process's uid and package, the pair that the app-op check looks
        // up.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ((ShadowAppOpsManager) Shadow.extract(ops)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String dialogMessage() {
        // The latest dialog is the permission prompt, whose text sits in android.R.id.message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Running queued work lets the click's effects, such as starting an activity, happen
        // before the caller checks them.
        Host.run();
    }
}
