/*
 * Shows one fixed set of tracks as a playlist screen. The screen drives a bound playback service
 * and a bound cache service, and keeps a transport bar (seek bar, time labels, play/pause, shuffle
 * and repeat indicators) in step with the playback service. The playlist is either built straight
 * from resource arrays or, when expandable, loaded and expanded by a separate playlist manager
 * service. The manager answers by broadcast, and the list it hands back is merged with what the
 * playback service already holds. Per-track context actions set system sounds, share, show tag or
 * stream info, and control caching. onStart binds both services and registers receivers; onStop
 * saves and undoes it all.
 */
package com.melvevik.oussamaansalmane;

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
 * Serves as click listener for every transport button and as row click and context-menu listener
 * for the PlaylistAdapter it creates, so all user actions arrive in this one object. The
 * activity's own playlist and the service's playlist can be different objects.
 * isPlayingCurrentPlaylist decides whether broadcasts and controls act on the service or only on
 * the local list.
 */
public class Audio94230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   protected LinearLayoutManager layoutManager;
   protected RecyclerView trackList;
   /**
    * Text for the track info dialog (id 2). It is filled either from file tags by the tag listener
    * in onPrepareDialog or from stream metadata by fillTrackInfo. A null or empty field hides its
    * section, and all of them are saved across recreation in onSaveInstanceState.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info is being fetched while the progress dialog (id 3) is up. It is set before
    * showDialog(3) so onPrepareDialog knows what to fetch, saved as a parcelable, and cleared when
    * the fetch ends or is cancelled.
    */
   AudioItem pendingItem;
   /**
    * The running info fetch, kept so that cancelling the progress dialog or destroying the
    * activity can cancel it with interruption.
    */
   TrackInfoTask infoTask;
   /**
    * Compared with an item's uri by hasNewHtml: a live item whose uri equals this value is shown
    * with empty metadata instead of being fetched. Declared volatile, so a write on one thread is
    * seen by reads on any other.
    */
   volatile String lastInfoHtml;
   /**
    * Vertical scroll of the info dialog's scroll view. It is read from the view in
    * onSaveInstanceState and reapplied after layout in onPrepareDialog, and it is 0 for freshly
    * fetched info.
    */
   int trackInfoScrollY;
   boolean showingTrackInfo;
   int appNameRes = -1;
   private static boolean sFirstRun = true;
   private Playlist playlist;
   /**
    * True when the track resources describe a playlist that must be loaded or expanded through the
    * playlist manager. In that case onStop saves the list and onRestart reloads or re-expands it.
    */
   private boolean playlistExpandable;
   /**
    * Set when a refresh animation was requested before the refresh menu item existed;
    * onCreateOptionsMenu replays the request once it has found the item.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps its refresh item. Without it refreshMenuItem stays null, and
    * the animation calls only touch the deferred flag.
    */
   private boolean needRefreshAction;
   private MenuItem refreshMenuItem;
   private AudioService audioService;
   private AudioCacheService audioCacheService;
   private AudioCacheStore cacheBinding;
   /**
    * When true, the first track is started once the service is bound (onServiceConnected) or the
    * adapter is refreshed (updateTrackList), and the flag is then cleared.
    */
   private boolean refreshPending;
   /**
    * The ringtone request waiting on a permission. The type is 1, 2 or 3 for ringtone,
    * notification and alarm, and it doubles as the runtime permission request code; the position
    * is the playlist index. -1 in both means nothing waits, and onActivityResult resumes only when
    * both are set.
    */
   private int pendingRequestType = -1;
   private int pendingPosition = -1;
   /**
    * Set when the framework asks to retain a non-configuration instance, and cleared again in
    * onPause.
    */
   private boolean retainingConfig;
   /**
    * Shared by every instance; isParentReachable asks it whether the parent screen can be reached.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   private SeekBar seekBar;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Placeholder until onStart reads the stored player type.
    */
   private PlayerType playerType;
   private Toast toast;
   private int accentColor;
   private int tintColor;
   private int toolbarColor;
   /**
    * serviceBound is true from onServiceConnected until disconnect or onStop. serviceStarting is
    * true from the call to bindService until onStop. Either one makes onStop unbind, and onStart
    * and playTrackAt check them so they do not bind a second time.
    */
   private boolean serviceBound;
   private boolean serviceStarting;
   /**
    * The cache reconciliation pass, started each time the cache service connects and cancelled in
    * onStop.
    */
   private Audio94230.CacheCheckTask cacheCheckTask;
   /**
    * Each receiver is created and registered in onStart only when null, and unregistered and
    * nulled in onStop, so it is registered at most once at a time.
    */
   private Audio94230.AudioServiceReceiver audioServiceReceiver;
   private Audio94230.SetRingtoneReceiver setRingtoneReceiver;
   private Audio94230.PlaylistManagerReceiver playlistManagerReceiver;
   private View trackInfoView;
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareMenuVisible;
   /**
    * Which visibility the next blink tick applies to the elapsed-time label.
    */
   private boolean blinkVisible;
   private final Handler handler;
   /**
    * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
    * restored, and compared with the no-track string by the broadcast handler.
    */
   private String statusText;
   /**
    * Holds bindService's return value for the cache service and is set true again on connection;
    * onStop unbinds only when it is set.
    */
   private boolean cacheBound;
   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int displayRotation;

   private ServiceConnection audioConnection;
   private ServiceConnection cacheConnection;

   private BlinkTimer blinkTimer;

   private Runnable seekUpdater;

   /**
    * Field defaults before onCreate. -1 in displayRotation and appNameRes means not yet read,
    * and playerType is replaced in onStart.
    */
   public Audio94230() {
      // STREAM only stands until onStart reads the player type from preferences.
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      // Accent and tint start with the same constant. applyToolbarColors replaces them, first from
      // onCreate and again when the toolbar swatch is ready.
      this.accentColor = -536870913;
      this.tintColor = -536870913;
      this.serviceBound = false;
      this.serviceStarting = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareMenuVisible = true;
      this.blinkVisible = false;
      // Created on the thread that constructs the activity, so runnables posted to it from task
      // callbacks run on that thread's looper. showTrackInfo and the info error paths post their
      // dialog work through it.
      this.handler = new Handler();
      this.displayRotation = -1;
      this.audioConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, and the cast shows the service
            // runs in this process, so the activity calls its methods directly.
            Audio94230.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio94230.this.serviceBound = true;
            // Refreshes the seek bar, times, title and play/pause as soon as the reference exists,
            // without waiting for the next broadcast.
            Audio94230.this.updateSeekBar();
            // A paused session of this playlist shows the blinking elapsed time at once; otherwise
            // only a Paused broadcast starts the blink.
            if (Audio94230.this.isPlayingCurrentPlaylist() && Audio94230.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
               Audio94230.this.startBlink();
            }

            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // this one, the activity adopts the service's instance, and the adapter shows it, so
            // both share one current index and state. If the service has no playlist or an empty
            // one, it receives the activity's list. A non-empty service playlist that does not
            // match is left untouched.
            if (Audio94230.this.playlist != null && Audio94230.this.audioService != null) {
               Playlist servicePlaylist = Audio94230.this.audioService.getPlaylist();
               if (servicePlaylist != null && servicePlaylist.size() != 0) {
                  if (Audio94230.this.playlist.matches(servicePlaylist)) {
                     Audio94230.this.playlist = servicePlaylist;
                     // As at the other places that hand a playlist to the service, trackIndex is
                     // zeroed; auto play is switched off as well.
                     Audio94230.this.audioService.trackIndex = 0;
                     Audio94230.this.audioService.setAutoPlay(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Audio94230.this.trackList.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  Audio94230.this.audioService.setPlaylist(Audio94230.this.playlist);
                  Audio94230.this.audioService.trackIndex = 0;
                  Audio94230.this.audioService.setAutoPlay(false);
               }

               // A refresh that finished before the service was bound starts the first track now
               // that the service exists.
               if (Audio94230.this.refreshPending) {
                  Audio94230.this.playTrackAt(0);
                  Audio94230.this.refreshPending = false;
               }
            }

            // The indicators follow the saved preferences, not the service, so a fresh bind shows
            // what the user last picked.
            Audio94230.this.updateShuffleIndicator(Audio94230.this.loadShuffleMode());
            Audio94230.this.updateRepeatIndicator(Audio94230.this.loadRepeatMode());
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until
            // onDestroy.
            Audio94230.this.serviceBound = false;
         }
      };
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder service) {
            // Uses the same binder pattern as the audio service. Once connected, the cache store
            // file for this screen is selected before any lookup, and then a background pass
            // reconciles the cache records with the playlist.
            Audio94230.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio94230.this.cacheBound = true;
            Audio94230.this.audioCacheService.select("Audio94230_cache.dat");
            Audio94230.this.cacheCheckTask = Audio94230.this.new CacheCheckTask();
            // The task reads the activity through owner, and doInBackground dereferences it at
            // once, so it must be set before execute.
            Audio94230.this.cacheCheckTask.owner = Audio94230.this;
            Audio94230.this.cacheCheckTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Audio94230.this.cacheBound = false;
            Audio94230.this.cacheBinding = null;
         }
      };
      // Blinks the elapsed time while playback is paused.
      this.blinkTimer = new BlinkTimer(new Runnable() {
         @Override
         public final void run() {
            // Each tick flips the label: visible when the flag is set, invisible otherwise, then
            // the flag toggles, so two ticks make one blink. The label can still be null before
            // setCurrentTime has found it.
            if (Audio94230.this.currentTimeView != null) {
               if (Audio94230.this.blinkVisible) {
                  Audio94230.this.currentTimeView.setVisibility(View.VISIBLE);
               } else {
                  Audio94230.this.currentTimeView.setVisibility(View.INVISIBLE);
               }

               Audio94230.this.blinkVisible = !Audio94230.this.blinkVisible;
            }

         }
      });
      this.seekUpdater = new Runnable() {
         @Override
         public final void run() {
            // Polls the service once a second. A position of -1 (none known) shows as 0:00. The
            // runnable reschedules itself only while isPlaying, so a pause or stop ends the loop,
            // and updateSeekBar posts it again.
            if (Audio94230.this.audioService != null) {
               if (Audio94230.this.seekBar != null) {
                  int position = Audio94230.this.audioService.getPosition();
                  if (position != -1) {
                     Audio94230.this.seekBar.setProgress(position);
                     Audio94230.this.setCurrentTime(TimeFormatter.format(position));
                  } else {
                     Audio94230.this.seekBar.setProgress(position);
                     Audio94230.this.setCurrentTime("0:00");
                  }

                  if (Audio94230.this.audioService.isPlaying()) {
                     Audio94230.this.seekBar.postDelayed(Audio94230.this.seekUpdater, 1000L);
                  }
               }
            }

         }
      };
   }

   /**
    * Builds the share text for an item. It starts with the title, then adds in parentheses
    * whichever of artist, album and year are non-empty, joined by ", ", then the uri if the item
    * shows it. Example: title "Song", no artist, album "Live", year "1999" gives "Song (Live,
    * 1999)". With no title the uri stands alone. The result is always wrapped in the listening_to
    * string, so a null item still yields that string with an empty argument.
    */
   private String describeTrack(AudioItem item) {
      String text;
      if (item != null) {
         text = item.title;
         if (text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if (year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // Parentheses appear only when at least one detail exists, and the first present
            // detail follows the "(" with no comma.
            if (hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            // The uri is separated by one space from any text before it.
            if (item.isShowingUri()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            // With no title the uri stands in, or an empty string when the uri is empty too.
            String uri = item.uri;
            if (uri != null && uri.length() > 0) {
               text = item.uri;
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      return this.getString(R.string.listening_to, text);
   }

   /**
    * Records the request first, because the permission flow ends in callbacks that read
    * pendingRequestType and pendingPosition. Without storage permission it shows a rationale
    * dialog or asks directly. With the permission it sets the sound now and clears the pending
    * state. Types 1, 2 and 3 become ringtone, notification and alarm; any other type sets nothing.
    */
   private void setRingtoneWithPermission(int requestType, int position) {
      this.pendingRequestType = requestType;
      this.pendingPosition = position;
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // Shown when the system says a rationale is due. OK makes the system request with the
            // pending type as request code; Cancel, any other button or dismissing clears the
            // pending request.
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     Audio94230.this.pendingRequestType = -1;
                     Audio94230.this.pendingPosition = -1;
                     break;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audio94230.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio94230.this.pendingRequestType);
                     break;
                  default:
                     Audio94230.this.pendingRequestType = -1;
                     Audio94230.this.pendingPosition = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio94230.this.pendingRequestType = -1;
                  Audio94230.this.pendingPosition = -1;
               }
            });
         } else {
            // The request code is the type itself, which onRequestPermissionsResult maps back to a
            // ringtone type for pendingPosition.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
         }
      } else {
         switch(requestType) {
         case 1:
            this.setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setAsRingtone(position, RingtoneManager.TYPE_ALARM);
         }

         this.pendingRequestType = -1;
         this.pendingPosition = -1;
      }

   }

   /**
    * Asks the playlist manager to load the saved playlist file, passing maxAge through in
    * milliseconds. onRestart passes 86400000 (one day); onCreate passes that or 0. The answer
    * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
    */
   private void startPlaylistLoad(long maxAge) {
      Intent intent = new Intent("com.example.audioplayer.Audio94230.PlaylistManager.action.LOAD", null, this, Audio94230_PlaylistManager.class);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94230_playlist.json");
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      this.startService(intent);
   }

   /**
    * Fills the dialog fields for a live stream. Metadata is compared by identity with
    * StreamMetadata.empty(), so only that shared instance counts as no data. With a stream title,
    * the dialog title is the item title, a blank line, then the stream title. Artist, album and
    * year are blanked so their sections hide.
    */
   private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
      if (metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         if (metadata.getTitle().length() > 0) {
            this.trackInfoTitle = item.title + separator + separator + metadata.getTitle();
         } else {
            this.trackInfoTitle = item.title;
         }

         // Five lines joined by the platform line separator: online status (any non-zero online
         // counts as online), current and unique listeners, peak listeners, maximum
         // listeners and bitrate.
         this.trackInfoShoutcast = (metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline)) + separator + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + this.getString(R.string.metadata_bitrate, metadata.bitrate);
      } else {
         // Without metadata the stats text is emptied, which hides that section.
         this.trackInfoTitle = item.title;
         this.trackInfoShoutcast = "";
      }

      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * Ends the info fetch and shows its result. The dialog work is posted to the handler, so this
    * can be called from any thread. On the handler, the progress dialog (id 3) is removed, the
    * fields are filled, the scroll is reset and dialog 2 is shown for onPrepareDialog to populate.
    */
   void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.infoTask = null;
      this.pendingItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio94230.this.removeDialog(3);
               Audio94230.this.fillTrackInfo(item, metadata);
               Audio94230.this.trackInfoScrollY = 0;
               Audio94230.this.showingTrackInfo = true;
               Audio94230.this.showDialog(2);
               Audio94230.this.hasNewHtml(item.uri);
            }
         });
      }

   }

   /**
    * SHUFFLE only recolours the button with the accent and keeps its current image. SEQUENTIAL and
    * any other mode restore the shuffle icon in the tint colour. A missing button is ignored.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            break;
         case SHUFFLE:
            button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Applies the mode to both the activity's playlist and the service's. The activity's list is
    * reshuffled whenever SHUFFLE is chosen. The service's list is reshuffled only when sameContent
    * says it differs from the activity's list, or there is none. The mode is then committed
    * synchronously under PLAYLIST_MODE for loadShuffleMode, and a non-empty message is toasted.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sameContent(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      // This named preferences file holds the shuffle and repeat modes. The list scroll and
      // current track go to the activity's own preferences in savePlaylistState.
      SharedPreferences preferences = this.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * OFF and unknown modes show the plain repeat icon in the tint. ONE_TRACK shows the repeat-one
    * icon and ALL_TRACKS the plain icon, and for both the last filter set is the accent.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (view != null) {
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
         }
      }

   }

   /**
    * Pushes the mode to the service and the playlist, redraws the indicator, and commits the mode
    * under REPEAT_MODE for loadRepeatMode. Unlike shuffle, nothing is reordered.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Both buttons share one click listener, which tells them apart by its which argument; back or
    * an outside touch goes to the cancel listener instead.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only when playback runs and the service plays this screen's playlist;
    * otherwise play is shown. The buttons are looked up lazily and cached, so a missing one is
    * looked up again on the next call.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if (playing && this.isPlayingCurrentPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /** Ends the finished fetch: no task runs and no item waits for its info. */
   void resetTrackInfo() {
      this.infoTask = null;
      this.pendingItem = null;
   }

   /** A freshly filled info dialog opens at its top. */
   void updateTrackInfoViews() {
      this.trackInfoScrollY = 0;
   }

   /** Drops the info dialog built before, so showDialog(2) builds it again for the new fields. */
   void refreshTrackInfoDialog() {
      this.removeDialog(2);
   }

   /**
    * True for a non-null uri that differs from lastInfoHtml; a null uri gives false.
    */
   private boolean hasNewHtml(String uri) {
      return uri != null && !uri.equals(this.lastInfoHtml);
   }

   /**
    * True only when the cache service is bound and a non-empty uri has an existing file at its
    * cache path.
    */
   private boolean hasCachedFile(String uri) {
      return this.audioCacheService != null && uri != null && uri.length() > 0 && (new File(this.audioCacheService.getPath(uri))).exists();
   }

   /**
    * Write-settings has no runtime permission dialog. OK here opens the system screen for this
    * package with request code 50, and onActivityResult then picks up the pending request; Cancel
    * or dismissing clears it.
    */
   private void requestWriteSettingsPermission(int requestType, int position) {
      this.pendingRequestType = requestType;
      this.pendingPosition = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               Audio94230.this.pendingRequestType = -1;
               Audio94230.this.pendingPosition = -1;
               break;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:" + Audio94230.this.getPackageName()));
               Audio94230.this.startActivityForResult(intent, 50);
               break;
            default:
               Audio94230.this.pendingRequestType = -1;
               Audio94230.this.pendingPosition = -1;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio94230.this.pendingRequestType = -1;
            Audio94230.this.pendingPosition = -1;
         }
      });
   }

   /**
    * Prepares a freshly loaded or expanded list before it replaces the service's playlist, and
    * does nothing without a service or list. If the service holds a playlist that is not the
    * activity's previous one and does not match the loaded one, it returns early and the service
    * keeps its list. Otherwise it may correct the current index, copies the playback state and
    * hands the loaded list over.
    */
   private void mergePlaylist(Playlist loaded) {
      if (this.audioService != null && loaded != null) {
         Playlist current = this.audioService.getPlaylist();
         if (current != null) {
            Playlist.prepareMerge();
            if (!current.isSameAs(this.playlist)) {
               if (!current.matches(loaded)) {
                  return;
               }

               // The service's recorded index is trusted only when, in the loaded playlist, it points
               // at the item actually playing. Otherwise the playing item is looked up in the loaded
               // playlist, first as an item and then by its uri, and -1 means it was not found.
               int index = current.getCurrentIndex();
               // Example: the service reports index 3, but loaded item 3 is a different track. The
               // playing item is then searched for, and if it sits at 5, index 5 becomes current.
               if (index == -1 || !AudioItem.isSameTrack(loaded.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem item = this.audioService.getCurrentItem();
                  if (item != null) {
                     index = loaded.indexOf(item);
                     if (index == -1) {
                        index = loaded.indexOf(item.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1, or one outside the loaded list, leaves the loaded list's current
               // index as it was.
               if (loaded.isValidIndex(index)) {
                  loaded.setCurrentIndex(index);
               }
            }

            // Copied even when the service's list is the activity's previous one, so the new list
            // shows the live playback state.
            loaded.playbackState = this.audioService.getPlaybackState();
         }

         this.audioService.setPlaylist(loaded);
         this.audioService.trackIndex = 0;
      }

   }

   /**
    * One Toast is reused, so a new message replaces the text of the one on screen rather than
    * queueing another. Null or empty messages are dropped.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * A colour of -1 means none was supplied: the accent then comes from the toolbar theme when the
    * attribute resolves, and otherwise stays as it was. The tint is derived from the same theme,
    * with the accent as fallback. Transport buttons, title and time labels take the accent.
    * Shuffle and repeat take the tint until their update methods recolour them by mode.
    */
   private void applyToolbarColors(int color) {
      if (color == -1) {
         int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
         if (themeRes != 0) {
            this.accentColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, themeRes));
         }
      } else {
         this.accentColor = color;
      }

      this.tintColor = this.accentColor;
      int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.tintColor = ThemeUtils.toColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if (titleView != null) {
         titleView.setTextColor(this.accentColor);
      }

      TextView currentView = (TextView)this.findViewById(R.id.time_current);
      if (currentView != null) {
         currentView.setTextColor(this.accentColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalView = (TextView)this.findViewById(R.id.time_total);
      if (totalView != null) {
         totalView.setTextColor(this.accentColor);
      }

   }

   /**
    * Sets an item as a system sound by starting SetRingtoneService with the item, the playlist
    * folder and the type. It refuses with a toast when external storage is not mounted, there is
    * no playlist, the index is invalid, or the item is a live stream. A ringtone is also refused
    * on a device without phone service; notification and alarm sounds skip that check.
    */
   private void setAsRingtone(int position, int ringtoneType) {
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.media.isLive()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               } else if (this.hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                  intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  this.startService(intent);
               } else {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }

   }

   /**
    * The time labels are found lazily and kept, as onStop clears only the title view and seek bar.
    */
   private void setTotalTime(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * Starts the track at the position through the service. The playlist's current index is set
    * first, but the adapter's item decides whether anything plays, so an invalid position or a
    * missing service does nothing more. trackTitleView is nulled so that updateSeekBar reloads the
    * title from the service. If the service is not bound yet, the same intent binds it, and
    * onServiceConnected refreshes the bar.
    */
   private void playTrackAt(int position) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
      AudioItem item;
      if (adapter != null) {
         item = adapter.getItem(position);
      } else {
         item = null;
      }

      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.trackIndex = 0;
         this.audioService.setAutoPlay(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", position);
         this.startService(intent);
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.serviceStarting = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.updateSeekBar();
         }
      }

   }

   private void setCurrentTime(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * Only the three RingtoneManager types are accepted; any other value throws
    * IllegalArgumentException.
    */
   private String ringtoneTypeName(int ringtoneType) {
      String name;
      switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
         name = this.getString(R.string.ringtone);
         break;
      case RingtoneManager.TYPE_NOTIFICATION:
         name = this.getString(R.string.notification_sound);
         break;
      case RingtoneManager.TYPE_ALARM:
         name = this.getString(R.string.alarm_sound);
         break;
      default:
         throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return name;
   }

   /**
    * Asks the manager to rebuild the playlist from the track resource arrays. The playlist it is
    * handed carries path, folder mode, the saved modes and this class name but no resource arrays.
    * It passes through the static setter, so it is set before the intent starts. The manager saves
    * after expanding and answers with PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
    * until then.
    */
   private void startPlaylistExpand() {
      Intent intent = new Intent("com.example.audioplayer.Audio94230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio94230_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Audio94230/playlist_527800_550641_94230";
      builder.folderMode = Playlist.FolderMode.AUTOMATIC;
      builder.shuffleMode = this.loadShuffleMode();
      builder.repeatMode = this.loadRepeatMode();
      builder.className = this.getClass().getName();
      Audio94230_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94230_track_files);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94230_track_titles);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94230_track_descriptions);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94230_track_types);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94230_playlist.json");
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * statusText is updated before the view lookup, so the title to save survives even when the
    * view is missing.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Shows the activity's playlist. The adapter is created on first use with this activity as all
    * its listeners; later calls only swap the playlist. The list then scrolls to the row saved as
    * listIndex, 0 when none is saved. A pending refresh starts track 0 when the service is
    * stopped, or paused on another playlist; a playing service is left alone.
    */
   private void updateTrackList() {
      if (this.trackList != null) {
         if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio94230));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if (this.refreshPending && this.playlist != null && this.audioService != null) {
            boolean isServicePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !isServicePlaylist) {
               this.playTrackAt(0);
            }

            this.refreshPending = false;
         }
      }

   }

   /**
    * Normally returns the stored name or OFF. The playlist, service and OFF fallbacks apply only
    * when the preferences object is null. valueOf throws IllegalArgumentException for a stored
    * name that is not a constant.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Follows the same rule as loadRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
    * default.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first fully visible row as listIndex for updateTrackList; NO_POSITION, as for an
    * empty list, becomes 0. When a playlist exists it also stores the playback state name and the
    * current index. Nothing is saved before onCreate has made the layout manager.
    */
   private void savePlaylistState() {
      if (this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisible == RecyclerView.NO_POSITION) {
            firstVisible = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisible);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Requires a bound service whose playlist matches this one; matches decides, not object
    * identity.
    */
   private boolean isPlayingCurrentPlaylist() {
      boolean current;
      if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
         current = true;
      } else {
         current = false;
      }

      return current;
   }

   /**
    * Apps need the write-settings grant only from API 23 (M) on; on earlier versions this returns
    * true.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * Only an explicit PHONE_TYPE_NONE means no phone; a null TelephonyManager counts as having
    * one.
    */
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      boolean hasPhone;
      if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
         hasPhone = false;
      } else {
         hasPhone = true;
      }

      return hasPhone;
   }

   /**
    * Without the refresh item (menu not built yet, or refresh removed) the request is deferred for
    * onCreateOptionsMenu.
    */
   private void startRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Stopping also forces the label visible, since the last tick may have hidden it. Nothing
    * happens while the label has not been found.
    */
   private void stopBlink() {
      if (this.blinkTimer != null && this.currentTimeView != null) {
         this.blinkTimer.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Clearing the action view brings back the plain refresh icon, and the deferred request is
    * dropped in either case.
    */
   private void stopRefreshAnimation() {
      if (this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, null);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Looks the bar up again on every call and enables it only when the service plays this
    * playlist. The max is set to the duration, and positions or durations of -1 show as 0:00. The
    * title is loaded only when the title view was dropped, and the one-second updater is posted
    * while playing. A fresh change listener is set each time. Any other case disables the bar.
    */
   private void updateSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
               this.seekBar.setMax(this.audioService.getDuration());
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getTrackTitle());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormatter.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Progress set by code arrives with fromUser false and is ignored. The label
                  // follows the drag even when no seek is sent.
                  if (fromUser && Audio94230.this.audioService != null) {
                     if (Audio94230.this.isPlayingCurrentPlaylist()) {
                        Audio94230.this.audioService.seekTo(progress);
                     }

                     Audio94230.this.setCurrentTime(TimeFormatter.format(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }

   }

   /**
    * Used on Stopped: sets zero progress and 0:00 without touching the bar's max or enabled state.
    */
   private void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Hands the playlist to the manager through its static setter before starting the SAVE intent,
    * which writes it to the playlist file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.example.audioplayer.Audio94230.PlaylistManager.action.SAVE", null, this, Audio94230_PlaylistManager.class);
      intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio94230_playlist.json");
      Audio94230_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   private void startBlink() {
      if (this.blinkTimer != null) {
         this.blinkTimer.start();
      }

   }

   /**
    * Negative positions, such as a row without an adapter position, are ignored.
    */
   @Override
   public final void onItemClick(int position) {
      if (position >= 0) {
         this.playTrackAt(position);
      }

   }

   /**
    * Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 to 19
    * cache) and item ids carry the row position; onContextItemSelected reads both back. Info is
    * offered only for a non-null item, and ringtone also needs phone service.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem item = this.playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneEnabled && this.hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }

         // Cache entries (groups 11 to 19), each offered only where its handler acts.
         PlaylistAdapter.addCacheEntries(menu, position, item, item != null && this.hasCachedFile(item.uri),
               this.playlist, this.audioService, this.audioCacheService != null);
      }

   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.check(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Code 50 comes from the write-settings screen opened by requestWriteSettingsPermission. If the
    * right is now granted, the pending request restarts and goes on to the storage permission;
    * otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingRequestType != -1 && this.pendingPosition != -1) {
               this.setRingtoneWithPermission(this.pendingRequestType, this.pendingPosition);
            }
         } else {
            this.pendingRequestType = -1;
            this.pendingPosition = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Routes transport clicks by view id. Play hands the playlist to the service and starts it at
    * the playlist's current index, or 0 without one; pause and stop forward to the service. Prev
    * and next drive the service only when it plays this playlist; otherwise they move the list's
    * cursor and redraw the rows. Shuffle toggles the saved mode, and repeat cycles OFF, ONE_TRACK,
    * ALL_TRACKS, then OFF again, each with a toast.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            // Without a bound service the button does nothing; unlike playTrackAt, this path never
            // binds.
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.trackIndex = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               int trackIndex;
               if (this.playlist != null) {
                  trackIndex = this.playlist.getCurrentIndex();
               } else {
                  trackIndex = 0;
               }

               intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.moveToNext(Playlist.AddReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.loadRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * The item id carries the row position, and -1 goes to the superclass. Sound entries 1 to 3
    * first need the write-settings right, then the storage permission. Groups not handled here
    * also go to the superclass. Each handled group returns true whether or not its action ran.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int position = menuItem.getItemId();
      boolean handled;
      if (position != -1) {
         switch(menuItem.getGroupId()) {
         case 1:
            if (this.ringtoneEnabled) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(1, position);
                  break;
               }

               this.requestWriteSettingsPermission(1, position);
            }
            break;
         case 2:
            if (this.notificationEnabled) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(2, position);
                  break;
               }

               this.requestWriteSettingsPermission(2, position);
            }
            break;
         case 3:
            if (this.alarmEnabled) {
               if (this.canWriteSettings()) {
                  this.setRingtoneWithPermission(3, position);
                  break;
               }

               this.requestWriteSettingsPermission(3, position);
            }
            break;
         case 4:
            if (this.shareEnabled) {
               Intent intent;
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(position);
                  if (item != null) {
                     // An empty description falls back to listening_to with the value
                     // ColorResolver resolves from appNameRes.
                     String description = this.describeTrack(item);
                     String text;
                     if (description.length() == 0) {
                        text = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.appNameRes));
                     } else {
                        text = description;
                     }

                     intent = new Intent("android.intent.action.SEND");
                     intent.setType("text/plain");
                     intent.putExtra("android.intent.extra.TEXT", text);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     intent = null;
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  intent = null;
               }

               if (intent != null) {
                  this.startActivity(intent);
               }
            }
            break;
         case 6:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  item.media.isLive();
                  // The fetch starts in onPrepareDialog for dialog 3, which reads pendingItem, so
                  // pendingItem must be set before showDialog.
                  this.pendingItem = item;
                  this.showDialog(3);
               }
            }
            break;
         // Group 11 downloads and autoplays; group 12 only downloads. Both skip live or
         // non-cacheable items. A bound cache service is called directly; otherwise an intent
         // starts the service with the same request.
         case 11:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null && item.isCacheable() && !item.media.isLive()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.download(item.uri, false, true);
                     break;
                  }

                  Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.example.audioplayer.extra.FROM_URI", item.uri);
                  intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                  this.startService(intent);
               }
            }
            break;
         case 12:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null && item.isCacheable() && !item.media.isLive()) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.download(item.uri, false, false);
                     break;
                  }

                  Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.example.audioplayer.extra.FROM_URI", item.uri);
                  intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                  this.startService(intent);
               }
            }
            break;
         case 13:
            if (this.playlist != null && this.audioCacheService != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  this.audioCacheService.cancelDownload(item.uri);
               }
            }
            break;
         // Groups 14 and 15 both play the row.
         case 14:
            this.playTrackAt(position);
            break;
         case 15:
            this.playTrackAt(position);
            break;
         // Pause and stop act only when the service plays this playlist and the row can be played.
         case 16:
            if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(position)) {
               this.audioService.trackIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(position)) {
               this.audioService.trackIndex = 0;
               this.audioService.setAutoPlay(false);
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            break;
         // For the active playlist, a playable row is also rewound to 0. In both branches the
         // row's cached size is reset to 0 when the cache service is bound, and the rows are
         // redrawn after any change.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean changed;
               if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.canPlay(position)) {
                  this.audioService.trackIndex = 0;
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if (this.audioCacheService != null) {
                     this.audioCacheService.setSize(this.playlist.uriAt(position), 0);
                  }

                  changed = true;
               } else if (this.audioCacheService != null) {
                  this.audioCacheService.setSize(this.playlist.uriAt(position), 0);
                  changed = true;
               } else {
                  changed = false;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = this.trackList.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         // Deletes the cached copy, directly when the cache service is bound, or through a DELETE
         // intent otherwise.
         case 19:
            if (this.playlist != null) {
               AudioItem item = this.playlist.getItem(position);
               if (item != null) {
                  if (this.audioCacheService != null) {
                     this.audioCacheService.deleteItem(item.uri);
                     break;
                  }

                  Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.example.audioplayer.extra.FROM_URI", item.uri);
                  this.startService(intent);
               }
            }
            break;
         default:
            return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Builds the screen. It inflates the transport controls into their stub, wires the listeners
    * and the list, restores dialog and status state, then obtains the playlist. If the manager is
    * idle, expandable tracks are loaded and the result arrives by broadcast; other tracks are
    * built from the resource arrays and shown at once. If the manager is busy, only the flags are
    * set, and the animation resumes while it is expanding.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Audio94230_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      // -1 marks the label as not yet resolved, so a value set earlier is kept.
      if (this.appNameRes == -1) {
         this.appNameRes = ColorResolver.resolve(this);
      }

      boolean infoRequested;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.lastInfoHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         // A saved pending item or a showing dialog counts as info requested, which changes the
         // load's max age below.
         infoRequested = this.pendingItem != null || this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         infoRequested = false;
      }

      // Cleared on each creation; no saved value carries it over.
      this.refreshPending = false;
      if (!Audio94230_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio94230_track_types, R.array.Audio94230_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge;
            // Example: a fresh start passes 86400000 ms (one day), while a recreation with the
            // info dialog open or being fetched passes 0.
            if (!this.showingTrackInfo && !infoRequested) {
               maxAge = 86400000L;
            } else {
               maxAge = 0L;
            }

            this.startPlaylistLoad(maxAge);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Audio94230/playlist_527800_550641_94230";
            Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio94230_track_files, R.array.Audio94230_track_titles, R.array.Audio94230_track_descriptions, R.array.Audio94230_track_types);
            resourceBuilder.folderMode = Playlist.FolderMode.AUTOMATIC;
            resourceBuilder.shuffleMode = this.loadShuffleMode();
            resourceBuilder.repeatMode = this.loadRepeatMode();
            resourceBuilder.className = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.updateTrackList();
         }
      } else {
         // Without saved state the flags are recomputed; with saved state the restored values
         // stand.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio94230_track_types, R.array.Audio94230_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         if (Audio94230_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // Hardware volume keys then change the music stream while this screen is in front.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarColors derive the colours from the theme until onToolbarSwatchReady
      // supplies its own.
      this.applyToolbarColors(-1);
   }

   /**
    * Dialog 2 is the info view. It is inflated once per creation and kept in trackInfoView for
    * onPrepareDialog and onSaveInstanceState, and closing it clears showingTrackInfo. Dialog 3 is
    * an indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog, so a
    * later showDialog(3) builds and prepares it again.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Audio94230.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Audio94230.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if (Audio94230.this.infoTask != null) {
                  Audio94230.this.infoTask.cancel(true);
                  Audio94230.this.infoTask = null;
                  Audio94230.this.pendingItem = null;
                  Audio94230.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Share is kept and forced into the action bar only when shareMenuVisible. Refresh is kept only
    * when needRefreshAction, and a deferred animation starts once the item is found.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Cancels a running info fetch with interruption and drops the pending item and the service
    * reference.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      boolean handled;
      switch(menuItem.getItemId()) {
      // Share text uses the service's title in listening_to unless it is empty or the no-track
      // string, plus the current item's uri when it shows one. Without a service track, the
      // playlist's current item goes through describeTrack. Empty text falls back to the value
      // resolved from appNameRes.
      case R.id.share:
         String text = "";
         if (this.audioService != null && this.audioService.hasTrack()) {
            String trackTitle = this.audioService.getTrackTitle();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, trackTitle);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.isShowingUri()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + currentItem.uri;
            }
         } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeTrack(this.playlist.getCurrentItem());
         }

         String shareText;
         if (text.length() == 0) {
            shareText = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.appNameRes));
         } else {
            shareText = text;
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.stop:
         if (this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      case R.id.refresh:
         this.savePlaylistState();
         this.startPlaylistExpand();
         handled = true;
         break;
      // The shuffle choices return false, so the superclass also receives them. The repeat choices
      // count as handled only when a playlist exists.
      case R.id.shuffle_mode_on:
         this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.shuffle_mode_off:
         this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.repeat_mode_off:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_all:
         if (this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      // Only ever shows the no-current-track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(menuItem);
   }

   /**
    * Saves the scroll position and playback state each time the activity leaves the foreground.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaylistState();
      this.retainingConfig = false;
   }

   /**
    * For dialog 2, artist, album, year, stream stats and description each show heading, rule and
    * text only when their text is non-empty. The title falls back to track_has_no_title. The
    * description's scroll is applied in a posted runnable so it runs after the view has been laid
    * out. For dialog 3, the fetch for pendingItem starts here.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleView.setText(this.trackInfoTitle);
               } else {
                  titleView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (textView != null) {
                  textView.setText(this.trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio94230.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (textView != null) {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         // A live stream fetches remote metadata only when hasNewHtml allows; otherwise it is
         // shown at once with empty metadata. Other items have their tags read. With no pending
         // item, as after a restore, the progress dialog is removed on a posted runnable.
         final AudioItem item = this.pendingItem;
         if (item != null) {
            if (item.media.isLive()) {
               if (this.hasNewHtml(item.uri)) {
                  this.pendingItem = item;
                  RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Audio94230_MediaListener(this, item));
                  this.infoTask = streamTask;
                  streamTask.execute(item.uri);
               } else {
                  this.showTrackInfo(item, StreamMetadata.empty());
               }
            } else {
               this.pendingItem = item;
               // Runs when the tags have been read. A null result posts the error runnable.
               // Otherwise the progress dialog is dropped and the tags fill dialog 2, with the
               // description taken from the playlist item and no stream stats.
               TrackInfoListener tagListener = new TrackInfoListener() {
                  @Override
                  public final void onTrackInfo(TrackInfo info) {
                     Audio94230.this.infoTask = null;
                     Audio94230.this.pendingItem = null;
                     if (info == null) {
                        Audio94230.this.handler.post(new Audio94230_ShowTrackInfoError(Audio94230.this));
                        return;
                     }
                     Audio94230.this.removeDialog(3);
                     Audio94230.this.trackInfoTitle = info.title;
                     Audio94230.this.trackInfoAlbum = info.album;
                     Audio94230.this.trackInfoArtist = info.artist;
                     Audio94230.this.trackInfoYear = info.year;
                     Audio94230.this.trackInfoShoutcast = "";
                     Audio94230.this.trackInfoDescription = item.description;
                     Audio94230.this.trackInfoScrollY = 0;
                     Audio94230.this.showingTrackInfo = true;
                     Audio94230.this.showDialog(2);
                  }
               };
               if (item.isAsset()) {
                  AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                  this.infoTask = assetTask;
                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     // Asset paths are relative to the playlist folder when one is set. Example:
                     // folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder or an
                     // empty one, "a.mp3" is opened.
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(this.getAssets().openFd(path));
                  } catch (IOException e) {
                     // An asset that cannot be opened still shows the dialog, with the item's own
                     // title and description and no tags.
                     e.printStackTrace();
                     this.infoTask = null;
                     this.pendingItem = null;
                     if (this.handler != null) {
                        this.handler.post(new Runnable() {
                           @Override
                           public final void run() {
                              Audio94230.this.showTrackInfo(item, StreamMetadata.empty());
                           }
                        });
                     }
                  }
               } else {
                  FileInfoTask uriTask = new FileInfoTask(tagListener);
                  this.infoTask = uriTask;
                  uriTask.execute(item.uri);
               }
            }
         } else if (this.handler != null) {
            this.handler.post(new Runnable() {
               @Override
               public final void run() {
                  Audio94230.this.removeDialog(3);
               }
            });
         }
      }

   }

   /**
    * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu is
    * shown; an unknown repeat mode ticks OFF.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem;
            if (this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               checkedItem = subMenu.findItem(R.id.shuffle_mode_off);
            } else {
               checkedItem = subMenu.findItem(R.id.shuffle_mode_on);
            }

            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode mode = this.loadRepeatMode();
            int itemId;
            switch(mode) {
            case OFF:
               itemId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               itemId = R.id.repeat_mode_off;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 come from setRingtoneWithPermission, and on a grant the pending position
    * is set as ringtone, notification or alarm. The pending state is cleared whatever the result,
    * including for codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_RINGTONE);
         }
         break;
      case 2:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
         }
         break;
      case 3:
         if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingPosition, RingtoneManager.TYPE_ALARM);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestType = -1;
      this.pendingPosition = -1;
   }

   /**
    * For expandable playlists, returning to the screen refreshes the list according to the
    * manager's status: EXPANDED re-expands, SAVED reloads with a one-day max age, and any other
    * status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus status = Audio94230_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.startPlaylistExpand();
         } else if (status == PlaylistStatus.SAVED) {
            this.startPlaylistLoad(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * TrackInfoScrollY is written only while dialog 2 is showing with its view, and then it is read
    * from the live scroll view; otherwise onCreate restores 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastInfoHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service, with its START action and player type 0, unless it is already
    * bound or binding. It then binds the cache service, registers the three receivers and
    * refreshes the bar. onStop undoes each step.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.serviceStarting) {
         this.serviceStarting = true;
         Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheBound) {
         this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
         filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
         filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
         filter.addAction("com.example.audioplayer.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio94230.AudioServiceReceiver();
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio94230.SetRingtoneReceiver();
         if (this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if (this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio94230.PlaylistManagerReceiver();
         if (this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
    * the cache pass, unbinds, unregisters the receivers, and drops the cached title and seek bar
    * views so the next start looks them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio94230_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheCheckTask != null) {
         this.cacheCheckTask.cancel(true);
         this.cacheCheckTask = null;
      }

      if (this.serviceBound || this.serviceStarting) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.serviceStarting = false;
      }

      if (this.cacheBound) {
         this.unbindService(this.cacheConnection);
         this.cacheBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if (this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshAnimation();
   }

   /**
    * A background of -1 leaves the controls' background alone; the foreground colour, -1 included,
    * goes to applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
      if (backgroundColor != -1) {
         this.toolbarColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyToolbarColors(foregroundColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Handles the playlist manager's answers. LOADED and EXPANDED take the manager's playlist,
    * override its modes with the saved ones, merge it with the service's state and show it; LOADED
    * also saves it again. NOT_LOADED falls back to expanding from the resources. ERROR stops the
    * animation only for ERROR_EXPANDING, and SAVED is ignored.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         boolean updateService = true;
         String action = intent.getAction();
         if ("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before this.playlist is replaced. The service gets the new list below only
            // if it exists and either has no playlist or holds one matching the old list, so a
            // service playing another playlist keeps it. updateService can stay true only with a
            // non-null service.
            if (Audio94230.this.audioService == null || Audio94230.this.audioService.getPlaylist() != null && !Audio94230.this.audioService.getPlaylist().matches(Audio94230.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio94230.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio94230.this.loadShuffleMode();
            Playlist loaded = Audio94230_PlaylistManager.getCurrentPlaylist();
            if (loaded != null) {
               Audio94230.this.playlist = loaded;
               // The saved preference modes override whatever modes the delivered playlist
               // carried.
               Audio94230.this.playlist.repeatMode = repeatMode;
               Audio94230.this.playlist.shuffleMode = shuffleMode;
               Audio94230.this.mergePlaylist(Audio94230.this.playlist);
               Audio94230.this.updateTrackList();
               Audio94230.this.updateShuffleIndicator(Audio94230.this.loadShuffleMode());
               Audio94230.this.updateRepeatIndicator(Audio94230.this.loadRepeatMode());
               Audio94230.this.savePlaylist();
               if (updateService) {
                  Audio94230.this.audioService.setPlaylist(Audio94230.this.playlist);
                  Audio94230.this.audioService.trackIndex = 0;
               }

               Audio94230.this.updateSeekBar();
               if (Audio94230.this.audioService != null && Audio94230.this.isPlayingCurrentPlaylist() && Audio94230.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  Audio94230.this.startBlink();
               }
            }
         } else if ("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio94230.this.startPlaylistExpand();
         } else if ("com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (Audio94230.this.audioService == null || Audio94230.this.audioService.getPlaylist() != null && !Audio94230.this.audioService.getPlaylist().matches(Audio94230.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Audio94230.this.loadRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio94230.this.loadShuffleMode();
            Playlist expanded = Audio94230_PlaylistManager.getCurrentPlaylist();
            if (expanded != null) {
               Audio94230.this.playlist = expanded;
               Audio94230.this.playlist.repeatMode = repeatMode;
               Audio94230.this.playlist.shuffleMode = shuffleMode;
               Audio94230.this.mergePlaylist(Audio94230.this.playlist);
               Audio94230.this.updateTrackList();
               Audio94230.this.updateShuffleIndicator(Audio94230.this.loadShuffleMode());
               Audio94230.this.updateRepeatIndicator(Audio94230.this.loadRepeatMode());
               if (updateService) {
                  Audio94230.this.audioService.setPlaylist(Audio94230.this.playlist);
                  Audio94230.this.audioService.trackIndex = 0;
               }
            }

            Audio94230.this.stopRefreshAnimation();
         } else if (!"com.example.audioplayer.Audio94230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.audioplayer.Audio94230.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws for a status name that is not a constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_EXPANDING:
                  Audio94230.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED
    * updates title, buttons, blink and bar by state and redraws the rows. POSITION_CHANGED moves
    * the bar, and NOW_PLAYING_TEXT_CHANGED sets the title. ERROR shows its message as the title;
    * TRACK_CHANGED changes nothing.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (Audio94230.this.isPlayingCurrentPlaylist()) {
            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.example.audioplayer.extra.STATE");
               intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
               // valueOf throws on a null or unknown state name.
               switch(AudioService.PlaybackState.valueOf(state)) {
               case Preparing:
                  if (Audio94230.this.audioService != null) {
                     Audio94230.this.setTrackTitle(Audio94230.this.audioService.getTrackTitle());
                  }

                  Audio94230.this.updatePlayPauseButtons(true);
                  Audio94230.this.stopBlink();
                  if (Audio94230.this.seekBar != null) {
                     Audio94230.this.seekBar.setProgress(0);
                  }

                  Audio94230.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  Audio94230.this.resetSeekBar();
                  Audio94230.this.updatePlayPauseButtons(false);
                  Audio94230.this.stopBlink();
                  // Stopping blanks the title unless it already shows the no-track string.
                  if (Audio94230.this.statusText != null && !Audio94230.this.statusText.equals(Audio94230.this.getString(R.string.no_track))) {
                     Audio94230.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio94230.this.updateSeekBar();
                  Audio94230.this.updatePlayPauseButtons(true);
                  Audio94230.this.stopBlink();
                  break;
               case Paused:
                  Audio94230.this.updatePlayPauseButtons(false);
                  Audio94230.this.startBlink();
                  break;
               default:
                  break;
               }

               RecyclerView.Adapter adapter = Audio94230.this.trackList.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
               if (Audio94230.this.seekBar != null) {
                  int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                  Audio94230.this.seekBar.setProgress(position);
                  Audio94230.this.setCurrentTime(TimeFormatter.format(position));
               }
            } else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String text = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
               // Empty text becomes the no-track string. While the service is stopped, non-empty
               // text is blanked unless the title already shows no-track.
               if (text != null && text.length() != 0) {
                  if (Audio94230.this.audioService != null && Audio94230.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio94230.this.statusText != null && !Audio94230.this.statusText.equals(Audio94230.this.getString(R.string.no_track))) {
                     text = "";
                  }
               } else {
                  text = Audio94230.this.getString(R.string.no_track);
               }

               Audio94230.this.setTrackTitle(text);
            } else if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action) && "com.example.audioplayer.broadcast.ERROR".equals(action)) {
               String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
               if (errorMessage != null) {
                  Audio94230.this.setTrackTitle(errorMessage);
               }
            }
         }

      }
   }

   /**
    * Walks the playlist off the main thread and reconciles the cache records with the files and
    * with playback. It returns whether any record changed, and onPostExecute redraws the list
    * unless the task was cancelled. Each loop checks isCancelled, so the cancel in onStop ends it
    * early.
    */
   final class CacheCheckTask extends AsyncTask {
      Audio94230 owner;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed;
         // There is nothing to check without a playlist or a cache service.
         if (this.owner.playlist != null && this.owner.audioCacheService != null) {
            boolean verifyFiles = CacheSettings.isCleanupEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
            if (this.owner.audioService != null) {
               boolean isCurrentPlaylist = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
               AudioItem currentItem;
               if (isCurrentPlaylist) {
                  currentItem = this.owner.audioService.getCurrentItem();
               } else {
                  currentItem = AudioItem.empty();
               }

               int count = this.owner.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem item = this.owner.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCurrentItem = item.isSameTrack(currentItem);
                     if (this.owner.audioCacheService.contains(uri)) {
                        CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                        // A record marked downloaded stays so only when file checking is on and
                        // the cache file exists; in every other case its flag is cleared.
                        if (cacheItem.downloaded && !(verifyFiles && this.owner.hasCachedFile(uri))) {
                           this.owner.audioCacheService.setDownloaded(uri, false);
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued records are downloaded when auto download is on and the item is
                        // cacheable and not live. Otherwise a record still marked playing or
                        // streaming is set to STOPPED unless it is the service's current item of
                        // this playlist.
                        if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.media.isLive()) {
                              this.owner.audioCacheService.download(item.uri, false, false);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                           this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current item's record mirrors the service: STREAMING or PLAYING while
                     // it plays, PAUSED while paused. Any other state leaves the record as it was.
                     if (isCurrentPlaylist && isCurrentItem) {
                        if (this.owner.audioService.isPlaying()) {
                           if (this.owner.audioService.isStreaming()) {
                              this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           } else {
                              this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        } else if (this.owner.audioService.isPaused()) {
                           this.owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the playback service only the downloaded flags are checked.
               int count = this.owner.playlist.size();
               changed = false;
               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem item = this.owner.playlist.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     if (this.owner.audioCacheService.contains(uri) && this.owner.audioCacheService.getItem(uri).downloaded && !(verifyFiles && this.owner.hasCachedFile(uri))) {
                        this.owner.audioCacheService.setDownloaded(uri, false);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            changed = false;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws only when the pass changed something and was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if (!this.isCancelled() && changed && this.owner.trackList != null) {
            RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
