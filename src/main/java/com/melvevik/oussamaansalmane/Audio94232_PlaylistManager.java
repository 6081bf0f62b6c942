/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each step is also written as a status string to private
 * SharedPreferences, which other components read through readStatus and the isLoading, isSaving
 * and isExpanding helpers. The loaded or expanded playlist lives in a static field that expand and
 * save read, so a successful load or a setPlaylist call must come first. Cancel requests arrive in
 * onStartCommand on the main thread. They set flags through the volatile fields, which the worker
 * checks after each long step.
 */
package com.melvevik.oussamaansalmane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94232_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.example.audioplayer.Audio94232.PlaylistManager"; // Preferences global name.
	private static final String PREF_STATUS = "STATUS"; // Preference key for the status.
	
	public static final String ACTION_LOAD = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_LOAD_ERROR = "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.melvevik.oussamaansalmane.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.melvevik.oussamaansalmane.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.melvevik.oussamaansalmane.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.melvevik.oussamaansalmane.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melvevik.oussamaansalmane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.melvevik.oussamaansalmane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melvevik.oussamaansalmane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.melvevik.oussamaansalmane.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.melvevik.oussamaansalmane.PlaylistManager.extra.STATUS";
	
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; onHandleIntent replaces it only after a successful load or expand.
	 */
	private static Playlist playlist;
	
	/**
	 * These are written by onStartCommand and onDestroy on the main thread and read by the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio94232_PlaylistManager() {
		super("Audio94232_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return playlist;
	}
	static void setPlaylist(Playlist list) {
		playlist = list;
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been written; a stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			st = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())); 
		}
		
		return st;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		// EXPANDING counts here and in isSaving, so during an expand both helpers return true.
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus st = readStatus(contextWrapper);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load's storage is flagged as cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isStarted() || storage.isRunning()) { // cancel task, but do not
												// cancel save operation
				storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction(); // Get incoming requested action:
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (storage != null) {
					storage.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(); // Get incoming requested action:
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 h × 60 min × 60 s × 1000 ms = 86400000 ms.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day by default.
				Playlist pl = null;
				
				if (filename != null && !"".equals(filename)) {
					pl = loadPlaylist(filename, maxAgeMilliSecs);
					
					// Cancellation is checked before the result, so even a successfully read
					// playlist is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null) {
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sendBroadcast so a receiver calling getPlaylist sees
							// the new playlist.
							playlist = pl;
							broadcast.putExtra(Audio94232_PlaylistManager.EXTRA_FILENAME, filename);
							this.sendBroadcast(broadcast);
						}
					}
					else { // pl is null, i.e. the playlist could not be retrieved.
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist set, such as STALE, NOT_FOUND,
						// ERROR_LOADING or FRESH, so receivers can tell why nothing was loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcast);
					}
				}
				else {
					// Broadcast an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				String filename = "";
				final Playlist rawPlaylist = getPlaylist();
				
				Playlist expandedPlaylist = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				boolean saveAfterExpanding;
				Resources resources;
				
				if (rawPlaylist != null) {
					playlistId = rawPlaylist.id;
					// All four ids must be supplied; 0, the default, names no resource, and
					// getStringArray then throws Resources.NotFoundException.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a missing one (null) passes this
					// check; savePlaylist then rejects it and broadcasts ERROR_SAVING after the
					// expand succeeds.
					saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before building starts is reported here, and no
					// builder is created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
					}
					else {
						resources = getResources();
						
						if (rawPlaylist != null && resources != null) {
							// Stored in the field before addTracks runs, so a cancel arriving
							// mid-build can reach it through expander.cancel().
							expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.title);
							
							if (expander != null) {
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								expander.description = rawPlaylist.description;
								expander.updatedAt = rawPlaylist.updatedAt;
								expander.createdAt = rawPlaylist.createdAt;
								expander.version = rawPlaylist.version;
									
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Builder cancellation takes priority over any partial result.
					if (expander != null && expander.isCancelled()) { // Expanding has been cancelled. 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else if (!cancelled) { // Broadcast an error:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else { // Broadcast an error:
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist rawPlaylist = getPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null playlist or filename is not rejected here; savePlaylist reports it as
				// ERROR_SAVING.
				savePlaylist(rawPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	/**
	 * Returns null whenever the file is stale, missing, failed, cancelled or yields no playlist;
	 * the reason is left in status for the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		long now;

		storage = new Playlist.PlaylistFile();

		if (storage != null) {
			try {
				// Taken before load so the time spent reading does not add to the measured age.
				now = System.currentTimeMillis();
				
				storage.load(this, filename);

				// If open was cancelled, null is returned and the status stays LOADING; if it
				// failed, the status is ERROR_LOADING.
				if (!storage.isCancelled() && !storage.isFailed()) { // Neither cancelled nor failed.
					
					// With the default limit of 86400000 ms, a file stamped 90000000 ms ago gives
					// 90000000 > 86400000 and becomes STALE; a timestamp in the future gives a
					// negative value and is also STALE, and a limit of 0 or less skips the check.
					long ellapsedTime = now - storage.timestamp;
					
					// If age limit is m > 0, then refuse to load playlists that are older than m milliseconds.
					if (maxAgeMilliSecs > 0 && (ellapsedTime < 0 || ellapsedTime > maxAgeMilliSecs)) { 
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set even if getPlaylist returns null. The caller then
						// broadcasts NOT_LOADED with status FRESH.
						loadedPlaylist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}
	
	/**
	 * Replaces storage with a file wrapping the given playlist; status SAVING makes onDestroy
	 * leave it running. Success ends with SAVED and a PLAYLIST_SAVED broadcast, while bad
	 * arguments or an IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			
			if (storage == null) {
				return;
			}
			
			try {
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.sendBroadcast(broadcast);
				
				return;
			}
			catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so any component calling readStatus after the following
	 * broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, st.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * One error action covers load, expand and save failures; receivers tell them apart by
	 * EXTRA_STATUS, and null arguments are left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOAD_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
}
