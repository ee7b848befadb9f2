/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling one intent at
 * a time, and reports each outcome through local broadcasts. The static currentPlaylist holds the
 * last playlist that was loaded or expanded. Both expand and save read it, so a load or
 * setCurrentPlaylist must come before them. Every state change goes through setStatus, which also
 * writes the status to private shared preferences, so the static isXxx helpers can read it without
 * a service instance. A cancel intent is caught in onStartCommand on the main thread: it sets a
 * volatile flag and cancels the active loader or builder, and onHandleIntent checks both after its
 * work.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 *
 */
public class Audio503074_PlaylistManager extends IntentService {

	/**
	 * Each action string selects a branch in onHandleIntent, except CANCEL, which onStartCommand
	 * acts on before the intent is queued.
	 */
	private static final String ACTION_LOAD = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.action.CANCEL";

	/**
	 * Every result is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it stays inside
	 * this app's process.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does
	 * not match them.
	 */
	private static final String EXTRA_FILENAME = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This preferences file holds only the status name under PREF_STATUS.
	 */
	private static final String PREFS = "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * This field is static, so it outlives each service instance while the process lives. Load and
	 * expand write it; expand and save read it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * The running loader and builder are kept in fields so the main thread can cancel them
	 * mid-operation.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio503074_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio503074_PlaylistManager() {
		super("Audio503074_PlaylistManager");
	}

	/**
	 * Returns null when the file is stale, missing, fails to read, or the loader reports failure
	 * or cancellation. In that last case the caller's LOADING status is left unchanged. On success
	 * the status becomes FRESH and AudioService is told before the method returns.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus nextStatus;
			try {
				// The time is taken before open(), so the time spent opening does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isFailed() && !playlistLoader.isCancelled()) {
					long age = now - playlistLoader.timestamp;
					// A maxAgeMillis of 0 or less skips the age check, and a negative age also
					// counts as stale. Example: now 10,000, timestamp 4,000, max 5,000 gives
					// age 6,000, so STALE and null without reading.
					if (maxAgeMillis > 0 && (age <0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before currentPlaylist is set and
					// before the PLAYLIST_LOADED broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, so the NOT_LOADED broadcast can
				// tell it apart from a read error.
				nextStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				nextStatus = PlaylistStatus.ERROR_LOADING;
			}
			// This line is reached only after an exception; every successful path has already
			// returned.
			setStatus(nextStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. A stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This prefix is shared by every ACTION_ and BROADCAST_ string in this class.
	 */
	public static String getActionPrefix() {
		return "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503074.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save intents will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * carrying that filename. Success gives SAVED and a PLAYLIST_SAVED broadcast. The loader
	 * wrapping the playlist is stored in the field so the cancel path and onDestroy can reach it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader alone, so destroying the service
		// does not mark a save in progress as cancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		// commit() writes synchronously, so the static readStatus sees the new value as soon as
		// this returns.
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so every caller calls setStatus first. Filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they see the last value
	 * written by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast paths depend on this field, and the lifecycle always runs onCreate before
		// any intent is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is still loading or saving is marked cancelled, and never while the
		// status is SAVING.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}
		// An expander that is started or running is cancelled whatever the status is.
		if (playlistExpander != null) {
			if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing the age limit is one day; createLoadIntent always passes
				// 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// This check runs even after a successful read. A cancel, a failed loader or a
					// cancelled expander throws the result away as CANCELLED_LOADING, leaving
					// currentPlaylist unchanged.
					if (cancelled || playlistLoader != null && playlistLoader.isFailed()
							|| playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Null here means stale, not found or a read error; the status that
					// loadPlaylist set goes into EXTRA_STATUS.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is rejected before any loading starts.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reading the static field once into a local keeps the base fixed even if
				// setCurrentPlaylist is called during the expansion.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {

					String basePlaylistId = basePlaylist.id;

					// Each id must name a string-array resource; an id defaults to 0 when its
					// extra is absent.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename still passes this check, because "".equals(null) is false.
					// If the save flag is set, savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes its id and title from the base playlist, and the
							// metadata is copied across next. Tracks come from the four parallel
							// resource arrays.
							playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id,
									basePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.description = basePlaylist.description;
								playlistExpander.imageUrl = basePlaylist.imageUrl;
								playlistExpander.author = basePlaylist.author;
								playlistExpander.category = basePlaylist.category;
								expandedPlaylist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel arriving during expansion discards the result even if build()
					// returned one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					// A null result here means no Resources were available, which is reported as
					// ERROR_EXPANDING.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced and before the
						// EXPANDED broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so receivers get EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; invalid input changes it to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels any loader or builder
			// that is still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
