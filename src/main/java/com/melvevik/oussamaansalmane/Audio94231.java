/*
 * Runs a playlist screen for audio tracks: it builds or loads a playlist, lists it in a
 * RecyclerView, and drives a bound playback service and a bound cache service through direct calls
 * and start-service intents. Button, menu and context-menu clicks become intents for the playback
 * service, the playlist manager service, the ringtone service and the cache service, and replies
 * come back as broadcasts that inner receivers turn into list, seek bar, time and title updates.
 * The activity keeps its own Playlist and hands it to the playback service when the service has
 * none or holds a matching one. Services are bound and receivers registered in onStart and
 * released in onStop, so broadcasts only reach this screen between those calls. Shuffle and repeat
 * modes persist in shared preferences, and dialog ids 2 and 3 carry the track info result and the
 * spinner shown while it is fetched.
 */
package com.melvevik.oussamaansalmane;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio94231 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it once from ColorResolver.resolve, and both share
     * actions pass it back to ColorResolver.resolve to build the listening-to text when no track
     * text is available.
     */
    int appNameRes = -1;
    private int toolbarColor;
    /**
     * Which sound action waits for a permission (1 ringtone, 2 notification, 3 alarm) and for
     * which playlist row; both are -1 when nothing waits. They survive the round trips through the
     * permission prompt and the system settings screen, and every path that finishes or abandons
     * the request sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemPosition = -1;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles the playlist manager service's replies. LOADED and EXPANDED both adopt the manager's
     * current playlist while keeping the user's stored shuffle and repeat modes; LOADED also saves
     * it back, refreshes the seek bar and restarts the pause blink, while EXPANDED stops the
     * refresh spinner. NOT_LOADED falls back to rebuilding the playlist from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old list. A service with no playlist at all counts as playing ours, so it is
                // handed the new one below.
                boolean serviceIsPlayingOurPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // The modes are read before the switch because the manager's playlist carries its
                // own modes, which are then overwritten with the user's stored choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist activePlaylist = Audio94231_PlaylistManager.getCurrentPlaylist();

                if (activePlaylist != null) {
                    playlist = activePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the list opens on the track the service
                    // is already on, and it is what passes the new list to the service when the
                    // two match.
                    doSyncPlaylist();

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // Only a service that had no playlist or was on a matching one is switched to
                    // the new list; a service playing another playlist keeps it.
                    if (serviceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // A paused service makes the current time blink, the same way it does when the
                    // service first connects.
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays; the outcome
                // arrives in the EXPANDED and ERROR branches below.
                expandPlaylist();
            } else if ("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingOurPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist activePlaylist = Audio94231_PlaylistManager.getCurrentPlaylist();

                if (activePlaylist != null) {
                    playlist = activePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    doSyncPlaylist();

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceIsPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist stops on every EXPANDED broadcast.
                hideRefreshProgress();
            } else if ("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name. Only ERROR_EXPANDING needs action
                // here, to end the spinner.
                String statusString = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Mirrors the playback service's broadcasts into the controls. Every broadcast is ignored
     * unless the service is on a playlist matching ours, so playback started by another screen
     * never changes this screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                    // The STATE extra must be present and name a PlaybackState constant; valueOf
                    // throws on a null or unknown name.
                    AudioService.PlaybackState playbackState =
                            AudioService.PlaybackState.valueOf(stateString);

                    switch (playbackState) {
                        case Stopped:
                            // The seek bar reference is nulled in onStop, so it is looked up again
                            // before being reset to the start.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A title that already reads the no-track text is left alone; any
                            // other title is cleared once playback stops.
                            if ((statusText != null) &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // A track being prepared shows its title at once, shows the pause button
                        // and resets the bar and time to the start.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;
                        // Playing restarts the once-a-second position updates through
                        // updateSeekBar.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            // While paused the blink timer toggles the current time view on and
                            // off; Stopped, Preparing and Playing stop it and force the view
                            // visible.
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent, which puts the bar and
                        // time text back at the start. Positions share the unit of the duration
                        // that updateSeekBar sets as the bar's maximum.
                        int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingTitle =
                            intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes the no-track string. Non-empty text is still
                    // blanked while the service is stopped, unless the view already shows the
                    // no-track string.
                    if ((nowPlayingTitle == null) || (nowPlayingTitle.length() == 0)) {
                        nowPlayingTitle = getString(R.string.no_track);
                    } else if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingTitle = "";
                        }
                    }

                    setTrackTitleText(nowPlayingTitle);
                } else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");

                    // The message replaces the track title and, through setTrackTitleText, is also
                    // kept in statusText, so it is restored after a restart.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }
    /**
     * Reconciles the cache service's per-uri records with the playlist on a background thread.
     * activity must be set before execute(). Each item may have its downloaded flag reset after a
     * file check, a queued download started, and its status set so only the service's current
     * track on our playlist carries a live state. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

        /**
         * Set by cacheConnection right after construction; doInBackground dereferences it without
         * a null check.
         */
        Audio94231 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean listChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean autoDeleteEnabled = CacheSettings.isCleanupEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem singleItem = null;

                if (activity.audioService != null) {
                    boolean serviceIsPlayingOurPlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // singleItem is the service's current item when the service plays a matching
                    // playlist, else AudioItem.empty(); isSameTrack against it decides which row
                    // may keep a live state.
                    if (serviceIsPlayingOurPlaylist) {
                        singleItem = activity.audioService.getCurrentItem();
                    } else {
                        singleItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();

                    // isCancelled is checked on every pass so the cancel(true) in onStop ends the
                    // loop early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            boolean isSingleTrack = item.isSameTrack(singleItem);

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            (autoDeleteEnabled) ?
                                                    cacheRefreshFileExists(activity, fromUri) : false;

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        listChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // A QUEUED entry starts downloading only with auto-download on and
                                // only for a cacheable, non-live item, with the same arguments as
                                // the context menu's download-without-play entry (group 12).
                                if (autoDownloadEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.media.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A row still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it is the service's current track on our playlist.
                                    if (!serviceIsPlayingOurPlaylist || !isSingleTrack) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while it is paused; a stopped
                            // service leaves the record as set above.
                            if (serviceIsPlayingOurPlaylist && isSingleTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the downloaded flags are checked;
                    // playback states stay untouched.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    boolean fileExists =
                                            (autoDeleteEnabled) ?
                                                    cacheRefreshFileExists(activity, fromUri) : false;

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is the boolean returned by doInBackground, boxed; a cancelled task never
            // redraws.
            Boolean listChanged = (Boolean) result;

            if (!isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Set when the playback binding connects and nulled in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from bindService's return value in onStart, set again on connect, and cleared on
     * disconnect or in onStop; onStart binds only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created when the cache service connects and cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view; saved on restart and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog (id 2), filled by showTrackInfo and kept across
     * restarts by onSaveInstanceState; a null or empty field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set while the spinner dialog (id 3) is up and saved so
     * a restart can resume the lookup.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup, cancelled when the spinner is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url of a live stream whose metadata page failed; isNewHtml skips the fetch for it. volatile
     * makes a write from any thread visible to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is built by the manager service from the track type and file arrays
     * rather than directly from resources; it decides loading, refreshing and saving.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a service plays track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu can show it later.
     */
    private boolean progressVisible;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // This Playlist doesn't belong to the service
    private AudioCacheStore cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put into the title view; onCreate restores it from the saved state.
     */
    private String statusText;
    /**
     * A single toast is reused, so a new text updates the one already created instead of building
     * another.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same default and are replaced by applyThemeColors in onCreate and
     * again when the toolbar swatch is ready.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind in progress and serviceBound a live connection; onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context menu entries and the toolbar share action; they start enabled
     * and nothing in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the looper of the thread that constructs it,
     * the main thread for an activity.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Playback service binding. On connect it refreshes the controls, then reconciles playlists: a
     * service with no or an empty playlist gets ours without autoplay, while a service on a
     * matching playlist has its instance adopted here so the list and the service share one
     * object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updateSeekBar();

            if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // This local shadows the field; Audio94231.this.playlist is the activity's own
                // list.
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio94231.this.playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio94231.this.playlist.matches(playlist)) {
                    Audio94231.this.playlist = playlist;

                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to the service's instance so the rows read the
                    // shared playlist.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }

                // A pending refresh starts track 0 as soon as the service is available.
                if (pendingRefresh) {
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache service binding. The cache data file is selected before the refresh task starts,
     * because the task reads and writes records through the same service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio94231.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();

            Audio94231.this.cacheServiceBound = true;

            Audio94231.this.audioCacheService.select("Audio94231_cache.dat");

            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio94231.this;
            cacheRefreshTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio94231.this.cacheServiceBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Called repeatedly by the blink timer; each call flips the current time view, starting with
     * invisible because blinkVisible begins false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second: it reposts itself after 1000 ms only while the
     * service is playing, so pausing or stopping ends the loop. A position of -1 shows 0:00 in the
     * time text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year
     * follow in that order inside one pair of parentheses, separated by comma and space, and the
     * uri is appended when the item shows it. Title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". Without a title the uri alone is used, or nothing if it is empty. The
     * result is formatted into the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            listeningText = item.title;

            if ((listeningText == null) || (listeningText.length() <= 0)) {
                listeningText = item.uri;

                if ((listeningText == null) || (listeningText.length() <= 0)) {
                    listeningText = "";
                } else {
                    listeningText = item.uri;
                }
            } else {
                String artistValue = item.artist;
                String albumValue = item.album;
                String yearValue = item.year;
                boolean haveArtist = ((artistValue != null) && (artistValue.length() > 0));
                boolean haveAlbum = ((albumValue != null) && (albumValue.length() > 0));
                boolean haveYear = ((yearValue != null) && (yearValue.length() > 0));

                if (haveArtist || haveAlbum || haveYear) {
                    listeningText += " (";

                    if (haveArtist) {
                        listeningText += artistValue;

                        if (haveAlbum) {
                            listeningText += ", " + albumValue;
                        }

                        if (haveYear) {
                            listeningText += ", " + yearValue;
                        }
                    } else if (haveAlbum) {
                        listeningText += albumValue;

                        if (haveYear) {
                            listeningText += ", " + yearValue;
                        }
                    } else if (haveYear) {
                        listeningText += yearValue;
                    }

                    listeningText += ")";
                }

                if (item.isShowingUri()) {
                    if (listeningText.length() > 0) {
                        listeningText = listeningText + " ";
                    }

                    listeningText = listeningText + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Below API level 23 (M) writing system settings needs no runtime grant, so the answer is
     * true; from 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * cache service maps that uri to.
     */
    private static boolean cacheRefreshFileExists(Audio94231 activity, String uri) {
        return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * Second step of setting a ringtone, notification or alarm sound: makes sure storage writing
     * is granted. Type and position are stored first because the grant may arrive later in
     * onRequestPermissionsResult, which uses the type as request code and reads the stored
     * position. With the permission already held the sound is set at once and the pending pair
     * cleared.
     */
    private void requestStoragePermissionAndSet(final int permissionType, final int position) {
        pendingPermissionType = permissionType;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog explains first and only OK
            // leads on to the system prompt; Cancel or dismissing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending type doubles as the request code, 1 to 3,
                                        // matching the cases in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio94231.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);

                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemPosition = -1;

                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, permissionType);
            }
        } else {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same
            // numbers as the context menu groups.
            switch (permissionType) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Label used inside the error toasts of setRingtone; only the three RingtoneManager types are
     * accepted and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
     * to the top row saved by saveListState (0 if none). A pending refresh plays track 0 only when
     * the service is stopped or paused on another playlist, so running playback is not
     * interrupted; the flag is cleared once a playlist and a service exist, whether or not it
     * played.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create a new adapter
                recyclerView
                        .setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio94231));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (listAdapter != null) {
                    // Update an existing adapter
                    listAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // We saved the index of the top visible item when the app
                // went into the background, so we can restore it here
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean serviceIsPlayingOurPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceIsPlayingOurPlaylist)) {
                    playTrackAt(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null but throws on an
     * unknown name, so the fallback chain below only runs when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);

        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default;
     * setPlaylistMode writes the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);

        if (sharedPreferences != null) {
            String playlistModeName = sharedPreferences
                    .getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name());

            // This throws an IllegalArgumentException if the name is invalid
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, shuffling on SHUFFLE, then
     * updates the indicator and stores the mode so getShuffleMode returns it later. The service's
     * list is shuffled separately only when its content differs from ours or we have no playlist;
     * with the same content only ours is shuffled.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsDifferent = true;

                if (playlist != null) {
                    playlistsDifferent = !servicePlaylist.sameContent(playlist);
                }

                if (playlistsDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously and returns once the value is stored.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current icon with the accent tint; SEQUENTIAL and any other mode set the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter, our playlist through its field, and the
     * REPEAT_MODE key keeps it for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences =
                getSharedPreferences("com.example.audioplayer.AudioActivity", MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon with
     * the accent tint, and ALL_TRACKS the plain icon ending with the accent tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's context menu. The group id carries the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 info) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware, checked by hasPhone.
            if (ringtoneMenuEnabled && hasPhone()) {
                contextMenu.add(1, position,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(2, position,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(3, position,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(4, position,
                        Menu.NONE, R.string.audio_context_menu_share);
            }

            // Cache entries (groups 11 to 19), each offered only where its handler acts.
            PlaylistAdapter.addCacheEntries(contextMenu, position, item,
                    (item != null) && cacheRefreshFileExists(this, item.uri), playlist, audioService,
                    audioCacheService != null);
        }
    }

    /**
     * One click listener serves OK and Cancel and tells them apart by button id; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service first, then asks it to start at our
                    // playlist's current index (0 without a playlist) with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int trackIndex = 0;

                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                    // The service acts through start intents, so the request reaches it as an
                    // action intent rather than a direct call.
                    startService(playIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                boolean serviceIsPlayingOurPlaylist = isPlayingThisPlaylist();

                // When the service is on another playlist, prev and next only move our own cursor
                // and redraw the list; nothing starts playing.
                if (serviceIsPlayingOurPlaylist) {
                    Intent prevIntent =
                            new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean serviceIsPlayingOurPlaylist = isPlayingThisPlaylist();

                if (serviceIsPlayingOurPlaylist) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AddReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any other stored mode
                // switches shuffle off.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Defaults to true when no telephony service is returned; only PHONE_TYPE_NONE counts as
     * having no phone.
     */
    private boolean hasPhone() {
        boolean phone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phone = false;
            }
        }

        return phone;
    }

    /**
     * Runs a context menu action. The item id is the row position set in onCreateItemContextMenu
     * and the group id the action; -1 or an unknown group goes to the superclass. The sound
     * entries need write-settings access first and then storage permission, through
     * requestSettingsPermission and requestStoragePermissionAndSet.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Share sends plain text built from the row; a missing playlist or item
                        // shows a toast and starts nothing.
                        Intent sendIntent = null;

                        if (playlist != null) {
                            String contentToShare = null;
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                contentToShare = buildListeningText(audioItem);

                                if (contentToShare.length() == 0) {
                                    contentToShare =
                                            getString(R.string.listening_to, ColorResolver.resolve(this, appNameRes));
                                }

                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                        contentToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.media.isLive();

                            // The item is parked in gettingTrackItem and the spinner dialog is
                            // shown; onPrepareDialog(3) then starts the lookup for it.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.media.isLive()) {
                            // Groups 11 and 12 differ only in the third download argument and the
                            // AUTOPLAY extra, true for 11 and false for 12. Without a bound cache
                            // service the same request goes out as a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.media.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(position);
                    break;
                case 15:
                    playTrackAt(position);
                    break;
                case 16:
                    // Pause and stop only apply when the service is on a matching playlist and the
                    // row can play.
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.canPlay(position)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // Resets the row's cache size to 0 and redraws; when the service plays our
                    // playlist and the row can play, playback also seeks to position 0. Without a
                    // cache service the size reset is skipped and the redraw happens only in that
                    // first case.
                    if ((audioService != null) && (playlist != null)) {
                        boolean restart;

                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.canPlay(position)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.uriAt(position), 0);
                            }

                            restart = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.uriAt(position), 0);
                            restart = true;
                        } else {
                            restart = false;
                        }

                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Deletion goes through the bound cache service when there is one,
                            // else through a DELETE intent to it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent flushIntent =
                                        new Intent("com.example.audioplayer.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);

                                flushIntent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                startService(flushIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the screen: inflates the control bar, wires the buttons, restores saved fields, then
     * obtains a playlist either from the manager service (expandable lists) or by building it from
     * resource arrays. When the manager is already loading or expanding, it only restores flags
     * and shows the spinner if expanding, leaving the result to the manager's broadcasts.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio94231_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = ColorResolver.resolve(this);
        }

        // True when track info was showing or being fetched before the restart
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item still being fetched counts as pending even when the dialog was not yet
            // showing.
            trackInfoPending = (gettingTrackItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back into the view straight away.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            progressVisible =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        boolean playlistManagerBusy = Audio94231_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistManagerBusy) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio94231_track_types,
                    R.array.Audio94231_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads with a maximum age of one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or
                // with 0 when track info was showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);

                // The same path is used by expandPlaylist.
                builder.path = "Audio94231/playlist_527800_550641_94231";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio94231_track_files,
                        R.array.Audio94231_track_titles,
                        R.array.Audio94231_track_descriptions,
                        R.array.Audio94231_track_types);

                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                // A directly built playlist is shown right away; no manager broadcast follows.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else { // Playlist manager busy
            // Without saved state the flags are computed again from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio94231_track_types,
                                R.array.Audio94231_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress shows the spinner; a load in progress does not.
            if (Audio94231_PlaylistManager.isExpanding(this)) {
                refreshMenuProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 the indeterminate spinner shown during a
     * lookup; onPrepareDialog fills both.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup and removes dialog 3 so it is
                        // built fresh next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu; the share item is pinned to the toolbar when sharing is enabled,
     * and the refresh item is kept only when needRefreshAction is set, showing a spinner if one
     * was asked for before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                refreshMenuProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the progress view in the refresh item, or, when the item does not exist yet, records
     * the request in progressVisible for onCreateOptionsMenu.
     */
    private void refreshMenuProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Restores the refresh icon and drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        progressVisible = false;
    }

    protected void onDestroy() {
        super.onDestroy();

        // A running lookup is cancelled and the service reference dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share builds text from the service's current track when it has
     * one, else from our playlist's current item, falling back to the app text; repeat entries
     * need a playlist, and refresh stores the list position before expanding the playlist again.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }

                handled = true;
                break;
            case R.id.share:
                String contentToShare = "";

                // The no-track text is never shared; the uri is appended when the current item
                // shows it.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getTrackTitle();

                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        contentToShare = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.isShowingUri()) {
                            if (contentToShare.length() > 0) {
                                contentToShare = contentToShare + " ";
                            }

                            contentToShare = contentToShare + currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    contentToShare = buildListeningText(playlist.getCurrentItem());
                }

                if (contentToShare.length() == 0) {
                    contentToShare = getString(R.string.listening_to, ColorResolver.resolve(this, appNameRes));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, contentToShare);
                startActivity(sendIntent);

                handled = true;
                break;
            // Shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // This entry only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Stores the list position and playback state each time the screen leaves the foreground, and
     * clears the retaining flag.
     */
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the lookup: live streams go
     * through the remote task unless their url is lastBadHtml, assets through an asset file
     * descriptor, and anything else through a file info task.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream statistics, description)
                // shows its heading, divider and text only for a non-empty value and is set GONE
                // otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackItem;

            if (item != null) {
                // A live stream's metadata is fetched from the network unless its url is the one
                // kept in lastBadHtml. That url gets empty metadata without a request.
                if (item.media.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackItem = item;

                        // Audio94231_MediaListener shows the result, and records a stream whose 7.html failed
                        // so it is not asked again.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio94231_MediaListener(this, item));

                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // A url recorded as failed gets empty metadata without any request.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    gettingTrackItem = item;

                    TrackInfoListener listener = new Audio94231_TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        try {
                            String sourceName = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;

                            // Assets inside a playlist folder are opened by folder-relative name:
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if ((folderName != null) && !"".equals(folderName)) {
                                sourceName = folderName + "/" + sourceName;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(sourceName);

                            task.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live nor assets are read by uri through the file
                        // info task.
                        FileInfoTask task = new FileInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    // With no item to look up, the progress dialog is removed on a later message
                    // rather than while it is still being prepared, and a toast says no info came.
                    handler.post(new Audio94231_ShowTrackInfoError(this));
                }
            }
        }
    }

    /** Ends the finished lookup: no task runs and no item waits for its info. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** A freshly filled info dialog opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog built before, so showDialog(2) builds it again for the new fields. */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True only for a non-null url different from lastBadHtml; a null url never leads to a fetch.
     */
    private boolean isNewHtml(String url) {
        boolean result = false;

        if ((url != null) && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes before the menu
     * shows; an unknown repeat mode checks the off entry.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = R.id.shuffle_mode_on;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }

                MenuItem modeItem = subMenu.findItem(modeId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId;

                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(modeId);

                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type, so cases 1 to 3 are ringtone, notification and alarm,
     * and the stored position names the row. The pending pair is cleared whatever the result,
     * including a denial.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Coming back to a stopped screen with an expandable playlist: an EXPANDED status triggers
     * another expansion, and a SAVED status a load with the one-day maximum age.
     */
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio94231_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermission. If access
     * is now granted and a request is pending, the storage step continues with the stored type and
     * position; otherwise the pending pair is dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingItemPosition != -1)) {
                    requestStoragePermissionAndSet(pendingPermissionType,
                            pendingItemPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets the flag when an instance is retained across a configuration change; the next onPause
     * clears it.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate. The scroll offset is saved only while the info
     * dialog shows, and gettingTrackItem only while a lookup is in flight.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service once (guarded by serviceBound and serviceBinding) and the cache
     * service, registers the three receivers if not yet registered, and refreshes the seek bar.
     * onStop undoes each of these.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.example.audioplayer.audio.action.START", null, this,
                    AudioService.class);

            // Player type 0, the value the play intents also send.
            serviceIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is null exactly while its receiver is unregistered, which keeps
        // registration and unregistration paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioplayer.Audio94231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds both services and unregisters the receivers.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio94231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar references are nulled so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    protected void onUserLeaveHint() {
    }

    /**
     * The view is looked up on first use and kept.
     */
    private void setTotalTimeText(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    /**
     * -1 means take the accent from the toolbar theme, otherwise the given color is used. The
     * inactive color starts equal to the accent and becomes a theme-derived variant when a toolbar
     * theme exists. Play, pause, prev, next and the time and title texts get the accent; the
     * shuffle and repeat indicators get the inactive color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.getThemeResource(Audio94231.this, R.attr.toolbar_theme);

            if (themeId != 0) {
                this.accentColor = ThemeUtils.toColor(
                        ThemeUtils.getThemedContext(Audio94231.this, themeId));
            }
        } else {
            this.accentColor = accentColor;
        }

        inactiveColor = this.accentColor;

        int themeId = ThemeUtils.getThemeResource(Audio94231.this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor =
                    ThemeUtils.toColor(
                            ThemeUtils.getThemedContext(Audio94231.this, themeId), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    protected void onToolbarSwatchReady(int swatch, int accent) {
        // -1 means no swatch, so the control bar keeps its background while the accent is still
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accent);
    }

    protected void setContentView() {
        // The screen's layout is audio_main.
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTimeText(String timeValue) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    // Carries the service's current track position over to our playlist and hands it to the service
    private void doSyncPlaylist() {
        if ((audioService != null) && (playlist != null)) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                // Playlist.prepareMerge() runs before the comparison, and a playlist that is not the
                // same list makes the method return at once. In that case the service keeps its
                // own playlist and never gets this one.
                Playlist.prepareMerge();

                if (!activePlaylist.isSameAs(playlist)) {
                    if (!activePlaylist.matches(playlist)) {
                        return;
                    }

                    // Finds which track the service is really on. The first try is the service
                    // playlist's own index, when in our playlist it points at the service's
                    // current item. Failing that, the current item is looked up in our playlist,
                    // first as an item and then by uri. If the service has no current item, the
                    // index stays -1 and our cursor is left as it is.
                    int activeItemIndex = activePlaylist.getCurrentIndex();

                    if ((activeItemIndex == -1) || !AudioItem.isSameTrack(playlist.getItem(activeItemIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();

                        if (currentServiceItem != null) {
                            activeItemIndex = playlist.indexOf(currentServiceItem);

                            if (activeItemIndex == -1) {
                                activeItemIndex = playlist.indexOf(currentServiceItem.uri);
                            }
                        } else {
                            activeItemIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(activeItemIndex)) {
                        playlist.setCurrentIndex(activeItemIndex);
                    }
                }

                // Copies the service's playback state into our playlist, which saveListState later
                // stores.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist or the two match; either way the service is
            // switched to our instance.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Asks the manager service to save our playlist to Audio94231_playlist.json. The list travels
     * through the manager's static current-playlist slot, so it is set before the intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.example.audioplayer.Audio94231.PlaylistManager.action.SAVE", null, this,
                        Audio94231_PlaylistManager.class);

        saveIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94231_playlist.json");
        Audio94231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is sent as the MAX_AGE_MILLISECS extra. The manager's reply arrives as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent =
                new Intent("com.example.audioplayer.Audio94231.PlaylistManager.action.LOAD", null, this,
                        Audio94231_PlaylistManager.class);

        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94231_playlist.json");
        loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * First step for the sound entries when the app cannot write system settings: stores the
     * pending pair, then a confirm dialog sends OK to the system write-settings screen for this
     * package with request code 50, handled in onActivityResult.
     */
    private void requestSettingsPermission(final int permissionType, int position) {
        pendingPermissionType = permissionType;
        pendingItemPosition = position;

        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" +
                                        Audio94231.this.getPackageName()));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;

                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    /**
     * Checks external storage, a valid row, a non-live item and, for a ringtone, a phone, then
     * passes the item, the playlist folder and the type to SetRingtoneService. Each failed check
     * shows a toast instead.
     */
    private void setRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.media.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves our cursor to index, then, if the adapter has an item there and the service is known,
     * hands our playlist to the service without autoplay and starts play at that index. Without a
     * live connection it binds using the play intent; otherwise it refreshes the seek bar.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(index);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Nulled so updateSeekBar fills the title again from the service.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives a restart.
     */
    private void setTrackTitleText(String titleValue) {
        statusText = titleValue;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleValue);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the file, title, description and type
     * arrays and to save it afterwards. A playlist built from the path, folder mode, current modes
     * and class name goes into the manager's slot first, then the spinner starts.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.example.audioplayer.Audio94231.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio94231_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio94231/playlist_527800_550641_94231";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        Audio94231_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio94231_track_files);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio94231_track_titles);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio94231_track_descriptions);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio94231_track_types);
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94231_playlist.json");
        expandIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        refreshMenuProgress();
    }

    /**
     * Shows a lookup result. The task fields are cleared at once; the UI work is posted to the
     * handler, which removes the spinner and opens dialog 2. With metadata, the stream title
     * follows the item title after a blank line ("Radio" and "Song" give "Radio", an empty line,
     * "Song"), and the statistics list status, current and unique listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String titleText;
                    String shoutcastText;
                    removeDialog(3);

                    // Compared by reference with StreamMetadata.empty(), so only a real result
                    // shows statistics.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getTitle().length() > 0) {
                            titleText = item.title + lineSeparator + lineSeparator + metadata.getTitle();
                        } else {
                            titleText = item.title;
                        }

                        String statsText = getString(R.string.metadata_status_offline);

                        // Any nonzero online value counts as online.
                        if (metadata.online != 0) {
                            statsText = getString(R.string.metadata_status_online);
                        }

                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        statsText += lineSeparator;
                        statsText += getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                        shoutcastText = statsText;
                    } else {
                        titleText = item.title;
                        shoutcastText = "";
                    }

                    trackInfoTitle = titleText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the seek bar up again, then enables it only while the service plays a matching
     * playlist. With a track it sets the maximum to the duration, shows position and total (-1
     * shows 0:00), fills the title if its view was dropped, and starts the once-a-second updater
     * while playing. A new change listener is set on each call; it seeks only while our playlist
     * is in the service but always updates the time text during a drag.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playback state and
     * our current index in the activity's own preferences; refreshAdapter reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int topVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topVisiblePosition == -1) {
                topVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", topVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when a service and a playlist both exist and our playlist matches the service's.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Shows pause only while playing our playlist and play otherwise, so when both views exist
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Class names of the parent screens come from the activity_000_classes array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
