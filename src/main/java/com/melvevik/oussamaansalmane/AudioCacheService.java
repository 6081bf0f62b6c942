package com.melvevik.oussamaansalmane;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound and started service that fronts an AudioCacheStore. Store calls are forwarded to the
 * current cache. Downloads, saves and loads run in the FileDownloader, AudioCacheSaver and
 * AudioCacheLoader services, and their results come back as broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Cache file whose contents are in cache. It stays empty until the first LOADED reply, and
     * while empty, onDestroy saves nothing.
     */
    private String loadedFileName = "";
    /**
     * File to load after the current save finishes. Empty means none.
     */
    private String pendingFileName = "";
    /**
     * Becomes null in onDestroy. Every delegate method checks for this.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    // Is a save operation in progress?
    private boolean isSaving;
    // Name of the cache file being saved
    private String savingFileName;
  
    // Is a load operation in progress?
    private boolean isLoading;
    // Name of the cache file being loaded
    private String loadingFileName;

    /**
     * The single client listener. Setting a new one replaces the old.
     */
    private AudioCacheStore.Listener listener;
    
    private final Handler handler = new Handler();

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument overload exists only from API 33. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from these receivers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }
    
/**
 * The map is sent whole to AudioCacheSaver. It returns without saving for a null or empty name,
 * when there is no cache, or when a save of the same name is already running.
 */
private void saveCache(String filename) {
    // If cache is not loaded or
    // we already asked to save this cache, discard
    if (filename == null || filename.length() <= 0
            || cache == null
            || filename.equals(savingFileName))
        return;
    // else save cache
    final Intent intent = new Intent(this,AudioCacheSaver.class);
    // The cast needs cache to be an AudioCacheMap, the Parcelable type the saver receives.
    intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE", (AudioCacheMap)cache);
    intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
    // The flags are set before the saver starts. A second request for the same name is dropped
    // until the saver receiver sees SAVED, CANCELLED or ERROR for it and resets them.
    isSaving = true;
    savingFileName = filename;
    startService(intent);
}
    
    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#getItem(java.lang.String)
     */
    @Override
    public final CacheItem getItem(String file) {
        return cache != null ? cache.getItem(file) : CacheItem.empty();
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#getCacheDirPath()
     */
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#setListener(AudioCacheStore.Listener)
     */
    @Override
    public final void setListener(AudioCacheStore.Listener listener) {
        this.listener = listener;
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#setSize(java.lang.String, int)
     */
    @Override
    public final void setSize(String item, int size) {
        if (cache != null)
            cache.setSize(item, size);
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#setItemStatusAt(java.lang.String, int, CacheItem.CacheState)
     */
    @Override
    public final void setItemStatusAt(String item, int position, CacheItem.CacheState status) {
        if (cache != null)
            cache.setItemStatusAt(item, position, status);
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#setStatus(java.lang.String, CacheItem.CacheState)
     */
    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#setPath(java.lang.String, java.lang.String)
     */
    @Override
    public final void setPath(String item, String path) {
        if (cache != null)
            cache.setPath(item, path);
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#setDownloaded(java.lang.String, boolean)
     */
    @Override
    public final void setDownloaded(String item, boolean value) {
        if (cache != null)
            cache.setDownloaded(item, value);
    }
       /**
         * Downloads a file into the cache directory
         * 
         * @param uri
         * String Path or URL of file to download
         * @param overwrite
         * boolean If the existing target file should be overwritten
         * @param autoplay
         * boolean If should play the file after it finishes downloading
         * 
         * @return boolean True if the file is already cached or its download was started
         */
    public final boolean download(String uri, boolean overwrite, boolean autoplay) {
        // no cache or no URI, discard
        if (cache == null || uri == null || uri.length() <= 0)
            return false;
        
        // Item is already downloaded, update cache and autoplay if needed
        if (!overwrite && cache.isCached(uri)) {
            // If the recorded file has vanished from disk, the code falls through and downloads it
            // again.
            final String path = cache.getPath(uri);
            // if cached file does not exist, download it again
            if (new File(path).exists()) {
                // else, everything fine
                cache.setStatus(uri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // This check comes after the cache hit, so files already cached are still served when
        // downloading is not allowed.
        if (!CacheSettings.isDownloadAllowed())
            return false;
        // else, notify download queued
        cache.setStatus(uri, CacheItem.CacheState.QUEUED);
        // create cache directory if needed
        new File(cache.getCacheDirPath()).mkdirs();
        // generate path
        final String path = cache.generatePath(uri);
        // The path is stored before the download starts, so getPath and deleteItem know the target
        // while the download is still queued.
        cache.setPath(uri, path);
        // download file
        final Intent intent = new Intent(this,FileDownloader.class);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);
        // A text/html reply is refused, so an HTML page served in place of audio is not stored as
        // an audio file.
        final ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        return true;
    }
    
        /**
         * Broadcast a generic error
         */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * Broadcast a status change
     */
    final void broadcastStatus(final String uri, final CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum name string.
        intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
        intent.putExtra("com.example.audioplayer.extra.FILE", uri);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#contains(java.lang.String)
     */
    @Override
    public final boolean contains(final String uri) {
        return cache != null && cache.contains(uri);
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#isCached(java.lang.String)
     */
    @Override
    public final boolean isCached(String file) {
        return cache != null && cache.isCached(file);
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#getStatus(java.lang.String)
     */
    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#getPath(java.lang.String)
     */
    @Override
    public final String getPath(final String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#getCacheKey(java.lang.String)
     */
    @Override
    public final String getCacheKey(String uri) {
        return cache != null ? cache.getCacheKey(uri) : "";
    }

    /* 
     * (non-Javadoc)
     * @see AudioCacheStore#generatePath(java.lang.String)
     */
    @Override
    public final String generatePath(String uri) {
        return cache != null ? cache.generatePath(uri) : "";        
    }

        /**
         * Load the cache stored in the given file
         * 
         * @param filename
         * String Filename of the cache file to load
         */
    final void loadCache(String filename) {
        // If cache is not available or
        // we already asked to load this cache, discard
        if (filename == null || filename.length() <= 0
                || cache == null
                || filename.equals(loadingFileName))
            return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        // As with saving, a repeat request for this name is ignored until the loader replies.
        isLoading = true;
        loadingFileName = filename;
        startService(intent);
        // this file is no longer pending
        if (filename.equals(pendingFileName))
            pendingFileName = "";
    }

@Override
public void onCreate() {
    // The store has no Context, so the service hands it the folder for downloads.
    AudioCacheMap.cacheDir = new File(getCacheDir(), "audio").getPath();
    // The shared EMPTY instance is swapped for a fresh map, so the listener below is never
    // attached to the shared object.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
        // try to create a new instance
        cache = new AudioCacheMap(); 
    }
    // Each status change goes out twice: as a STATUS_CHANGE broadcast and to the single bound
    // client listener, if one is set.
    cache.setListener(new AudioCacheStore.Listener() {
        @Override
        public void onStatusChanged (final String uri, final CacheItem.CacheState status) {
            // broadcast status change
            AudioCacheService.this.broadcastStatus(uri, status);
            // update status on clients
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    });
    // (Re)register receiver for FileDownloader service
    if (downloaderReceiver == null) {
        final IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
        filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
        filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null)
            registerLocalReceiver(downloaderReceiver, filter);
    }
    // (Re)register receiver for AudioCacheSaver service
    if (saverReceiver == null) {
        final IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
        filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
        filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null) {
            registerLocalReceiver(saverReceiver, filter);
            // The flags are reset together with registration. No reply from before this point can
            // reach the new receiver, and a stale savingFileName would make saveCache drop every
            // request for that name.
            isSaving = false;
            savingFileName = "";
        }
    }
    // (Re)register receiver for AudioCacheLoader service
    if (loaderReceiver == null) {
        final IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
        filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
        filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null) {
            registerLocalReceiver(loaderReceiver, filter);
            // Same as for saving: a stale loadingFileName would make loadCache ignore that file.
            isLoading = false;
            loadingFileName = "";
        }
    }
}

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // stop listening to FileDownloader broadcasts
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // unregister internal receivers and reset their flags
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Receivers are unregistered and the saving flags cleared first, so this final save is not
        // skipped as a duplicate of a save still running. Its result is never observed. It has to
        // run before cache is nulled, because the map itself goes into the intent. With no loaded
        // file it does nothing.
        saveCache(loadedFileName);
        if (cache != null)
            cache.setListener(null);
        // After this every AudioCacheStore method returns its default or does nothing, because
        // each checks for null.
        cache = null;
    }

    // (non-Javadoc)
// @see android.app.Service#onStartCommand(android.content.Intent, int, int)
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent.getAction();
    // START action
    if (action.equals("com.example.audioplayer.AudioCache.action.START"))
        return START_NOT_STICKY;
    // SAVE_CACHE action (save current playlist cache)
    if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
        // get optional filename of playlist
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // if no filename, use default cache filename
        if (filename == null || filename.length() == 0)
            filename = "com.example.audioplayer_cache.dat";
        saveCache(filename);
    }
    // LOAD_CACHE action
    else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
        // get optional filename of playlist
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        // if no filename, use default cache filename
        if (filename == null || filename.length() == 0)
            filename = "com.example.audioplayer_cache.dat";
        loadCache(filename);
    }
    // SET_ITEM action, nothing to do
    else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
    }
    // DOWNLOAD action
    else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
        // get file URI
        final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        // get overwrite option
        final boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
        // get autoplay option
        final boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
        // download file
        download(uri,overwrite,autoplay);
    }
    // DELETE action
    else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
        // get file URI
        final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
        // delete file
        deleteItem(uri);
    }
    // The service is not restarted with pending intents after the process is killed.
    return START_NOT_STICKY;
}
        /**
         * Queue the filename for saving/loading
         * 
         * @param filename
         * String Filename of the file to load
         */
    public final void select(String filename) {
        // filename must not be null. An empty name is ignored.
        if (filename.length() <= 0) return;
        // if there is no loaded filename yet, load it
        if (loadedFileName == null || loadedFileName.length() == 0) {
            // Nothing is loaded yet, so there is nothing to save first.
            loadCache(filename);
        }
        // else update cache to load this playlist
        else if (!filename.equals(loadedFileName)) {
            // prepare pending cache file name
            pendingFileName = filename;
            // Switching to another file saves the current cache first. The saver receiver loads
            // the pending file once SAVED, CANCELLED or ERROR arrives, so the switch goes ahead
            // even if the save fails. If a save of this name is already running, that reply also
            // picks up the pending file.
            saveCache(loadedFileName);
        }
        // else item already loaded
        else {
            // Reselecting the loaded file drops any switch that was waiting on a save.
            pendingFileName = "";
        }
    }
    
        /**
         * Cancel a running download for the specified file
         * 
         * @param uri
         * String Path or URL of file to cancel download
         */
    public final void cancelDownload(String uri) {
        // no cache or no URI, discard
        if (cache == null || uri == null || uri.length() <= 0) return;
        // if item is already downloading, tell the service to cancel it
        final CacheItem.CacheState state = cache.getStatus(uri);
        // Only a running download is cancelled. A QUEUED item stays queued.
        if (state != CacheItem.CacheState.DOWNLOADING) return;
        
        final Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL",
                                               null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
        startService(intent);
    }
    
        /**
         * Delete a file
         * 
         * @param uri
         * String Path or URL of file to be deleted
         * @return boolean True if the item is a downloaded cache item
         */
    public final boolean deleteItem(final String uri) {
        // no URI or pathname? exit
        if (cache == null || uri == null || uri.length() <= 0)
            return false;
        // download not allowed? exit
        if (!CacheSettings.isDownloadAllowed())
            return false;
        // item not downloaded, nothing to delete
        if (!cache.isCached(uri)) {
            return false;
        }
        // delete downloaded audio file
        final String path = cache.getPath(uri);
        // if no path, exit
        if (path == null || path.length() <= 0)
            return true;
        
        // if file doesn't exist (maybe it was moved), exit (BUT reset our flag first!)
        if (!new File(path).exists()) {
            // reset downloaded status
            cache.setDownloaded(uri, false);
            // The item stays in the cache as READY with its downloaded flag cleared. No DELETED
            // broadcast is sent.
            cache.setStatus(uri, CacheItem.CacheState.READY);
            // don't broadcast, guess it was deleted already
            return true;
        }
        
        // Deletion runs asynchronously. The true returned below means it was started, not that it
        // succeeded. The result arrives as DELETED or ERROR.
        new FileDeleter(new FileDeleter.DeleteListener() {
            @Override
            public void onDeleted(boolean success) {
                if (!success) {
                    final String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                    final Intent intent = new Intent();
                    intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
                    // In this ERROR broadcast, FILE carries the URI and the text goes in
                    // ERROR_MESSAGE.
                    intent.putExtra("com.example.audioplayer.extra.FILE", uri);
                    AudioCacheService.this.sendBroadcast(intent);
                } else {
                AudioCacheService.this.setDownloaded(uri, false);
                AudioCacheService.this.setStatus(uri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                AudioCacheService.this.sendBroadcast(intent);
                }
            }
        }).execute(path);
        return true;
    }

        /**
         * Broadcast an operation has been cancelled
         * 
         * @param uri
         * String File name
         */
        final void broadcastCancelled(String uri) {
            final Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.FILENAME", uri);
            sendBroadcast(intent);
        }
    
    /**
     * Turns FileDownloader results into cache status changes and re-broadcasts them under the
     * AudioCache actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // update downloading status
            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // check file URI to see if it is indeed in our database
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                // URIs this cache does not know are ignored, such as those from other callers or
                // from before a load replaced the cache.
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
                final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                // file is downloading
                cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                // broadcast download in progress
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                sendBroadcast(broadcast);
            }
            // update downloaded status
            if("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // check file URI to see if it is indeed in our database
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
                final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                // file has been downloaded
                cache.setDownloaded(uri, true);
                cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                // The autoplay flag set in download() comes back from the downloader and is passed
                // on to listeners.
                boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                // broadcast download is finished, enable autoplay if needed
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioplayer.extra.FROM_URI", uri);
                broadcast.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                broadcast.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
            }
            // update canceled status
            else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get file URI
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
                cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            }
            // update error status
            else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                // get file URI
                final String uri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || !cache.contains(uri)) return;
                cache.setStatus(uri, CacheItem.CacheState.ERROR);
                // broadcast the error message, if any
                final String errmsg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (errmsg != null && errmsg.length() > 0) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // In this ERROR broadcast, the message text itself travels in FILE.
                    broadcast.putExtra("com.example.audioplayer.extra.FILE", errmsg);
                    sendBroadcast(broadcast);
                } else {
                    // With no message from the downloader, ERROR is sent with an empty FILE.
                    AudioCacheService.this.broadcastError();
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheSaver replies. All three outcomes clear the saving flags and then start
     * any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // update saved status
            if("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // check file name to see if it is the one we're waiting for
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only the reply for the save this service started counts. A late reply for
                // another name leaves the flags alone.
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // broadcast saved status
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // reset flags
                isSaving = false;
                savingFileName = "";
                // check pending filename
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // prepare cache for loading it
                    loadCache(pendingFileName);
                    // loadCache clears the pending name itself only when it actually starts a
                    // load. This reset also covers the case where it returned early because that
                    // file was already loading.
                    pendingFileName = "";
                }
            }
            // broadcast cancellation and reset flags
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // check filename
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // broadcast canceled status
                broadcastCancelled(filename);
                // reset flags
                isSaving = false;
                savingFileName = "";
                // check pending filename and load it
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // prepare cache for loading it
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            // broadcast error and reset flags
            else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName))
                    return;
                // broadcast error
                broadcastError();
                // reset flags
                isSaving = false;
                savingFileName = "";
                // check pending filename
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    // prepare cache for loading it
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. On CANCELLED or ERROR, the previous cache and
     * loadedFileName stay in place.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // update loaded status
            if("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // check file name to see if it is the one we're waiting for
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                // From here the cache held in memory belongs to this file. A later select of the
                // same name only clears the pending name.
                loadedFileName = filename;
                // update cache with saved cache file
                cache = (AudioCacheMap)intent.getParcelableExtra("com.example.audioplayer.extra.AUDIO_CACHE");
                // clear pending filename if it was just loaded
                if (pendingFileName != null && pendingFileName.equals(filename)) {
                    pendingFileName = "";
                }
                // The new object carries no listener, so the forwarding listener from onCreate has
                // to be attached again. Without it, status changes stop reaching broadcasts and
                // clients.
                cache.setListener(new AudioCacheStore.Listener() {
                    @Override
                    public void onStatusChanged (final String uri, final CacheItem.CacheState status) {
                        // broadcast status change
                        AudioCacheService.this.broadcastStatus(uri, status);
                        // update status on clients
                        if (listener != null)
                            listener.onStatusChanged(uri, status);
                    }
                });
                // broadcast loaded status
                final Intent broadcast = new Intent();
                broadcast.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                // The loading flags are cleared only after the new cache is installed and
                // announced.
                isLoading = false;
                loadingFileName = "";
            }
            // broadcast cancellation and reset flags
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // check filename
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                // broadcast canceled status
                broadcastCancelled(filename);
                // reset flags
                isLoading = false;
                loadingFileName = "";
            }
            // broadcast error and reset flags
            else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName))
                    return;
                // broadcast error
                broadcastError();
                // reset flags
                isLoading = false;
                loadingFileName = "";
            }
        }
    }
}
