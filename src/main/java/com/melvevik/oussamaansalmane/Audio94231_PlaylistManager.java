/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread and
 * reports each outcome by broadcast intent. onHandleIntent dispatches on the LOAD, EXPAND and SAVE
 * actions. A loaded or expanded playlist replaces the static currentPlaylist, which later SAVE and
 * EXPAND requests read. Each status change goes through setStatus, which also writes it to private
 * SharedPreferences so the static helpers can query it from other components. CANCEL is handled in
 * onStartCommand on the calling thread, so it can flag and cancel the file or builder work that
 * onHandleIntent is running.
 */
package com.melvevik.oussamaansalmane;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio94231_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance while the process lives; it is replaced by a
	 * successful load or expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value given to setStatus; it is volatile because onDestroy runs on the main
	 * thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields so CANCEL and onDestroy can mark the in-flight file or builder as cancelled
	 * from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Only ever set to true, by CANCEL; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	public Audio94231_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio94231_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null for a stale, missing or unreadable file, or when storage reports cancelled or
	 * failed. The status says which case applied where one was set.
	 */
	private Playlist loadPlaylist(final java.lang.String fileName, final long maxAge) {
		playlistFile = new Playlist.PlaylistFile();
		
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not counted
				// in the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				
				// If the load was cancelled, no status is set here and null is returned; the
				// caller notices the cancellation and reports it.
				if (!playlistFile.isCancelled()) {
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						return null;
					}
					
					final long age = now - playlistFile.timestamp;
					
					// A maxAge of zero or less turns off the age check, and a timestamp in the
					// future counts as stale. Example: with maxAge 86400000 and a file written
					// 90000000 ms ago, age 90000000 exceeds maxAge, so the result is STALE.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					final Playlist loaded = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return loaded;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns UNKNOWN until some instance has stored a status; valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences preferences = wrapper.getSharedPreferences("com.melvevik.oussamaansalmane.Audio94231.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", result.name()));
		}
		
		return result;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Failure is reported as ERROR_SAVING plus an error broadcast, and success as SAVED plus a
	 * PLAYLIST_SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlist, final java.lang.String fileName) {
		// Check Parameters
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// SAVING is set before writing, so an onDestroy during the save leaves playlistFile
		// uncancelled.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final android.content.Intent savedIntent = new android.content.Intent();
			savedIntent.setAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory("android.intent.category.DEFAULT");
			savedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(savedIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * The field is set first, so a broadcastError that follows carries the new status; commit
	 * writes synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final android.content.SharedPreferences preferences = getSharedPreferences("com.melvevik.oussamaansalmane.Audio94231.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if (preferences != null) {
			final android.content.SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The file name and playlist id extras are added only when non-null, so receivers must check
	 * whether they are present.
	 */
	private void broadcastError(final java.lang.String fileName, final java.lang.String playlistId) {
		final android.content.Intent errorIntent = new android.content.Intent();
		errorIntent.setAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory("android.intent.category.DEFAULT");
		errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These helpers read the persisted status, not the field, so a value such as LOADING stays
	 * visible after the service stops, until the next setStatus.
	 */
	static boolean isExpanding(final android.content.ContextWrapper wrapper) {
		return PlaylistStatus.EXPANDING == readStatus(wrapper);
	}
	
	static boolean isLoadingOrExpanding(final android.content.ContextWrapper wrapper) {
		final PlaylistStatus current = readStatus(wrapper);
		return PlaylistStatus.LOADING == current || PlaylistStatus.EXPANDING == current;
	}
	
	static boolean isSavingOrExpanding(final android.content.ContextWrapper wrapper) {
		final PlaylistStatus current = readStatus(wrapper);
		return PlaylistStatus.SAVING == current || PlaylistStatus.EXPANDING == current;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file operation that has started is cancelled unless a save is running; the builder is
		// cancelled whenever it has started or is running.
		if (PlaylistStatus.SAVING != status && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final android.content.Intent intent) {
		if (intent != null) {
			final java.lang.String action = intent.getAction();
			
			if ("com.example.audioplayer.Audio94231.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final java.lang.String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
				// When the extra is absent, maxAge is 86400000 ms, that is one day.
				final long maxAge = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName != null && !"".equals(fileName)) {
					final Playlist loaded = loadPlaylist(fileName, maxAge);
					
					// The result is dropped if CANCEL arrived or the file or builder reports
					// cancelled; CANCELLED_LOADING then replaces whatever status loadPlaylist set.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (loaded != null) {
							if (loaded != null) {
								final android.content.Intent loadedIntent = new android.content.Intent();
								loadedIntent.setAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = loaded;
								loadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(loadedIntent);
							}
						} else {
							final android.content.Intent notLoadedIntent = new android.content.Intent();
							notLoadedIntent.setAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							// At this point the status is the one loadPlaylist set, so receivers
							// can tell STALE, NOT_FOUND and ERROR_LOADING apart.
							notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.example.audioplayer.Audio94231.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy of the static field, so a concurrent setCurrentPlaylist cannot
				// change the source partway through.
				final Playlist source = currentPlaylist;
				
				if (source != null) {
					final java.lang.String playlistId = source.id;
					final int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final java.lang.String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
					// A save needs both the flag and a file name that is not empty; a null name
					// still passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						expanded = null;
					} else if (source != null) {
						final android.content.res.Resources resources = getResources();
						
						if (resources != null) {
							// The new builder takes the source's id and title and then copies its
							// timestamp, origin, header and extras; the four resource arrays go to
							// addTracks together.
							playlistExpander = new Playlist.PlaylistBuilder(source.id, source.title);
							
							if (playlistExpander != null) {
								final java.lang.String[] files = resources.getStringArray(filesResId);
								final java.lang.String[] titles = resources.getStringArray(titlesResId);
								final java.lang.String[] descriptions = resources.getStringArray(descriptionsResId);
								final java.lang.String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder expander = playlistExpander;
								expander.timestamp = source.timestamp;
								expander.origin = source.origin;
								expander.header = source.header;
								expander.extras = source.extras;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					
					// Cancellation of the builder takes precedence even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expanded != null) {
							final android.content.Intent expandedIntent = new android.content.Intent();
							expandedIntent.setAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.audioplayer.Audio94231.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final java.lang.String fileName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
				// This saves the static current playlist; if none has been loaded or set, it is
				// null and the save ends with ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
		}
	}
	
	/**
	 * CANCEL must be handled here because onHandleIntent takes queued intents one at a time and
	 * would see it only after the current job; the intent is still passed to super, which queues
	 * it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final java.lang.String action = intent.getAction();
			
			if ("com.example.audioplayer.Audio94231.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
