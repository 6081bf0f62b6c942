/*
 * Background IntentService that loads a playlist from a file, expands the current playlist with
 * tracks from string-array resources, and saves it back, handling one intent at a time on its
 * worker thread. Each step records a PlaylistStatus both in the volatile status field and in
 * private SharedPreferences, so the static status checks can read it through any ContextWrapper
 * without a service instance. Results go out as broadcasts with the default category, and the
 * loaded or expanded playlist is kept in the static currentPlaylist. CANCEL intents are caught in
 * onStartCommand, which flags the running loader or builder before the queue reaches them.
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

public class Audio94230_PlaylistManager extends IntentService {
    /**
     * Preferences file and key under which setStatus stores the status enum name for getStatus to
     * read back.
     */
    private static final String	PREFERENCES_ID		= "com.example.player.Audio94230.PlaylistManager";
    private static final String	PREFS_KEY_STATUS    = "STATUS";

    /**
     * Extra keys shared by incoming command intents and outgoing broadcasts; filename, status and
     * playlist id are also read by receivers.
     */
    private static final String	EXTRA_PREFIX        = "com.example.audioplayer.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME                  = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                    = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID               = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID              = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String	ACTION_PREFIX		    = "com.example.audioplayer.Audio94230.PlaylistManager.action.";
    private static final String ACTION_LOAD			        = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE			        = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND			    = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_CANCEL			    = ACTION_PREFIX + "CANCEL";

    private static final String	BROADCAST_PREFIX	    = "com.example.audioplayer.Audio94230.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED   = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED	= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR     = BROADCAST_PREFIX + "ERROR";

    /**
     * The same field holds the loader for a load and the writer for a save. These fields are
     * volatile because onStartCommand and onDestroy touch them on the main thread while the worker
     * thread uses them.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so the playlist outlives each service instance and can be read or replaced without
     * one.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean            cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio94230_PlaylistManager() {
        super("Audio94230_PlaylistManager");
    }

    /**
     * These checks go through getStatus, so they reflect the last committed preference value
     * rather than any instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age applies when the extra is absent; loadPlaylist treats a
                // value of zero or less as no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once with ERROR_LOADING and an error broadcast
                // naming the filename.
                if (filename != null && !filename.equals("")) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    //If cancelled during load don't broadcast results
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancellation is checked first, so a playlist that finished loading is
                        // still dropped and only an error broadcast is sent.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // On success the status is FRESH, set inside loadPlaylist; the
                            // playlist becomes current before the broadcast, so receivers can
                            // fetch it.
                            setCurrentPlaylist(playlist);
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(newIntent);
                        }
                    } else {
                        // A null playlist here means loadPlaylist left STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status name travels with the broadcast.
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(newIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding needs an existing current playlist; its id and metadata seed a new
                // builder that adds tracks from four parallel string arrays.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;
                    // Resource ids default to 0 when the extras are missing.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveWhenDone = false;
                    // Save-after-expand is only read when the filename isn't empty; savePlaylist
                    // rejects a null filename as well.
                    if (!"".equals(filename)) {
                        saveWhenDone = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);

                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                    oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] desc = resources.getStringArray(descArrayResId);
                                String[] types = resources.getStringArray(typesArrayResId);
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.link = oldPlaylist.link;
                                // The four arrays are passed as-is to addTracks; the built
                                // playlist replaces the current one only further down, after the
                                // cancel check.
                                playlist = playlistExpander.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }

                    // Builder cancellation takes precedence over a built result, so a cancelled
                    // expand never replaces the current playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(newIntent);
                        }

                        // Saving happens after the expanded broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(playlist, filename);
                        }

                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a bad filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN until some status has been stored; afterwards it maps the stored name back
     * to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_ID,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before queued work ends, so a cancel
     * takes effect on a load or expand in progress. The CANCEL intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Handle cancel (stop) here
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left running so a save in progress finishes; a load is
        // cancelled only if it has started or is running.
        if (status != PlaylistStatus.SAVING) {

            //Cancel if load is running
            if (playlistLoader != null) {
                if (playlistLoader.isStarted() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
            }

        }

        //Cancel if expand is running
        if (playlistExpander != null) {
            // An expand in progress is cancelled regardless of status.
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports the current status field; the filename and playlist id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(errorIntent);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before load so the age compares the file's stored timestamp
                // with the moment loading began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load returns null without changing the status; a failed one sets
                // ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

                    // Check if playlist can be too old.
                    long age = now - playlistLoader.timestamp;
                    // Example: timestamp 1000, now 5000, age 4000; maxAge 3000 gives STALE, while
                    // maxAge 0 accepts any age. A timestamp in the future makes age negative and
                    // counts as STALE unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors by its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Validate both arguments
        if (playlist != null && filename != null && !filename.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(newIntent);
                    // Returning here is what keeps a successful save from falling through to
                    // ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        //If we reach here then it failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits synchronously, so the static status getters see the new value
     * immediately after this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

}
