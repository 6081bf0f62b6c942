package com.melvevik.oussamaansalmane;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the playlist a screen hands over, one MediaPlayer at a time. Screens bind it
 * with the START action, take it from ServiceBinder.serviceRef, and drive it with the play, pause,
 * stop, previous and next actions; it answers with the com.example.audioplayer.broadcast.* intents.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.example.audioplayer.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.example.audioplayer.audio.action.PAUSE";
    static final String ACTION_STOP = "com.example.audioplayer.audio.action.STOP";
    static final String ACTION_PREV = "com.example.audioplayer.audio.action.PREV";
    static final String ACTION_NEXT = "com.example.audioplayer.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.example.audioplayer.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.example.audioplayer.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.example.audioplayer.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.example.audioplayer.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.example.audioplayer.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.example.audioplayer.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.example.audioplayer.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.example.audioplayer.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.example.audioplayer.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.example.audioplayer.broadcast.ERROR";

    /** Index a play intent without TRACK_INDEX starts at, and where autoplay starts a handed-over playlist. */
    public int trackIndex;
    /** When set, a playlist handed over with setPlaylist starts playing at trackIndex. */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    /** Set while the track is read over the network rather than from an asset or a local file. */
    private boolean streaming;
    /** Set by the play action and cleared by pause, so a track still preparing starts or waits paused. */
    private boolean startWhenPrepared;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Local copies of remote tracks that AudioCacheService reported, by uri. */
    private final Map<String, String> cachedPaths = new HashMap<>();
    private BroadcastReceiver cacheReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheService announces each file it holds; "download and play" asks for AUTOPLAY.
        cacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                if (uri == null || path == null)
                    return;
                cachedPaths.put(uri, path);
                if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)
                        && playlist != null && playlist.indexOf(uri) != -1)
                    play(playlist.indexOf(uri));
            }
        };
        IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(cacheReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // Past either end of the playlist both stay where they are, unless repeating all tracks.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AddReason.MANUAL))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when the index names it, else loads the track at the index; an
     * index outside the playlist (-1 when nothing is selected) starts at the first track.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        if (!playlist.isValidIndex(index))
            index = 0;
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        if (player != null && currentItem != null && currentItem.isSameTrack(item)) {
            if (state == PlaybackState.Paused && prepared) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                startWhenPrepared = true;
                return;
            }
        }
        load(item);
    }

    private void load(AudioItem item) {
        releasePlayer();
        currentItem = item;
        startWhenPrepared = true;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        sendBroadcast(text);
        try {
            setDataSource(item);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * A cached copy comes first (one AudioCacheService reported, else one where the cache keeps
     * it), then an asset of the playlist's folder, then the uri itself.
     */
    private void setDataSource(AudioItem item) throws IOException {
        String path = cachedPaths.get(item.uri);
        if (path == null && item.isCacheable())
            path = AudioCacheMap.EMPTY.generatePath(item.uri);
        streaming = false;
        if (path != null && new File(path).exists()) {
            player.setDataSource(path);
        } else if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
        } else {
            streaming = item.uri.contains("://") && !item.uri.startsWith("file:");
            player.setDataSource(item.uri);
        }
    }

    private void pause() {
        startWhenPrepared = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null)
            player.stop();
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The error follows the Stopped state, because the screens blank their title on Stopped. */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent error = newBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getTrackTitle()));
        sendBroadcast(error);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * ONE_TRACK plays the track again. Otherwise the next track follows; past the last one
     * ALL_TRACKS starts over, in a new order when shuffling, and OFF stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            load(currentItem);
        } else if (playlist != null && playlist.moveToNext(Playlist.AddReason.MANUAL)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        sendBroadcast(intent);
        if (newState == PlaybackState.Stopped)
            stopSelf();
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null)
            play(trackIndex);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Milliseconds into the track, or -1 when no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, or -1 when no track is loaded or it is a live stream. */
    public int getDuration() {
        return prepared && !currentItem.media.isLive() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared && !currentItem.media.isLive())
            player.seekTo(position);
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return state != PlaybackState.Stopped && streaming;
    }

    /** True while a track is loaded, playing or paused. */
    public boolean hasTrack() {
        return prepared;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
