/*
 * Shows a playlist of audio tracks in a RecyclerView with music controls, and drives playback
 * through a bound AudioService and cache state through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays in onCreate, or loaded or expanded by
 * Audio94233_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver; both paths end in
 * setupAdapter and a hand-over of the list to the service. Shuffle and repeat choices live in the
 * shared preferences file "com.example.audioplayer.AudioActivity" and are read back through
 * getShuffleMode and getRepeatMode. onStart binds both services and registers the three receivers,
 * and onStop saves an expandable playlist, unbinds and unregisters, so service calls only take
 * effect between those two callbacks. Row context menus route by group id to ringtone setting
 * (behind a WRITE_SETTINGS then storage permission chain), sharing, a track info dialog fed by
 * background tasks, and cache actions.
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

/**
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks, so a
 * tapped row arrives in onItemClick and a long-pressed row's menu is built in
 * onCreateItemContextMenu.
 */
public class Audio94233 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int GROUP_ID_RINGTONE = 1;
    /**
     * Each context menu item carries one of these as its group id and the row position as its item
     * id, so onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are added by PlaylistAdapter.addCacheEntries rather than by this class; a
     * new cache action needs both an entry there and a case in onContextItemSelected.
     */
    private static final int GROUP_ID_CACHING_PLAY = 11;
    private static final int GROUP_ID_CACHING_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHING_CANCEL = 13;
    private static final int GROUP_ID_CHOICE_PLAY = 14;
    private static final int GROUP_ID_CHOICE_PLAY_NOW = 15;
    private static final int GROUP_ID_CHOICE_PAUSE = 16;
    private static final int GROUP_ID_CHOICE_STOP = 17;
    private static final int GROUP_ID_CHOICE_RESET_POSITION = 18;
    private static final int GROUP_ID_CACHING_DELETE = 19;

    // Keys for savedInstanceState
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Stores lastBadHtml, the stream uri that isNewTrack compares against, so the comparison
     * survives recreation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * The key text differs from the field it stores: it holds startProgressWhenActionReady, so a
     * refresh spinner requested before rotation is shown again once the menu exists.
     */
    private static final String KEY_PROGRESS_VISIBLE = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    // Request codes for permission requests
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    /**
     * The three storage request codes also name the kind of sound to set, so
     * onRequestPermissionsResult and requestStoragePermission map them straight to RingtoneManager
     * types.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Sent with startActivityForResult to the system write-settings screen, not through the
     * runtime permission API, so its answer comes back in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Id for track info dialog
    static final int TRACK_INFO_DIALOG_ID = 2;

    // Id for progress dialog for getting track info
    static final int PROGRESS_DIALOG_ID = 3;

    // Maximum age of a saved playlist, in milliseconds
    static final long TWENTY_FOUR_HOURS = 86400000L;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Default color index
    int colorIndex = -1;

    // Track info
    String trackInfoTitle;
    /**
     * The track info fields are written by fillTrackInfo or by the file and asset info listener,
     * read by onPrepareDialog, and saved in onSaveInstanceState so an open info dialog shows the
     * same text after recreation; an empty string hides its section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured from the live view on save
     * and reset to 0 whenever new info is filled in.
     */
    int trackInfoScrollY;

    // Selection/request stuff
    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, carries a ringtone request across the permission dialogs and the
     * settings screen; -1 in either means nothing is pending, and every exit path of the chain
     * sets both back to -1.
     */
    private int pendingPosition = -1;

    // For display purposes
    private Toast toast = null;
    /**
     * Initial color values that applyThemeColors replaces; onCreate calls it, so by the time the
     * indicators are drawn these hold theme-derived colors.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    // Service interaction stuff
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop, so together with serviceBound it
     * stops onStart from binding a second time while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart and set again on connection; onStop unbinds
     * only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * A new task starts on every cache service connection and is cancelled in onStop, so at most
     * one runs per start/stop cycle.
     */
    private Audio94233.CacheSyncTask cacheSyncTask;

    // Blink stuff
    private boolean blinkVisible = false;

    /**
     * True while the info dialog is meant to be visible; OK or cancel clears it, and it is saved
     * so a recreated activity reopens the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Consumed once by onServiceConnected or setupAdapter, whichever sees it first, to start the
     * first track; onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Decides in onCreateOptionsMenu whether the Refresh item stays; it is true only for
     * expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Remembers that a refresh spinner is wanted before refreshMenuItem exists;
     * onCreateOptionsMenu consumes it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;

    // Caching
    private AudioCacheStore cacheItemHolder;

    // Playlist
    private Playlist playlist;
    /**
     * True when the track resource arrays hold entries that Playlist.isExpandable says need
     * expanding; it selects the manager path in onCreate, saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;

    // Track info stuff
    private View trackInfoView;
    /**
     * Non-null while the progress dialog is fetching info for this item; it is parceled on save so
     * the fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write made on one thread is seen by isNewTrack on another; restored
     * from saved state.
     */
    volatile String lastBadHtml;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing, and saved so
     * the title reappears after recreation.
     */
    private String statusText;

    // UI stuff
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Null until onCreateOptionsMenu runs, and again when the Refresh item was removed; the
     * spinner helpers check it before use.
     */
    private MenuItem refreshMenuItem;

    // Helpers
    private final Handler handler = new Handler();

    // Preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Display rotation
    private int displayRotation = -1;

    /**
     * Defines callbacks for audio service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * Called when the audio service is connected
         *
         * @param componentName the component name of the service that has been connected
         * @param audioServiceBinder the binder object for the audio service
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder audioServiceBinder)
        {
            // Set the audio service instance
            audioService = (AudioService)((ServiceBinder)audioServiceBinder).serviceRef.get();
            // The binder hands over the service through serviceRef; from here on the field is
            // usable until onDestroy clears it.
            serviceBound = true;

            // Update seek bar
            updateSeekBar();

            // The service may already be paused when the activity connects, so the blinking time
            // display is resumed here rather than waiting for a state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Synchronize the service's playlist with ours
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service playlist counts as none, and ours is handed over. A non-empty
                // one is adopted only when matches accepts it. Otherwise the service keeps its own
                // list and ours is not sent.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Use the service's playlist when it matches ours
                    if (playlist.matches(servicePlaylist))
                    {
                        // Adopting the service's list object means later changes made by either
                        // side are seen by both, and the adapter is pointed at the same object.
                        playlist = servicePlaylist;
                        // Whenever the activity adopts or hands over a list it sets trackIndex to
                        // 0 and turns autoplay off, so the connection alone does not start
                        // playback.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The service had no list or an empty one, so it receives ours without playing
                    // it.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the connection existed is carried out now by playing
                // the first track, then the flag is cleared so it runs once.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Adjust shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are redrawn from the stored preferences after connecting, because
            // getShuffleMode and getRepeatMode fall back to the service when no preferences are
            // available.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Defines callbacks for audio cache service binding, passed to bindService()
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        /**
         * Called when the audio cache service is connected
         *
         * @param componentName the component name of the service that has been connected
         * @param audioCacheServiceBinder the binder object for the audio cache service
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder audioCacheServiceBinder)
        {
            // Same binder pattern as the audio service: the service instance is read from
            // serviceRef.
            cacheService = (AudioCacheService)((ServiceBinder)audioCacheServiceBinder).serviceRef.get();
            cacheServiceBound = true;

            // Load the item info cache for this activity
            cacheService.select("Audio94233_cache.dat");

            // Started after select so the background pass reads this activity's cache file; the
            // task reaches the playlist and services through its activity field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio94233.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // The cache item holder is dropped together with the connection flag.
            cacheItemHolder = null;
        }
    };

    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips blinkVisible, so the time text alternates between shown and
                // hidden at the timer's rate; blinkTimer.stop callers set it visible again.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the SeekBar and current time every second while the audio service is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none to report, and the text then
                    // reads "0:00".
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Loop while the service is playing
                    if (audioService.isPlaying())
                    {
                        // Reposts itself every 1000 ms only while the service is playing, so the
                        // loop ends by itself when playback stops; updateSeekBar starts it again.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Creates and returns a "Now Playing..." string for the specified AudioItem.
     *
     * @param audioItem an AudioItem instance describing the track
     * @return a "Now Playing..." string
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)"; with
        // only an album the parentheses hold "Live" alone, and with none of the three no
        // parentheses are added.
        String nowPlayingText = "";
        String title;
        String artist;
        String album;
        String year;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (audioItem != null)
        {
            // Append title
            title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                nowPlayingText = title;

                // Append artist, album or year if any of them are present
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";

                    if (hasArtist)
                    {
                        nowPlayingText += artist;

                        if (hasAlbum)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += album;
                        }

                        if (hasYear)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;

                        if (hasYear)
                        {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // Append the file's URI, if appropriate
                if (audioItem.isShowingUri())
                {
                    // The uri follows the title after one space when the item asks for it, so a
                    // title with uri reads "Intro (Band) path".
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += audioItem.uri;
                }
            }
            else
            {
                // Without a title the uri alone is used, with no parentheses; with neither, the
                // decorator below is applied to an empty string.
                String path = audioItem.uri;

                if (path != null && path.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // Append decorator to "now playing" text
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        // The result always passes through the listening_to format string, so it is never the bare
        // title.
        return nowPlayingText;
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission, or sets the sound right away if it is granted.
     *
     * @param requestCode  the permission request code
     * @param position  the position of the selected playlist item
     */
    private void requestStoragePermission(int requestCode, final int position)
    {
        // Save the request codes immediately
        pendingRequestCode = requestCode;
        // Saved before any dialog so the rationale dialog, the system request and the later result
        // callback all see the same code and row.
        pendingPosition = position;

        // Three outcomes: a rationale dialog first, a direct system request, or, when already
        // granted, the sound is set at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android asks for a rationale when the user has refused this permission before; the
            // request is then only made after the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Negative, any other button and cancel all clear the pending pair; only
                        // positive goes on, using the saved code so onRequestPermissionsResult can
                        // tell which sound was asked for.
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                                ActivityCompat.requestPermissions(Audio94233.this, permissions, pendingRequestCode);

                                break;
                            }

                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;

                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

                // The answer arrives in onRequestPermissionsResult with requestCode as its
                // request code.
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
        else
        {
            // Already granted, so act at once on the playlist item at position.
            switch(requestCode)
            {
                // Already granted: the request code selects the RingtoneManager type for the same
                // row.
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            // The request is complete, so nothing may be left pending for a later callback.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Start playlist loading.
     *
     * @param maxAge the maximum age for the persisted playlist, in milliseconds
     */
    private void startPlaylistLoad(long maxAge)
    {
        // The manager service reads Audio94233_playlist.json and answers with PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED when the file is missing or older than maxAge;
        // PlaylistManagerReceiver handles both.
        Intent intent = new Intent("com.example.audioplayer.Audio94233.PlaylistManager.action.LOAD", null, this, Audio94233_PlaylistManager.class);

        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94233_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the track info fields from a StreamMetadata.
     *
     * @param audioItem the AudioItem the stream info belongs to
     * @param streamMetadata the metadata of the stream
     */
    private void fillTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata)
    {
        // StreamMetadata.empty() is compared by identity, so the shared empty instance counts as
        // no metadata and takes the else branch.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
        {
            String newLineString = System.getProperty("line.separator");

            // Append stream title to track name
            if (streamMetadata.getTitle().length() > 0)
            {
                // Example: title "Radio" and stream title "Morning show" give "Radio", a blank
                // line, then "Morning show".
                trackInfoTitle = audioItem.title + newLineString + newLineString + streamMetadata.getTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            // Any nonzero online value counts as online; the listener, peak, maximum and bitrate
            // lines follow, one per line separator.
            trackInfoShoutcast = (streamMetadata.online != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            trackInfoShoutcast += newLineString + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners);
            trackInfoShoutcast += newLineString + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners);
            trackInfoShoutcast += newLineString + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners);
            trackInfoShoutcast += newLineString + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        // Stream metadata has no artist, album or year, so these are cleared and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Displays the contents of a StreamMetadata.
     *
     * @param audioItem the AudioItem the stream info belongs to
     * @param streamMetadata the metadata of the stream
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata)
    {
        // Fetch state is cleared at once, before the posted work runs, so a cancel arriving in
        // between finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            // Posted to the handler created with the activity, so dialog work runs on the main
            // thread even when a background task listener calls this method.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress dialog first
                    removeDialog(PROGRESS_DIALOG_ID);

                    fillTrackInfo(audioItem, streamMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewTrack(audioItem.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle indicator to reflect the specified mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            // SEQUENTIAL and unknown modes reset the icon and use the dimmer indicator color;
            // SHUFFLE only recolors with the control color and keeps the current icon.
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Enable or disable shuffle mode.
     *
     * @param shuffleMode a ShuffleMode value indicating the desired state
     * @param toastText the toast text to display (pass null if no toast is desired)
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist audioServicePlaylist;

        // Our list records the mode and is reordered when shuffle is turned on.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        else
        {
            audioServicePlaylist = null;
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled separately only when its content differs from ours or
            // we have none; with equal content only our list is reordered.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.sameContent(playlist)))
            {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // PLAYLIST_MODE in this file is what getShuffleMode reads; commit writes synchronously, so
        // an immediate read sees the new value.
        SharedPreferences settings = getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat mode indicator to reflect the specified mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            // OFF uses the repeat icon in the indicator color; ONE_TRACK switches to the
            // repeat-one icon and ALL_TRACKS to the repeat icon, both in the control color.
            switch(repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                    break;
                }

                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                    break;
                }
            }
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode a RepeatMode value for the audio service
     * @param toastText the toast text to display (pass null if no toast is desired)
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // The service, our playlist, the indicator and the REPEAT_MODE preference are updated
        // together so getRepeatMode returns the new mode right away.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Update both play and pause buttons. Show the play button when the specified state is false;
     * show the pause button when it is true.
     *
     * @param active the state of the media player
     */
    private void updatePlayPauseButtons(boolean active)
    {
        // The buttons show playing only when the service is playing this activity's list; while it
        // plays another list the play button stays visible. Exactly one of the two buttons is
        // visible afterwards.
        active = active && isServicePlayingPlaylist();

        // Update play button
        if (playButton == null)
        {
            // Looked up once and cached in the field.
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates whether the cached copy of the specified file exists.
     *
     * @param path the path of the track
     * @return true if the cache file exists
     */
    private boolean isCachedFilePresent(String path)
    {
        // Needs a bound cache service to map the path to its cache file; a null or empty path
        // returns false without touching the file system.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /** Ends the finished fetch: no task runs and no item waits for its info. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A freshly filled info dialog opens at its top. */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog built before, so showDialog(2) builds it again for the new fields. */
    void refreshTrackInfoDialog()
    {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Indicates whether a stream is new.
     *
     * @param url the URL of the stream
     * @return true if the URL is different from the last one
     */
    private boolean isNewTrack(String url)
    {
        // A null url counts as not new; while lastBadHtml is null any non-null url counts as new.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Requests the WRITE_SETTINGS permission.
     *
     * @param requestCode the permission request code
     * @param position the position of the selected playlist item
     */
    private void requestWriteSettingsPermission(int requestCode, final int position)
    {
        // Save the request codes immediately
        pendingRequestCode = requestCode;
        // Saved before the dialog because the answer comes back through onActivityResult, which
        // continues with these values.
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;

                        break;
                    }

                    // OK opens the system write-settings screen for this package; callers reach
                    // this method only when canWriteSettings is false, which happens only on API
                    // 23 and later.
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);

                        break;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPosition = -1;

                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands the specified playlist to the audio service, keeping the service's current track
     * selected in it.
     *
     * @param newPlaylist the playlist that was loaded or expanded
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign newPlaylist to the playlist field beforehand, so the isSameAs check below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();

                // An identical list needs no index repair; only the playback state is copied
                // before the hand-over.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    // The service holds a list with other content that matches does not accept.
                    // Return without handing newPlaylist over, so the service keeps playing its
                    // own list.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    // Keep the service's selected index while, in newPlaylist, it still points at
                    // the item being played.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service selects index 3; if newPlaylist's item 3 is the track
                    // being played, 3 is kept, otherwise the current item is searched for by item
                    // and then by uri, and -1 means it is not in the new list.
                    if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that is still -1 fails isValidIndex, so newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playing or paused state so rows are drawn
                // with the right status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Reached whenever the service exists and newPlaylist is non-null, except when matches
            // rejected it above.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Displays the specified toast instantly.
     *
     * @param text the text to display
     */
    private void showToast(String text)
    {
        // One Toast is reused, so quick toggles of shuffle or repeat replace the text shown
        // instead of queueing several messages.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no color is supplied and the control color comes from the toolbar theme;
     * onCreate passes -1 and onToolbarSwatchReady passes the theme color.
     */
    private void applyThemeColors(final int color)
    {
        int attributeId;
        int themeId;

        // Update main color
        if (color == -1)
        {
            attributeId = R.attr.toolbar_theme;
            themeId = ThemeUtils.getThemeResource(this, attributeId);

            if (themeId != 0)
            {
                // controlColor keeps its previous value when the toolbar theme attribute resolves
                // to 0.
                controlColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            controlColor = color;
        }

        // Update indicator color
        indicatorColor = controlColor;
        // The indicator color is derived from the toolbar theme with controlColor passed as the
        // second argument, and stays equal to controlColor when no theme is found.
        attributeId = R.attr.toolbar_theme;
        themeId = ThemeUtils.getThemeResource(this, attributeId);

        if (themeId != 0)
        {
            indicatorColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        // Update play/pause colors
        ImageView player = (ImageView)findViewById(R.id.play);

        // Control color goes to play, pause, previous, next, the title and both time texts; the
        // shuffle and repeat indicators get the indicator color, which updateShuffleIndicator and
        // updateRepeatIndicator later override for active modes.
        if (player != null)
        {
            player.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView)findViewById(R.id.pause);

        if (player != null)
        {
            player.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        player = (ImageView)findViewById(R.id.prev);

        if (player != null)
        {
            player.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView)findViewById(R.id.next);

        if (player != null)
        {
            player.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Update indicators
        player = (ImageView)findViewById(R.id.indicator_shuffle);

        if (player != null)
        {
            player.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        player = (ImageView)findViewById(R.id.indicator_repeat);

        if (player != null)
        {
            player.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Update total time
        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Sets a playlist item as ringtone, notification sound or alarm sound.
     *
     * @param position the position of the playlist item to use
     * @param ringtoneType must be one of: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                     or RingtoneManager.TYPE_ALARM
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // First, make sure we have external storage to work with
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Checks run in order: external storage mounted, a playlist, a valid row, not a live
            // stream, and a phone-capable device when the type is a ringtone; each failure shows
            // its own toast.
            if (playlist != null)
            {
                // Get the target item
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null)
                {
                    // Live streams can't be used as sounds
                    if (audioItem.media.isLive())
                    {
                        // getRingtoneTypeName throws for unknown types, so callers must pass one
                        // of the three RingtoneManager types.
                        String typeString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, typeString, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ask the service to set the sound
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its answers are broadcast as RINGTONE_SET or ERROR.
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeString = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));

            Toast.makeText(this, typeString, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the total time.
     *
     * @param text the text to display
     */
    private void setTotalTimeText(String text)
    {
        // Looked up once and cached, so the text is set whenever the view exists.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playing the specified track.
     *
     * @param position the 0-based index of the playlist item to play
     */
    private void playTrackAt(int position)
    {
        // The selection moves even when nothing can be played yet, so the row stays highlighted
        // for a later play.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // recyclerView must already be set up, which onCreate does; the item is read through the
        // adapter so an empty adapter plays nothing.
        PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(position) : null;

        // Without a bound service nothing starts; only the index change above remains.
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // The play request goes out as a service intent with TRACK_INDEX, and the same intent
            // is reused for binding when no binding exists yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar fetch the new track
            // title from the service, since it only sets the title while this field is null.
            titleView = null;

            // Not bound yet: onServiceConnected will update the seek bar once the connection
            // arrives; bound: it is updated now.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Updates the current time.
     *
     * @param text the text to display
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Retrieves a textual description of the specified ringtone type.
     *
     * @param ringtoneType one of: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
     *                     or RingtoneManager.TYPE_ALARM
     * @return a textual description of the type
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;

        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                // Any value other than the three RingtoneManager types is rejected.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return ringtoneTypeName;
    }

    /**
     * Starts the PlaylistManager service to build and save a playlist. When it finishes, it will
     * post a PLAYLIST_EXPANDED broadcast.
     */
    private void startPlaylistExpand()
    {
        // The builder uses the same path as the static playlist in onCreate, and the built list is
        // stored in the manager before the intent is sent so the manager expands that list.
        Intent intent = new Intent("com.example.audioplayer.Audio94233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio94233_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Audio94233/playlist_527800_550641_94233";
        builder.folderMode = Playlist.FolderMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio94233_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays list files, titles, descriptions and track types;
        // SAVE_AFTER_EXPANDING asks the manager to write the file afterwards, and
        // PLAYLIST_EXPANDED later hides the spinner.
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94233_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94233_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94233_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94233_track_types);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94233_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Displays the specified text in the track title field.
     *
     * @param text the text to display
     */
    private void setTrackTitle(String text)
    {
        // Recorded first so the text survives even when the title view is missing, and so
        // onSaveInstanceState can save it.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Sets the adapter for the RecyclerView and scrolls it to the saved position.
     */
    private void setupAdapter()
    {
        if (recyclerView != null)
        {
            // The adapter is created once with this activity as its click and context menu
            // listener; later calls only swap its playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio94233));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore previous position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                // listIndex is written by saveListPosition; 0 is used when none was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts the first track when the service is stopped, or paused on
            // another list; a service paused on this list is left alone. The flag is cleared
            // either way.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                {
                    // Play the first playlist item immediately
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Retrieves the preference for repeat mode.
     *
     * @return saved preference for repeat mode or RepeatMode.OFF if none is found
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // valueOf throws on an unknown stored name and never returns null, so the fallback chain
        // below runs only if settings is null; a missing key gives OFF.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Retrieves the preferred shuffle mode.
     *
     * @return the saved ShuffleMode; SEQUENTIAL is the default
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same pattern as getRepeatMode: a missing key gives SEQUENTIAL, and the fallback runs
        // only if settings is null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the current list position and playback state.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; -1 means no row is fully visible and 0 is
            // stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null)
            {
                SharedPreferences.Editor settingsEditor = settings.edit();

                if (settingsEditor != null)
                {
                    settingsEditor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // The playlist's playback state and current index are saved with the
                        // scroll position.
                        settingsEditor.putString("playerState", playlist.playbackState.name());
                        settingsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    settingsEditor.commit();
                }
            }
        }
    }

    /**
     * Indicates whether the audio service is playing this activity's playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        // Used as the guard for almost every service action, so commands and broadcasts about
        // another activity's list have no effect here.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Determines if the app has the WRITE_SETTINGS permission.
     *
     * @return true if the WRITE_SETTINGS permission has been granted for this app
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for writing settings, so it counts as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Indicates whether a device can make phone calls.
     *
     * @return true if the device can make phone calls
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE makes the
        // answer false, which hides the ringtone entry and blocks setting ringtones.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows an indeterminate progress bar on the Refresh item, or remembers to do so once the item
     * is available.
     */
    private void showRefreshProgress()
    {
        // With a menu item the spinner replaces its action view at once; without one the flag
        // makes onCreateOptionsMenu show it later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Hides the indeterminate progress bar.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        // The flag is cleared even without a menu item, so a spinner requested earlier does not
        // appear after the work has finished.
        startProgressWhenActionReady = false;
    }

    /**
     * Sets the SeekBar's progress, duration and play state, and current/duration TextView items.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while the service plays this activity's list; otherwise it
            // is disabled and left as it was.
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the cached title view was cleared, which
                    // playTrackAt and onStop do.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int progress = audioService.getPosition();

                    // -1 means no position yet, shown as 0 and "0:00"; the total time uses the
                    // same rule with the duration.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int seekMax = audioService.getDuration();

                    if (seekMax != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(seekMax));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seek while dragging the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; programmatic progress updates from the updater and
                        // broadcasts reach this listener with fromUser false and are ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                // The service seeks only when it is on this list, but the time
                                // label follows the drag either way.
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Update play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks the PlaylistManager service to save the current playlist.
     */
    private void savePlaylist()
    {
        // The playlist is stored in the manager before the SAVE intent so the manager writes this
        // list; the receiver takes no action on the PLAYLIST_SAVED answer.
        Intent intent = new Intent("com.example.audioplayer.Audio94233.PlaylistManager.action.SAVE", null, this, Audio94233_PlaylistManager.class);

        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94233_playlist.json");
        Audio94233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Performs processing required when the user requests an item from the list.
     *
     * @param position the 0-based position of the requested item
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as -1 for a row no longer in the adapter, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);
        }
    }

    /**
     * Adds menu items to the specified ContextMenu.
     *
     * @param menu the menu to populate
     * @param position the 0-based position of the corresponding list item
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // An invalid row gets no menu items at all, so every handler below can rely on the
        // position having been valid when the menu was built.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // The item id is the row position, which onContextItemSelected reads back with
                // getItemId.
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on phone-capable devices, matching the check in
            // setRingtone.
            if (ringtoneEnabled && isPhoneSupported())
            {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Cache entries (groups 11 to 19), each offered only where its handler acts.
            PlaylistAdapter.addCacheEntries(menu, position, audioItem,
                    audioItem != null && isCachedFilePresent(audioItem.uri), playlist, audioService, cacheService != null);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" argument.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, the storage permission step runs with the saved code and row; otherwise the
        // pending pair is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play hands our list to the service and starts it at our current index, or 0 without
            // a playlist, with PLAYER_TYPE 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays our list it moves itself; otherwise only our list's
                // selection moves and the rows are redrawn; without a playlist a toast is shown.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.AddReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles from the stored preference rather than from the indicator, so indicator
                // and preference cannot drift apart.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycle through the repeat modes
                switch(getRepeatMode())
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id carries the row position; -1 marks an item not built by
        // onCreateItemContextMenu and is passed to super.
        int position = item.getItemId();

        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case GROUP_ID_RINGTONE:
                {
                    // Two-step chain: without write-settings access the settings screen comes
                    // first and onActivityResult continues with requestStoragePermission; with it
                    // the storage step runs directly.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                        }
                    }

                    break;
                }

                case GROUP_ID_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                        }
                    }

                    break;
                }

                case GROUP_ID_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                        }
                    }

                    break;
                }

                case GROUP_ID_SHARE:
                {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0)
                                {
                                    // Used when the built text comes back empty.
                                    nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, colorIndex));
                                }

                                // A plain-text ACTION_SEND intent lets the user pick any app that
                                // accepts shared text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                case GROUP_ID_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioItem.media.isLive();

                            // Remember the item; the progress dialog starts fetching its info
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }

                    break;
                }

                case GROUP_ID_CACHING_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Live streams and items that are not cacheable are skipped by both
                        // caching actions.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.media.isLive())
                        {
                            if (cacheService != null)
                            {
                                // With a bound cache service the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY true, which starts the cache service.
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case GROUP_ID_CACHING_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.media.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                // The unbound path for a download-only request sends AUTOPLAY
                                // false.
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                case GROUP_ID_CACHING_CANCEL:
                {
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case GROUP_ID_CHOICE_PLAY:
                {
                    playTrackAt(position);
                    break;
                }

                case GROUP_ID_CHOICE_PLAY_NOW:
                {
                    playTrackAt(position);
                    break;
                }

                case GROUP_ID_CHOICE_PAUSE:
                {
                    // Pause and stop act on the service only when it plays this list and canPlay
                    // accepts the row; the service pauses or stops its current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case GROUP_ID_CHOICE_STOP:
                {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case GROUP_ID_CHOICE_RESET_POSITION:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean updateList;

                        // On our list the playing track seeks to 0 and the cached size is reset;
                        // on another list only the cached size is reset, and without a cache
                        // service nothing changes and the rows are not redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setSize(playlist.uriAt(position), 0);
                            }

                            updateList = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setSize(playlist.uriAt(position), 0);
                            updateList = true;
                        }
                        else
                        {
                            updateList = false;
                        }

                        if (updateList)
                        {
                            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                            if (listAdapter != null)
                            {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case GROUP_ID_CACHING_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                // With a bound cache service the item is deleted directly;
                                // otherwise a DELETE intent carries the uri to the service.
                                cacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // After super.onCreate the layout is in place, so the views below can be found.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio94233_activity_title);

        // Finish inflating the stubbed-out music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The music controls are inflated from their stub; NO_ID makes the inflated root keep the
        // id from its own layout, which onToolbarSwatchReady looks up.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View stubView = stub.inflate();

            if (stubView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up event handlers for the music controls
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton control = (ImageButton)findViewById(R.id.prev);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.next);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        control = (ImageButton)findViewById(R.id.indicator_repeat);

        if (control != null)
        {
            control.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // findViewById's result is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Initialize the color index
        if (colorIndex == -1)
        {
            // Resolved only once, while the field still holds its initial -1.
            colorIndex = ColorResolver.resolve(this);
        }

        // Whether track info was being shown or fetched before the restart
        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // True when an info dialog was open or its info was being fetched before recreation.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // A title saved before recreation is shown again at once.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_PROGRESS_VISIBLE);
            refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        // onCreate never asks for a first-track start; the flag is only consumed later.
        refreshPending = false;

        // When the manager is idle this activity starts the work; when it is busy, its coming
        // broadcast will deliver the playlist.
        if (!Audio94233_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio94233_track_types, R.array.Audio94233_track_files);

            if (playlistExpandable)
            {
                // The playlist has to be loaded or expanded
                refreshNeeded = true;

                // With an info dialog open or pending before recreation, maxAge is 0 instead of
                // 86,400,000 ms.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? TWENTY_FOUR_HOURS : 0L;

                startPlaylistLoad(maxAge);
            }
            else
            {
                // A simple static playlist built from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Must equal the path set in startPlaylistExpand.
                builder.path = "Audio94233/playlist_527800_550641_94233";

                // A playlist that needs no expansion is built synchronously from the four arrays
                // and shown without the manager.
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Audio94233_track_files, R.array.Audio94233_track_titles, R.array.Audio94233_track_descriptions, R.array.Audio94233_track_types);

                trackBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy still has to decide whether the Refresh
                // item applies.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio94233_track_types, R.array.Audio94233_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Only expanding shows the spinner; a load in progress does not.
            if (Audio94233_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get display orientation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            // The display rotation is stored when available.
            displayRotation = display.getRotation();
        }

        // Theme-derived colors are applied until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch(id)
        {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position; removeDialog forces a new one.
            case TRACK_INFO_DIALOG_ID:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag on OK or cancel stops a recreated activity from
                        // reopening the dialog.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }

            case PROGRESS_DIALOG_ID:
            {
                // Cancelling stops the running info task and removes the dialog so the next
                // request builds it fresh; without a task the cancel does nothing more.
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is always shown as an action with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The Refresh item is only kept for playlists that can be expanded
        if (refreshNeeded)
        {
            // Kept so the spinner helpers can swap its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is shown now.
            if (startProgressWhenActionReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The info task is cancelled so its listener does not touch a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // Drops the service reference so later calls in this instance see no service.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch(item.getItemId())
        {
            case R.id.share:
            {
                String nowPlayingText = "";

                // Sharing prefers the service's current title, unless it is the no_track text, and
                // adds the uri when the item asks for it; otherwise our playlist's current item is
                // used.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isShowingUri())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, ColorResolver.resolve(this, colorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so setupAdapter can restore it
                // when the expanded list arrives.
                saveListPosition();
                startPlaylistExpand();
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // The shuffle items set the mode and then leave handled false, so
                // super.onOptionsItemSelected also sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                // Repeat items only apply with a playlist; without one the item goes to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }

                break;
            }

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog call; each section's heading, divider and text are shown only
        // when its field is non-empty and hidden otherwise.
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Set main title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        // An empty title shows the track_has_no_title text.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Set album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Set year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Set Shoutcast info
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Set description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the previous scroll position
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Posted so the scroll runs after the dialog has laid out its
                                    // content; earlier the ScrollView would have nothing to
                                    // scroll.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            // Start fetching the track info for the pending item
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null)
            {
                // Live items go to a remote metadata task unless their uri equals lastBadHtml, in
                // which case the dialog shows what is known with empty metadata.
                if (audioItem.media.isLive())
                {
                    if (isNewTrack(audioItem.uri))
                    {
                        pendingTrackInfoItem = audioItem;

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Audio94233_MediaListener(this, audioItem));

                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = audioItem;

                    // One listener serves both the asset and file tasks: it clears the fetch
                    // state, shows an error on null info, and otherwise fills the fields and opens
                    // the info dialog.
                    TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (info == null)
                            {
                                handler.post(new Audio94233_ShowTrackInfoError(Audio94233.this));
                                return;
                            }
                            removeDialog(PROGRESS_DIALOG_ID);

                            // An empty or missing title in the fetched info falls back to the
                            // playlist item's title.
                            trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : audioItem.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);

                        trackInfoTask = task;

                        try
                        {
                            String filePath = audioItem.uri;
                            String folderPath = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the file name alone.
                            String assetPath = (folderPath != null && !"".equals(folderPath)) ? folderPath + "/" + filePath : filePath;

                            task.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened still gets a dialog with the item's
                            // own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Show what is known about the track
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask task = new FileInfoTask(listener);

                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else if (handler != null)
            {
                // No pending item, for example after a restart without one, so the progress dialog
                // is simply dismissed.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(PROGRESS_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuTitle = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuTitle != null)
        {
            SubMenu shuffleModeMenu = shuffleModeMenuTitle.getSubMenu();

            if (shuffleModeMenu != null)
            {
                // Check the currently active mode
                MenuItem item = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuTitle = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuTitle != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuTitle.getSubMenu();

            if (repeatModeMenu != null)
            {
                // Check the currently active mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;

                // Unknown modes check the OFF item, matching the indicator's default.
                switch(repeatMode)
                {
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    default:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = repeatModeMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            {
                // An empty grantResults array means the request was interrupted, which counts as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The row comes from pendingPosition, saved when the request was made.
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Reload or expand the playlist depending on the manager's status
        if (playlistExpandable)
        {
            // Only expandable playlists resume ads and re-read the manager's status here.
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio94233_PlaylistManager.readStatus(this);

            // EXPANDED starts a new expansion and SAVED reloads the file with the 24-hour limit;
            // any other status leaves the playlist as it is.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item being fetched is parceled only when there is one, so a missing key restores as
        // null.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view, since the field is only updated
        // here.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_VISIBLE, startProgressWhenActionReady);
        outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if necessary
        if (!serviceBound && !serviceBinding)
        {
            // Binding uses the START action with PLAYER_TYPE 0; onServiceConnected finishes the
            // setup.
            serviceBinding = true;

            Intent intentService = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);

            intentService.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intentService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
        {
            // bindService's return value is stored, so a failed bind leaves the flag false and
            // onStop does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep each receiver registered once per start; onStop unregisters them
        // and clears the fields.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Called before the service connection usually exists, so the bar is disabled until
        // onServiceConnected updates it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if necessary
        if (playlistExpandable && !Audio94233_PlaylistManager.isSavingOrExpanding(this))
        {
            // Expandable playlists are saved on stop unless the manager is saving them already, so a
            // later load within 24 hours can use them.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelling the sync task stops its loop at the next item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only binding is in progress stops a connection that has not arrived
        // yet.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes updateSeekBar and setTrackTitle look them up again, and
        // a null seekBar stops progressUpdater from updating.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int themeColor)
    {
        // Set up music controls
        if (titleTextColor != -1)
        {
            // A title text color of -1 leaves the controls' background unchanged.
            toolbarColor = titleTextColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // The theme color, -1 included, decides the control and indicator colors through
        // applyThemeColors.
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Sets the content view for the activity.
     */
    @Override
    protected void setContentView()
    {
        // The layout must hold the recycler, the music controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the loaded playlist to the service if it has none or is playing ours
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored shuffle and repeat preferences override whatever modes the loaded
                // file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio94233_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Handed to the service with its current track kept where possible; see
                    // syncWithServicePlaylist.
                    syncWithServicePlaylist(playlist);

                    // Rebuild the adapter
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // When the service had no list or was on our previous one, it receives the
                    // loaded list again with trackIndex 0.
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updateSeekBar();

                    // Start blinking if the audio service is paused on this playlist
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Blinking starts when the service is paused on the new list, since no
                        // state broadcast will arrive for that.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Need to expand the playlist
                startPlaylistExpand();
            }
            else if ("com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio94233_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Rebuild the adapter
                    setupAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if (!"com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioplayer.Audio94233.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus value, since valueOf throws on other
                // names; only ERROR_EXPANDING acts, by hiding the spinner.
                String status = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch(playlistStatus)
                    {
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
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives broadcasts from the AudioService and updates the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action is ignored while the service is on another activity's list.
            if (isServicePlayingPlaylist())
            {
                if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action))
                {
                    String stringExtra = intent.getStringExtra("com.example.audioplayer.extra.STATE");

                    intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name an AudioService.PlaybackState value.
                    switch (AudioService.PlaybackState.valueOf(stringExtra))
                    {
                        case Preparing:
                            // Preparing shows the service's title and the pause button, stops
                            // blinking with the time visible, and resets the bar to 0.
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:
                            // Stopped resets the bar and time, shows the play button and stops
                            // blinking; the title is blanked unless it shows the no_track text.
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            // Playing re-syncs the bar, which restarts the progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            // Paused shows the play button and starts blinking the current time.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their play-state markers follow
                    // the service.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                    if (listAdapter != null)
                    {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing SEEK_POSITION extra moves the bar to 0.
                        int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String stringExtra = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");

                    // An empty text shows no_track; a non-empty text while the service is stopped
                    // blanks the title, unless it already shows no_track.
                    if (stringExtra == null || stringExtra.length() == 0)
                    {
                        stringExtra = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        stringExtra = "";
                    }

                    setTrackTitle(stringExtra);
                }
                else if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)
                        && "com.example.audioplayer.broadcast.ERROR".equals(action))
                {
                    // The error message replaces the title when the extra is present.
                    String stringExtra = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");

                    if (stringExtra != null)
                    {
                        setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cache settings and the
     * audio service's state.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio94233 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean modified;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Rule for downloads: an item stays marked downloaded only when isCleanupEnabled
                // is true and its cache file exists; example: enabled but the file is gone clears
                // the flag.
                boolean keepCachedFiles = CacheSettings.isCleanupEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlaylistCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, no item is current. Every item is
                    // matched against AudioItem.empty() instead.
                    AudioItem currentItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    modified = false;

                    // The loop checks for cancellation before each item, so onStop stops it at the
                    // next step.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);

                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Forget downloads whose file is gone or that should not be kept
                                if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFilePresent(url)))
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items that are cacheable and not
                                // live are downloaded without autoplay.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.media.isLive())
                                    {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaylistCurrent || !isCurrentItem))
                                {
                                    // A playing or streaming state left on an item that is not the
                                    // service's current one is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // Always set the current item's state
                            if (isPlaylistCurrent && isCurrentItem)
                            {
                                // The current item's state is set from the service on every pass:
                                // STREAMING or PLAYING while playing, PAUSED while paused; stopped
                                // leaves it as it was.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The audio service is not running -- only clean up the downloads
                    int count = activity.playlist.size();

                    // Without a running audio service only the downloaded flags are checked, by
                    // the same rule as above.
                    modified = false;

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null)
                        {
                            String url = playlistItem.uri;

                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded && !(keepCachedFiles && activity.isCachedFilePresent(url)))
                            {
                                activity.cacheService.setDownloaded(url, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
            else
            {
                modified = false;
            }

            // Returned boxed as a Boolean so onPostExecute can unbox it.
            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean)result;

            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                // The cache may have been modified -- update the list
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
