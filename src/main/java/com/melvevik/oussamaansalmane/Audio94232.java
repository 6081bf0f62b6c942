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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio94232 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by refreshPlaylistView, which scrolls back to the saved row, and by
     * savePlaylistState, which records the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The value -1 means the accent colour is not resolved yet; onCreate fills it from
     * ColorResolver. The two-argument ColorResolver.resolve turns it into the fallback text used
     * when a share has no track label.
     */
    int accentColor = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable hands
     * it this activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;

    /**
     * Together with pendingRequestId, this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which list position wait on the settings screen or the storage
     * permission dialog. The value -1 means nothing is pending, and every result path resets both
     * fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestId = -1;
    /**
     * Set when the activity is retained across a configuration change and cleared on each pause.
     */
    private boolean configChanging;

    private int toolbarColor;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    /**
     * The starting value is replaced as soon as onCreate calls applyToolbarColors. The shuffle and
     * repeat indicators use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set when startProgressIndicator runs before the refresh menu item exists.
     * onCreateOptionsMenu then starts the indicator. The flag is saved in the instance state, so a
     * rotation during a load still shows progress.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. Only expandable playlists set
     * it, so a fixed resource list never shows refresh.
     */
    private boolean needRefresh;

    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager.
     * That routes loading, saving on stop and reloading on restart through the manager service
     * instead of building the list locally.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * The list this screen shows. It stays null until it is built or loaded. It is replaced by the
     * service's instance on connect when the two match, and by the manager's list on load or
     * expand broadcasts.
     */
    private Playlist playlist;

    /**
     * These flags gate the context-menu entries offered in onCreateItemContextMenu, and they are
     * checked again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: when true it is always shown with the share icon,
     * otherwise it is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * serviceBinding is true from the bindService call until unbind, and serviceBound from
     * onServiceConnected. onStart tests both so a bind still in progress is not issued twice, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService playerService;
    /**
     * Receives the AudioService instance and reconciles the screen's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            playerService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Now that playerService is set, this fills the seek bar, title and times from the
            // service, which the call in onStart could not do while playerService was still null.
            updateSeekBar();  // This will get the track title, play position, and duration
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // There are three outcomes. If the service holds a matching non-empty list, the screen
            // adopts that list. If the service list is null or empty, the service gets the
            // screen's list without autoplay. If the service holds a different non-empty list,
            // both lists are left as they are, so the service keeps playing its own.
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the service's instance is adopted, so the list shown and the
                    // list played are one object and share the current index and modes.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;
                    playerService.setAutoPlay(false);
                }

                // A refresh requested before the service connected starts the first track now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The shuffle and repeat icons are repainted from the stored preferences once the
            // service is available.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Holds the return value of bindService from onStart, so a bind that fails leaves it false and
     * the next onStart tries again. onServiceConnected also sets it to true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheStore cacheBinding;
    private CacheRefreshTask cacheTask;
    /**
     * On connect, it selects this screen's cache file and starts a fresh CacheRefreshTask. onStop
     * cancels that task, so each visible period reconciles the cache once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // Every later cache call, including those made by CacheRefreshTask, works against this
            // selected store.
            cacheService.select("Audio94232_cache.dat");
            // A new task is created for each connection because an AsyncTask can run only once.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio94232.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read and flipped by the blinker: when true, the next tick makes the time visible.
     */
    private boolean blinkOn = false;
    /**
     * Each tick flips currentTimeView between visible and invisible. startBlinking forces the view
     * visible first, and stopBlinking leaves it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The view's visibility alternates on each tick, which makes the paused position
                // flash.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself on the seek bar every 1000 ms only while the service reports playing, so
     * the loop ends by itself once playback pauses or stops. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 means the service has no position, and the time display
                    // then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Only a playing service is polled again; a paused or stopped one leaves the
                    // last position on screen.
                    if (playerService.isPlaying()) {
                        // Check again in 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True while the track-info dialog (id 2) is open. It is saved and restored, so a recreated
     * activity can reopen the dialog and saves its scroll position.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while the progress dialog (id 3) is up. It is a
     * Parcelable in the saved state, so a lookup interrupted by recreation can be restarted by
     * onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of a stream whose 7.html lookup failed. isNewHtml skips the remote fetch for that
     * uri. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * The six trackInfo strings are the dialog's content. Each section is shown only when its
     * string is non-empty, and all of them survive recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the info dialog. It is saved only while the dialog is open and
     * otherwise defaults to 0 on restore.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * The last text given to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared with the no_track string to decide when a stop should blank
     * the title.
     */
    private String statusText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio94232_activity_title);

        // The music controls are inflated from a stub. NO_ID leaves the inflated root with the id
        // from its own layout. If inflation gives nothing, the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                // If there is a problem, hide it
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once and cached. updatePlayPauseButtons falls back to the same
        // lookup if they are still null.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must provide the recycler: later code such as onClick, playTrack and the
        // receivers calls recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still -1, so a value that is already set is kept.
        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        // True when a lookup was in flight or the info dialog was open when the state was saved.
        // It forces a fresh playlist load (max age 0) below.
        boolean showTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is repainted from the saved status text before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfo = false;
        }

        refreshPending = false;
        // If the manager is already loading or saving, for example after a rotation, no second
        // load is started; PlaylistManagerReceiver delivers the result. Only a fresh create
        // computes needRefresh and playlistExpandable here, because a restore already read them
        // from the bundle.
        if (Audio94232_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio94232_track_types,
                        R.array.Audio94232_track_files);
            }
            // A load or save is in progress. The playlist state and visibility of
            // the progress indicator will be handled by the broadcast receiver.
            if (Audio94232_PlaylistManager.isExpanding(this)) {
                // The indicator shows only while the manager is expanding. During an ordinary load
                // or save the refresh icon stays.
                startProgressIndicator();
            }
        } else {
            // The resource arrays decide the route: an expandable list goes through the manager
            // service, and any other list is built synchronously right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio94232_track_types,
                    R.array.Audio94232_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Kick off loading of the playlist, which will operate in background
                // until the saved playlist is loaded, or the timeout expires.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0L;
                }
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A fixed list is built at once from the four parallel resource arrays. Shuffle
                // and repeat come from preferences so the saved choices apply from the start.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio94232/playlist_527800_550641_94232";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio94232_track_files,
                        R.array.Audio94232_track_titles,
                        R.array.Audio94232_track_descriptions,
                        R.array.Audio94232_track_types);
                resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();

                playlist = resourceBuilder.build();
                // Creates the adapter on first use and restores the saved scroll row.
                refreshPlaylistView();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attach(this, layout);

        // The current display rotation is stored in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 makes applyToolbarColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies a palette colour.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Play hands the screen's list to the service, turns off autoplay, and sends
                    // the play action with the list's current index as TRACK_INDEX, so playback
                    // starts where the list cursor stands.
                    playerService.setPlaylist(playlist);
                    playerService.trackIndex = 0;

                    // getCurrentIndex() can be -1 when no track is current. That value is sent to the
                    // service unchanged.
                    int playPosition = 0;
                    if (playlist != null) {
                        playPosition = playlist.getCurrentIndex();
                    }

                    Intent i = new Intent(playerService.getPlayAction(), null, this,
                            playerService.getClass());
                    i.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playPosition);
                    i.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent i = new Intent(playerService.getPauseAction(), null, this,
                            playerService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent i = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, prev is sent to the service. Otherwise
                // only the list cursor moves back and the rows redraw, without starting playback.
                // With no list, an error toast is shown.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(playerService.getPrevAction(), null, this,
                            playerService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(playerService.getNextAction(), null, this,
                            playerService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    // Without service playback, next only advances the cursor, with reason MANUAL,
                    // and redraws the rows.
                    playlist.moveToNext(Playlist.AddReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two shuffle modes and shows a toast naming the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step round the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF,
                // and toasts the new mode. For example, a tap while ONE_TRACK is stored sets
                // ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being
        // removed, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int altColor) {
        // -1 means the palette gave no vibrant colour, so the controls keep their current
        // background.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // altColor is passed on unchanged; inside applyToolbarColors, -1 falls back to the theme
        // colour.
        applyToolbarColors(altColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the key "material".
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon when enabled, and removed
        // otherwise.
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

        // The refresh item is kept for expandable lists only. Its reference is stored so
        // startProgressIndicator can swap in a spinner; a spinner requested before the menu
        // existed is started here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so the checked radio entries always reflect
        // the modes stored in preferences.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any mode other than the three known ones checks the OFF entry.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Share text is built in three steps. With a current service track, the text is
            // "listening to" plus the title, unless the title is empty or equals no_track, and the
            // uri is appended when the item shows it. Without a service track, the list's current
            // item gives the label. If both fail, the accent-colour text is used.
            case R.id.share:
                String title = "";
                if (playerService != null && playerService.hasTrack()) {
                    String t = playerService.getTrackTitle();
                    if (t != null && t.length() > 0) {
                        String noTrack = getString(R.string.no_track);
                        if (!t.equals(noTrack)) {
                            title = getString(R.string.listening_to, t);
                        }
                    }

                    AudioItem playingItem = playerService.getCurrentItem();
                    if (playingItem != null && playingItem.isShowingUri()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent i = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(i);
                }
                result = true;
                break;
            // Saves the scroll row and playback state first, then rebuilds the list from the
            // resource arrays through the manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a list exists; otherwise they fall through to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // Jumping to the current track is not offered; it only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the context-menu group ids, each mapped to its
        // RingtoneManager type. An empty grantResults, as happens when the request is interrupted,
        // counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, whether granted, denied or unknown.
        pendingRequestCode = -1;
        pendingRequestId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system settings screen. On
        // return, write access is checked again; if granted, the stored action continues to the
        // storage-permission step, and otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestId != -1) {
                    applyWithPermission(pendingRequestCode, pendingRequestId);
                }
            } else {
                // if we aren't granted the permissions, reset all pending actions
                pendingRequestCode = -1;
                pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start, so a preference changed elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and a player type. BIND_AUTO_CREATE creates
            // the service if it is not running, and the connection callback finishes the setup.
            Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // A failed bind returns false, and the next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The text display and the Pause image button will be updated
        if (audioReceiver == null) {
            // Five service broadcasts update the title, buttons, seek bar and rows. The receiver
            // is registered only between onStart and onStop, so updates arrive only while the
            // screen is visible.
            final IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                this.registerReceiver(audioReceiver, filter);
            }
        }

        // The receiver for SetRingtoneService results is kept on the same start/stop cycle.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Manager broadcasts for loaded, not loaded, saved, expanded and error. PLAYLIST_SAVED is
        // registered but has no branch in the receiver.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start playerService is still null, so this only disables the seek bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are rechecked on restart. EXPANDED expands again from the
        // resources. SAVED reloads the JSON with a 24 * 60 * 60 * 1000 = 86,400,000 ms age limit,
        // the same 24 hours as onCreate.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus result = Audio94232_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // If expandable and no save is already running, save the playlist
        if (playlistExpandable) {
            // A save already running is not duplicated; otherwise the current list is written
            // before the screen goes away.
            if (!Audio94232_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache task reads activity fields on a worker thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only binding also covers a bind whose connection has not arrived yet, so
        // no late onServiceConnected reaches a stopped screen.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled so the matching null check in onStart registers
        // a fresh one.
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling the cached views makes the next lookup find them again. A null trackTitleView
        // also lets updateSeekBar reapply the service's title.
        trackTitleView = null;
        seekBar = null;

        stopProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled so its listener does not post dialogs to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        playerService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when one exists; on restore, a missing key reads back
        // as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The first visible row, playback state and current index are saved on every pause, so
        // refreshPlaylistView can scroll back later.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id encodes the list position;
        // onContextItemSelected decodes both. An invalid position gives no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio; setAsSound checks
            // the same condition again.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

            // Cache entries (groups 11 to 19), each offered only where its handler acts.
            PlaylistAdapter.addCacheEntries(menu, position, item, item != null && isCached(item.uri),
                    playlist, playerService, cacheService != null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id holds the list position
        int position = item.getItemId();
        // An item id of -1 carries no position, so it goes to super.
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 follow one path. Without write-settings access, the user is sent
                // to the settings screen first (result code 50). With it, applyWithPermission
                // handles the storage permission and then sets the sound.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // The share text comes from buildTrackLabel. A missing item or missing list
                    // gives an error toast and no intent.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem musicItem = playlist.getItem(position);
                            if (musicItem != null) {
                                String title = buildTrackLabel(musicItem);
                                if (title.length() == 0) {
                                    String colorString = ColorResolver.resolve(this,
                                            accentColor);
                                    title = getString(R.string.listening_to,
                                            colorString);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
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
                    // Group 6 stores the item and opens the progress dialog; onPrepareDialog for
                    // id 3 starts the actual lookup.
                    if (playlist != null) {
                        AudioItem musicItem = playlist.getItem(position);
                        if (musicItem != null) {
                            musicItem.media.isLive();
                            pendingTrackItem = musicItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with autoplay on; group 12 does the same with autoplay off.
                // Only cacheable, non-live items qualify. A bound cache service gets a direct
                // call, and the break skips the intent. Without the binding, the same request goes
                // to AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (playlist != null) {
                        AudioItem musicItem = playlist.getItem(position);
                        if (musicItem != null && musicItem.isCacheable() && !musicItem.media.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(musicItem.uri, false, true);
                                break;
                            }
                            Intent i = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.example.audioplayer.extra.FROM_URI", musicItem.uri);
                            i.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem musicItem = playlist.getItem(position);
                        if (musicItem != null && musicItem.isCacheable() && !musicItem.media.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(musicItem.uri, false, false);
                                break;
                            }
                            Intent i = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.example.audioplayer.extra.FROM_URI", musicItem.uri);
                            i.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem musicItem = playlist.getItem(position);
                        if (musicItem != null) {
                            cacheService.cancelDownload(musicItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the track at this position.
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                // Pause and stop (groups 16 and 17) act only when the service plays this same list
                // and the position is playable, so they never interrupt another list.
                case 16:
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist())
                            && playlist.canPlay(position)) {
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent i = new Intent(playerService.getPauseAction(), null, this,
                                playerService.getClass());
                        startService(i);
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist())
                            && playlist.canPlay(position)) {
                        playerService.trackIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent i = new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                        startService(i);
                    }
                    break;
                // Group 18 resets progress. When the service plays this list, it seeks to 0 and
                // also zeroes the cached size. Otherwise only the cached size is zeroed, and only
                // if the cache is bound. The rows are redrawn only when something changed.
                case 18:
                    if (playerService != null && playlist != null) {
                        boolean changedVisibility = false;
                        if (playlist.matches(playerService.getPlaylist())
                                && playlist.canPlay(position)) {
                            playerService.trackIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSize(playlist.uriAt(position), 0);
                            }
                            changedVisibility = true;
                        } else if (cacheService != null) {
                            cacheService.setSize(playlist.uriAt(position), 0);
                            changedVisibility = true;
                        }
                        if (changedVisibility) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes through the bound service when it exists, and otherwise through
                // a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem musicItem = playlist.getItem(position);
                        if (musicItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(musicItem.uri);
                                break;
                            }
                            Intent i = new Intent("com.example.audioplayer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.example.audioplayer.extra.FROM_URI", musicItem.uri);
                            startService(i);
                        }
                    }
                    break;
                // Unknown groups return super's answer directly and skip result = true.
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 3 is an indeterminate "getting track info" spinner. Cancelling it stops the
            // lookup and removes the dialog, so the next use builds a fresh one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            // Dialog 2 shows the info. trackInfoView is kept for onPrepareDialog and for saving
            // the scroll position. Both OK and cancel clear showingTrackInfo, so a later
            // recreation does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Five sections, artist, album, year, stream details and description, follow one
            // pattern: heading, divider and text are shown only when the string is non-empty, and
            // all three are hidden otherwise. The title always shows, with a fallback text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out.
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the spinner starts the lookup that matches the item. Live streams query
            // the remote server. Local items read tags from an asset descriptor or a file.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A stream whose uri equals lastBadHtml is not queried again; its dialog opens at
                // once with empty metadata.
                if (item.media.isLive()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        // Audio94232_MediaListener shows the result and records a stream whose 7.html was bad.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio94232_MediaListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    // Audio94232_TrackInfoListener shows the file's artist, album and year tags.
                    TrackInfoListener listener = new Audio94232_TrackInfoListener(this, item);

                    // Asset paths are prefixed with the playlist folder. For example, folder
                    // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty folder
                    // gives "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called by the lookup listeners. The task state is cleared at once; then, on the main thread,
     * the spinner is replaced by the info dialog opened at its top.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * StreamMetadata.empty() is compared by identity as the no-data marker. Example: item title "Song"
     * with stream title "Live" gives "Song", two line separators, then "Live". Artist, album and
     * year are cleared so those sections hide.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        if (result != null && result != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The stream section has five lines: online or offline (any non-zero online counts as
            // online), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream metadata carries no tags, so these sections are emptied and stay hidden; the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void startProgressIndicator() {
        if (refreshMenuItem != null) {
            // The refresh icon is replaced by an indeterminate progress layout;
            // stopProgressIndicator restores it by clearing the action view.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // The menu item is not ready yet; show the indicator once it is created
            progressPending = true;
        }
    }

    private void stopProgressIndicator() {
        if (refreshMenuItem != null) {
            // progressPending is cleared even with no menu item, so a later menu creation does not
            // start a stale spinner.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Asks the manager to load the JSON copy, allowing it to be at most timeOutMillis old.
     * PlaylistManagerReceiver adopts the result, and a PLAYLIST_NOT_LOADED answer falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long timeOutMillis) {
        Intent intent = new Intent("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.LOAD", null,
                this, Audio94232_PlaylistManager.class);
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.FILENAME", "Audio94232_playlist.json");
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOutMillis);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.SAVE", null,
                this, Audio94232_PlaylistManager.class);
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.FILENAME", "Audio94232_playlist.json");
        // The list goes to the manager through a static setter before the service starts, because
        // the intent carries only the file name.
        Audio94232_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap the list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio94232));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Scrolls back to the row savePlaylistState stored, or to the top (0) when nothing
                // is saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && playerService != null) {
                boolean isSamePlaylist = playlist.matches(playerService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different list.
                // For example, a service paused on this same list is not restarted, but a paused
                // service holding another list starts track 0 of this one.
                if (playerService.isStopped() || playerService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar works only when the service plays this list; for any other list it is
            // disabled, so a drag cannot seek another list's track.
            if (playerService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    // Duration and positions come from the service in the same units, so progress
                    // maps straight onto the bar and TimeFormatter formats both.
                    seekBar.setMax(playerService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }

                    int position = playerService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The one-second polling loop starts only while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only user drags seek the service, and
                // only while it plays this list; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // Disabled whenever the service is missing or plays another list.
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        // Both blink methods need currentTimeView to have been looked up already, by
        // setCurrentTimeText; otherwise they do nothing. Each one leaves the view visible.
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares playlist ids, not instances, so a reloaded copy of the same list still counts as
     * playing.
     */
    private boolean isPlayingPlaylist() {
        return playerService != null && playlist != null
                && playlist.matches(playerService.getPlaylist());
    }

    private boolean isCached(String uri) {
        // True only when the cache service is bound, the uri is non-empty, and a file exists at
        // the path the service gives for that uri.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only when playing and the
        // service's list is this one; for example, another list playing still shows play here.
        boolean showPauseButton = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The status text is recorded even when the view is missing, so the saved state still
        // carries it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void applyToolbarColors(int altColor) {
        // altColor -1 takes the active colour from the toolbar theme. If the theme attribute
        // resolves to 0, activeColor keeps its previous value. inactiveColor starts equal to
        // activeColor and is then derived from the theme with activeColor as its second argument.
        if (altColor == -1) {
            int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = altColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        // The transport controls and time texts get the active colour. The shuffle and repeat
        // indicators start with the inactive colour and are retinted by their update methods.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    // Shuffle and repeat saved in SharedPreferences

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        // Shuffle and repeat share one preferences file. The default is SEQUENTIAL, and valueOf
        // throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
        SharedPreferences prefs = getSharedPreferences("com.melvevik.oussamaansalmane.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        // When preferences give no mode, it falls back to the list's mode, then to the service's,
        // then to SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.melvevik.oussamaansalmane.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeatName);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description) {
        Playlist theList = null;
        // The screen's list takes the new mode and is shuffled when the mode is SHUFFLE.
        if (playlist != null) {
            theList = playlist;
            theList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                theList.shuffle();
            }
        }
        theList = null;
        if (playerService != null) {
            theList = playerService.getPlaylist();
        }
        // The service's list also takes the mode. It is reshuffled only when there is no screen
        // list or sameContent reports a difference from it.
        if (theList != null) {
            theList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !theList.sameContent(playlist)) {
                    theList.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.melvevik.oussamaansalmane.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                ed.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        // Service and screen list both take the mode, and preferences store it so the next build
        // or load reapplies it.
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.melvevik.oussamaansalmane.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL and any
            // other mode reset the plain icon and tint it inactive.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
            // the active colour, and ALL_TRACKS the repeat icon in the active colour.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, with its text replaced on each call; empty or null
            // text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives NO_POSITION (-1) when no row is fully
            // visible, and that is stored as row 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    // The playback state name and current index are stored only when a list
                    // exists; the scroll row is stored regardless.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Expanding runs in the playlist manager service, which broadcasts when it is done.
        Intent intent = new Intent("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio94232_PlaylistManager.class);

        // Pass the initial playlist to the service
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder carries the path, modes and class name but no tracks. The four resource
        // array ids go in the intent for the manager to expand.
        builder.path = "Audio94232/playlist_527800_550641_94232";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // Like savePlaylist, the initial list goes through the manager's static setter before the
        // intent is sent.
        Audio94232_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio94232_track_files);
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio94232_track_titles);
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio94232_track_descriptions);
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio94232_track_types);
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.FILENAME", "Audio94232_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that startPlaylistLoad
        // reads.
        intent.putExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startProgressIndicator();
    }

    /**
     * Second step for groups 1 to 3: storage permission. The request code doubles as the sound
     * type and returns to onRequestPermissionsResult. When a rationale is due, a choice dialog
     * comes first; its cancel or negative button clears the pending pair.
     */
    private void applyWithPermission(int requestCode, int id) {
        pendingRequestCode = requestCode;
        pendingRequestId = id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio94232.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission was already granted
            switch (requestCode) {
                case 1:
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestId = -1;
        }
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setAsSound(int id, int type) {
        // Checks run in this order: external storage mounted, list present, valid index, not a
        // live stream, and for ringtones a phone radio. Each failure shows its own toast. The last
        // step sends the item, the list folder and the type to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem musicItem = null;
            if (playlist != null) {
                // An invalid index leaves musicItem null, which gives the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(id)) {
                    musicItem = playlist.getItem(id);
                }
                if (musicItem != null) {
                    if (musicItem.media.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent sendIntent = new Intent(this, SetRingtoneService.class);
                            sendIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM",
                                    musicItem);
                            sendIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            sendIntent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(sendIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is returned; only PHONE_TYPE_NONE marks a
        // device without a phone radio.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // This is a wifi-only device
                result = false;
            }
        }
        return result;
    }

    private String getSoundTypeName(int type) {
        String result;
        // Only the three RingtoneManager types are accepted, and any other value throws; the
        // callers in this class pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * First step for groups 1 to 3 when settings cannot be written. The positive button opens the
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettings(int reason, int position) {
        pendingRequestCode = reason;
        pendingRequestId = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the app in Settings, where the user grants the write settings permission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melvevik.oussamaansalmane"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRequestId = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission needs no runtime grant, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The list cursor moves even if nothing plays. Playback starts only when the adapter has an
     * item at the index and the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem musicItem = null;
        if (adapter != null) {
            musicItem = adapter.getItem(index);
        }
        if (musicItem != null) {
            if (playerService != null) {
                // The service gets this list with autoplay off, then a play action carrying the
                // index.
                playerService.setPlaylist(playlist);
                playerService.trackIndex = 0;
                playerService.setAutoPlay(false);

                Intent i = new Intent(playerService.getPlayAction(), null, this,
                        playerService.getClass());
                i.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
                startService(i);

                // Now the broadcast receiver will handle the rest
                trackTitleView = null;
                // If the service is not bound yet, the same intent is used to bind, so
                // onServiceConnected refreshes the controls; otherwise they refresh now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private String buildTrackLabel(AudioItem item) {
        String label;
        // For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)",
        // then " " plus the uri when the item shows it. With no title, the label is the uri or "".
        // A null item gives "". The label is always wrapped in the listening_to string.
        if (item != null) {
            label = item.title;
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    label += " (";
                    if (hasArtist) {
                        label += artist;
                        if (hasAlbum) {
                            label += ", " + album;
                        }
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasAlbum) {
                        label += album;
                        if (hasYear) {
                            label += ", " + year;
                        }
                    } else if (hasYear) {
                        label += year;
                    }
                    label += ")";
                }
                if (item.isShowingUri()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                } else {
                    label = "";
                }
            }
        } else {
            label = "";
        }
        return getString(R.string.listening_to, label);
    }

    /** Ends the finished lookup: no task runs and no item waits for its info. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A freshly filled info dialog opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog built before, so showDialog(2) builds it again for the new fields. */
    void refreshTrackInfoDialog() {
        removeDialog(2);
    }

    private boolean isNewHtml(String uri) {
        // False for a null uri or one equal to lastBadHtml; only then is the remote lookup
        // skipped.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private int rotation = -1;

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this screen's list, so
            // another list's updates never touch these controls.
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                    intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant: valueOf throws on null
                    // or on an unknown name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, ends blinking, and
                        // resets the time to 0:00.
                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the bar and shows play. The title is blanked unless it
                        // already reads no_track.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Paused shows play and flashes the frozen time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the adapter can mark the
                    // playing item.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing.
                        int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes no_track. While the service is stopped, non-empty text is
                    // replaced by "" unless the title currently reads no_track. For example, a
                    // stopped service sending "Song" over the title "Other" blanks the title.
                    String status = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                    if (status == null || status.length() == 0) {
                        status = getString(R.string.no_track);
                    } else {
                        if (playerService != null) {
                            if (playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    status = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(status);
                } else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                    // The error text replaces the title; a broadcast without a message changes
                    // nothing.
                    String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report when the sound has been set
            } else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // currentTrackRestored is computed against the old list before it is replaced: true
            // when the service has no list or its list matches the one being replaced.
            if ("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentTrackRestored = false;
                if (playerService != null) {
                    if (playerService.getPlaylist() == null || playerService.getPlaylist()
                            .matches(playlist)) {
                        currentTrackRestored = true;
                    }
                }
                // Modes are read from preferences and applied to the loaded list, so the user's
                // choices override whatever the file stored.
                Playlist.RepeatMode repeat = Audio94232.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio94232.this.getShuffleMode();
                Playlist newPlaylist = Audio94232_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Moves the service's current track and state onto the new list and hands the
                    // list to the service.
                    syncWithService(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    // The loaded list is written back at once.
                    savePlaylist();

                    // currentTrackRestored can be true only when playerService is non-null, so the
                    // service is present here.
                    if (currentTrackRestored) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }
                    updateSeekBar();

                    if (playerService != null && isPlayingPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy: the list is rebuilt from the resource arrays, and the
                // manager saves it after expanding.
                expandPlaylist();
            } else if ("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a load, without an explicit save (the expand request
                // already asks the manager to save) and without the seek bar refresh.
                boolean currentTrackRestored = false;
                if (playerService != null) {
                    if (playerService.getPlaylist() == null || playerService.getPlaylist()
                            .matches(playlist)) {
                        currentTrackRestored = true;
                    }
                }

                Playlist.RepeatMode repeat = Audio94232.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio94232.this.getShuffleMode();
                Playlist newPlaylist = Audio94232_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    updateIndicators();

                    if (currentTrackRestored) {
                        playerService.setPlaylist(playlist);
                        playerService.trackIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no list.
                stopProgressIndicator();
            } else if ("com.melvevik.oussamaansalmane.Audio94232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melvevik.oussamaansalmane.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING stops the spinner; the status must be a PlaylistStatus
                    // name, or valueOf throws.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void syncWithService(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();

                // isSameAs is tested against the playlist field. Both callers assign newPlaylist to
                // that field first, so this branch runs when the service holds a separate
                // instance.
                if (!servicePlaylist.isSameAs(playlist)) {
                    // A service playing an unrelated list is left untouched, and the new list is
                    // not handed over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keep the current track when the service plays the same playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's own cursor is used only if, in the new list, it points at the
                    // item the service reports as playing. Otherwise the playing item is looked up
                    // in the new list, first as an item and then by uri; -1 means it was not found.
                    if (newIndex == -1 ||
                            !AudioItem.isSameTrack(newPlaylist.getItem(newIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem nowPlaying = playerService.getCurrentItem();
                        if (nowPlaying != null) {
                            newIndex = newPlaylist.indexOf(nowPlaying);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes over the service's playback state, so the rows show playing
                // or paused correctly.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            // With no list in the service at all, the new one is handed over directly.
            playerService.setPlaylist(newPlaylist);
            playerService.trackIndex = 0;
        }
    }

    /**
     * doInBackground runs on a worker thread and reads the activity's playlist and services
     * through the activity field, which the cache connection sets before execute.
     */
    final class CacheRefreshTask extends AsyncTask {

        Audio94232 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedVisibility;
            if (activity.playlist != null && activity.cacheService != null) {
                // Two cache settings govern the pass: cleanup decides whether downloaded files may
                // be kept, and auto-download decides whether queued items start.
                boolean allowRemove = CacheSettings.isCleanupEnabled();
                boolean allowDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean playlistsMatch = activity.playlist.matches(activity.playerService.getPlaylist());
                    // When the lists differ, AudioItem.empty() stands in for the playing item, so
                    // isSameTrack finds no current row.
                    AudioItem nowPlaying = playlistsMatch ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changedVisibility = false;
                    // The loop checks isCancelled on every item, so onStop's cancel ends it early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameTrack(nowPlaying);
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // The downloaded flag is cleared unless cleanup is allowed and the
                                // file exists. For example, with allowRemove false, every
                                // downloaded item is marked not downloaded.
                                if (cacheItem.downloaded && !(allowRemove && activity.isCached(fromUri))) {
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changedVisibility = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item starts downloading when auto-download is on and
                                // the item is cacheable and not live.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.media.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistsMatch || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changedVisibility = true;
                                }
                            }
                            // The current track's state comes from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // it unchanged.
                            if (playlistsMatch && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changedVisibility = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changedVisibility = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changedVisibility = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded flags are reconciled, under
                    // the same rule.
                    int size = activity.playlist.size();
                    changedVisibility = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(allowRemove && activity.isCached(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                changedVisibility = true;
                            }
                        }
                    }
                }
            } else {
                changedVisibility = false;
            }
            // The boolean is boxed, and onPostExecute unboxes it.
            return changedVisibility;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedVisibility = (Boolean) result;
            // Runs on the main thread; the rows are redrawn only when a state changed and the task
            // was not cancelled.
            if (!isCancelled() && changedVisibility && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
