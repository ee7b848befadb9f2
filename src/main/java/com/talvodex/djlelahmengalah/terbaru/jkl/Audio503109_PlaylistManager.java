/*
 * Runs playlist work (load from file, expand with tracks from string-array resources, save to
 * file) one intent at a time on the IntentService worker thread, and reports each outcome through
 * local broadcasts. The LOAD action stores its result in the static loadedPlaylist, and EXPAND and
 * SAVE then read it, so a load, or a call to setLoadedPlaylist, must come before either. Every
 * stage writes its PlaylistStatus both to a field and to SharedPreferences, so the static helpers
 * can query progress without the service instance. CANCEL is handled in onStartCommand on the
 * calling thread, so it can reach a loader or builder the worker is still using.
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

import com.talvodex.djlelahmengalah.terbaru.jkl.Playlist.PlaylistBuilder;
import com.talvodex.djlelahmengalah.terbaru.jkl.Playlist.PlaylistLoader;
import com.talvodex.djlelahmengalah.terbaru.jkl.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and handled in order on one worker thread; only onStartCommand and onDestroy
 * run off that thread.
 */
public class Audio503109_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker writes it while onDestroy reads it on another thread;
	 * broadcastError also sends its name to receivers.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and kept in a field so onStartCommand and onDestroy can mark
	 * it CANCELLED mid-operation.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand and checked by LOAD and EXPAND after their
	 * slow steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so a playlist loaded by one intent stays available to later EXPAND and SAVE intents
	 * and to other classes in the package.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio503109_PlaylistManager() {
		super("Audio503109_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works from any context and still
	 * reports the last status written after the service has stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences pref = context.getSharedPreferences(
				"com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager", Context.MODE_PRIVATE);
		
		if (pref != null) {
			// setStatus stores status.name(), so the stored string maps back to a constant through
			// valueOf.
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * For example, SAVING gives false here and FRESH gives false in both helpers; only the listed
	 * statuses count as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Action strings begin with this prefix followed by "action." or "broadcast."; the extra keys
	 * use a different prefix.
	 */
	public static String getActionPrefix() {
		return "com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Must be set before any intent is handled, because every outcome, including errors, is
		// sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		
		// An in-progress save is deliberately not cancelled here, so a save that has already
		// started is allowed to finish writing its file.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() == true || loader.isSaving() == true) {
				loader.state = LoadMode.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isStarted() == true || expander.isRunning() == true) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Writes the field first, then commits synchronously, so broadcasts sent right after see the
	 * same value as readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences pref = getSharedPreferences(
				"com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager", Context.MODE_PRIVATE);
		
		if (pref != null) {
			
			SharedPreferences.Editor edit = pref.edit();
			
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
			
		}
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		
		if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.LOAD".equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filePath = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME");
			// A missing extra falls back to one day; createLoadIntent sends 0, which loadPlaylist
			// treats as no age limit.
			long maxAge = intent.getLongExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					DateUtils.DAY_IN_MILLIS);
			
			Playlist playlist = null;
			
			if (filePath == null || "".equals(filePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filePath, null);
				return;
			}
			
			// Load playlist from file
			playlist = loadPlaylist(filePath, maxAge);
			
			// Checked after the load because a CANCEL can arrive while loadPlaylist is running; a
			// cancelled load is reported as an error even if a playlist was read.
			if (cancelled == true || (loader != null && loader.isCancelled() == true) || 
					(expander != null && expander.isCancelled() == true)) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filePath, null);
				return;
			}
			
			// loadPlaylist has already set the status (for example STALE, NOT_FOUND or
			// ERROR_LOADING), and that name is sent with this broadcast.
			if (playlist == null) {
				
				Intent loadIntent = new Intent();
				loadIntent.setAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.STATUS", status.name());
				loadIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", filePath);
				
				broadcastManager.sendBroadcast(loadIntent);
				
				return;
				
			}
			
			if (playlist != null) {
				
				Intent loadIntent = new Intent();
				loadIntent.setAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Stored before broadcasting, so receivers that call getLoadedPlaylist get the new
				// playlist.
				loadedPlaylist = playlist;
				
				loadIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", filePath);
				loadIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				
				broadcastManager.sendBroadcast(loadIntent);
				
			}
			
		} else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = loadedPlaylist;
			
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Kept apart so every failure path below can report the ID.
			final String playlistId = playlist.id;
			
			// Each of these four extras must name a string-array resource; all four arrays are
			// passed to addTracks together.
			int filesArrayResId = intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayResId = intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descrsArrayResId = intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesArrayResId = intent.getIntExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String savePath = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME");
			
			boolean saveAfterExpanding = intent.getBooleanExtra(
					"com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			// An empty path turns saving off, but a missing path leaves it on, and savePlaylist
			// then reports ERROR_SAVING.
			if ("".equals(savePath)) {
				saveAfterExpanding = false;
			}
			
			Playlist expandedPlaylist = null;
			
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				
				Resources res = getResources();
				
				if (res != null) {
					
					expander = new PlaylistBuilder(playlist.id, playlist.title);
					
					if (expander != null) {
						
						String[] files = res.getStringArray(filesArrayResId);
						String[] titles = res.getStringArray(titlesArrayResId);
						String[] descriptions = res.getStringArray(descrsArrayResId);
						String[] trackTypes = res.getStringArray(typesArrayResId);
						
						// The builder starts with only the ID and title, so the remaining metadata
						// is copied over before tracks are added.
						expander.description = playlist.description;
						expander.itemsPath = playlist.itemsPath;
						expander.lastModified = playlist.lastModified;
						expander.streamsPath = playlist.streamsPath;
						
						expandedPlaylist = expander
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
						
					}
					
				}
				
			}
			
			// A CANCEL handled in onStartCommand during build() cancels this builder, so its
			// result is discarded here even if one was built.
			if (expander != null && expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			setStatus(PlaylistStatus.EXPANDED);
			
			// AudioService is notified before the broadcast and before loadedPlaylist is replaced.
			AudioService.onPlaylistExpanded(expandedPlaylist);
			
			if (expandedPlaylist != null) {
				
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				loadedPlaylist = expandedPlaylist;
				
				expandedIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
				
				broadcastManager.sendBroadcast(expandedIntent);
				
			}
			
			// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
			// ERROR_SAVING.
			if (saveAfterExpanding == true) {
				savePlaylist(expandedPlaylist, savePath);
			}
			
		} else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.SAVE".equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			Playlist playlist = loadedPlaylist;
			// If nothing has been loaded, playlist is null and savePlaylist reports ERROR_SAVING.
			String savePath = intent.getStringExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, savePath);
			
		} else if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.CANCEL".equals(action)) {
			
			// Nothing to do here: onStartCommand already applied the cancellation before this
			// intent was queued.
			return;
			
		}
		
	}
	
	static Intent createLoadIntent(Context context, String filePath) {

		Intent intent = new Intent("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.LOAD", 
				null, context, Audio503109_PlaylistManager.class);
		
		intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", filePath);
		// With 0, the check maxAge > 0 in loadPlaylist fails, so the file's timestamp is ignored.
		intent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		// Disable max age, always load from the file as original.
		
		return intent;
		
	}
	
	private Playlist loadPlaylist(String filePath, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			
			try {
				
				// Captured before open, so the time spent opening the file is not added to the
				// playlist's age.
				long now = System.currentTimeMillis();
				
				loader.open(this, filePath);
				
				// Returns null; a failed read is ERROR_LOADING. The caller's cancellation check
				// decides what is reported.
				if (loader.isCancelled() == true || loader.isFailed() == true) {
					if (loader.isFailed() == true) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Example: maxAge 86400000 with a timestamp two days old gives an age of
				// 172800000, so the load is STALE; a timestamp in the future gives a negative age
				// and is also STALE.
				long age = now - loader.timestamp;
				
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// Only reached after the open succeeded and the age check passed; the status
				// becomes FRESH only after the read completes without throwing.
				playlist = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}
		
		return playlist;
		
	}
	
	private void savePlaylist(Playlist playlist, String savePath) {
		
		// Both guards report ERROR_SAVING with the path, and broadcastError leaves out the
		// filename extra when the path is null.
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePath, null);
			return;
		}
		
		if (savePath == null || "".equals(savePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePath, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// A new loader wraps the playlist for writing, and it replaces any loader left over from a
		// load.
		loader = new PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			
			loader.save(this, savePath);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent saveIntent = new Intent();
			saveIntent.setAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			saveIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", savePath);
			
			broadcastManager.sendBroadcast(saveIntent);
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Only reached when save() throws, because the success path returns.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePath, null);
		
	}
	
	private void broadcastError(String filePath, String playlistId) {
		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers use this status name to tell apart the cause, such as a cancel, a missing
		// playlist or a failed save.
		errorIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.STATUS", status.name());
		
		if (filePath != null) {
			errorIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.FILENAME", filePath);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra("com.talvodex.djlelahmengalah.terbaru.jkl.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			// Runs on the calling thread, not the worker, so a CANCEL takes effect while an
			// earlier intent is still being handled instead of waiting in the queue.
			if ("com.talvodex.djlelahmengalah.terbaru.jkl.Audio503109.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) loader.state = LoadMode.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
		// comes up.
		return super.onStartCommand(intent, flags, startId);
	}

}
