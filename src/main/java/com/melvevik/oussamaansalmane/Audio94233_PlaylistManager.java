package com.melvevik.oussamaansalmane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio94233_PlaylistManager extends IntentService
{
  /*
   * Constantes
   */
  private static final String ACTION_LOAD = "com.example.audioplayer.Audio94233.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.example.audioplayer.Audio94233.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.example.audioplayer.Audio94233.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.example.audioplayer.Audio94233.PlaylistManager.action.CANCEL";
  
  /**
   * This preferences file holds only the status, so components outside the service can read it
   * through readStatus.
   */
  private static final String SHARED_PREFS_FILENAME = "com.example.audioapp.Audio94233.PlaylistManager";
  private static final String STATUS_KEY = "STATUS";
  
  /**
   * Broadcast émis lors de la fin du chargement d'une playlist.
   */
  static public final String BROADCAST_PLAYLIST_LOADED = "com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_LOADED";
  
  /**
   * Broadcast émis lors de la fin d'un chargement de playlist infructueux.
   */
  static public final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  
  /**
   * Broadcast émis lors de la fin de l'extension d'une playlist.
   */
  static public final String BROADCAST_PLAYLIST_EXPANDED = "com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  
  /**
   * Broadcast émis lors de la fin de la sauvegarde d'une playlist.
   */
  static public final String BROADCAST_PLAYLIST_SAVED = "com.example.audioplayer.Audio94233.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Broadcast émis lors d'une erreur rencontrée pendant le chargement ou la création d'une playlist, ou la sauvegarde dans un fichier une playlist existante.
   */
  static public final String BROADCAST_ERROR = "com.example.audioplayer.Audio94233.PlaylistManager.broadcast.ERROR";
  
  /**
   * Nom du fichier pour la lecture du chargement d'une playlist ou l'écriture de la sauvegarde d'une playlist.
   */
  static public final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";

  /**
   * État du gestionnaire de playlist.
   */
  static public final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";

  /**
   * Identifiant de la playlist.
   */
  static public final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Ressource tableau des fichiers à placer dans la playlist.
   */
  static public final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
  
  /**
   * Ressource tableau des titres des pistes à placer dans la playlist.
   */
  static public final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
  
  /**
   * Ressource tableau des descriptions des pistes à placer dans la playlist.
   */
  static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  
  /**
   * Ressource tableau des types des pistes à placer dans la playlist.
   */
  static public final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Durée maximum en millisecondes d'une playlist chargée pour ne pas la considérer comme obsolète.
   */
  static public final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
  
  /**
   * Indicateur que la playlist doit être sauvegardée dans le fichier après son extension.
   */
  static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /*
   * Variables membres statiques
   */
  private static Playlist currentPlaylist;
  
  /*
   * Variables membres
   */
  private volatile boolean                   cancelled;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile PlaylistStatus            status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile     playlistFile;
  private volatile Playlist.PlaylistBuilder  playlistBuilder;

  /**
   * Accesseur de la playlist courante.
   * 
   * @return playlist courante
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Modificateur de la playlist courante.
   * 
   * @param playlist nouvelle playlist courante
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Lit l'état du gestionnaire de playlists.
   * 
   * @param context contexte de l'application
   * @return état du gestionnaire de playlists
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    
    SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    // A missing preferences file or missing key yields UNKNOWN. A stored name that matches no
    // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
    {
      String statusName = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
      playlistStatus = PlaylistStatus.valueOf(statusName);
    }
    
    return playlistStatus;
  }

  /**
   * Indique si le gestionnaire de playlists est en état d'expension de la playlist.
   * 
   * @param context contexte de l'application
   * @return true si le gestionnaire de playlists est en état d'expension de la playlist, sinon false
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Indique si le gestionnaire de playlists est en état de chargement ou d'expension de la playlist.
   * 
   * @param context contexte de l'application
   * @return true si le gestionnaire de playlists est en état de chargement ou d'expension de la playlist, sinon false
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Indique si le gestionnaire de playlists est en état de sauvegarde ou d'expension de la playlist.
   * 
   * @param context contexte de l'application
   * @return true si le gestionnaire de playlists est en état de sauvegarde ou d'expension de la playlist, sinon false
   */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = readStatus(context);
    return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
  }

  public Audio94233_PlaylistManager()
  {
    // This name is given to the worker thread that runs onHandleIntent.
    super("Audio94233_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action))
      {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker thread, so a cancel must act here; the volatile flag and the shared playlistFile
        // and playlistBuilder fields are how it reaches the running work.
        cancelled = true;

        if (playlistFile != null)
        {
          playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (playlistBuilder != null)
        {
          playlistBuilder.cancel();
        }

        // stopSelf with no start id stops the service even if other intents are still queued.
        stopSelf();
      }
    }

    // The parent still queues every intent, CANCEL included, for onHandleIntent, which ignores
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Sauvegarde une playlist existante dans un fichier.
   * 
   * @param playlist playlist à sauvegarder
   * @param filename nom du fichier de sauvegarde
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // A new file object is made for each save and kept in the field so a cancel can reach it.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null)
      {
        return;
      }
      
      try
      {
        playlistFile.save(this, filename);
        // The status is stored before the broadcast so receivers that query it see SAVED.
        setStatus(PlaylistStatus.SAVED);

        // Envoie du broadcast signalant la fin de la sauvegarde de la playlist

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    // Echec de la sauvegarde de la playlist

    setStatus(PlaylistStatus.ERROR_SAVING);
    // This error broadcast covers a null playlist, an empty or null filename, and a failed write;
    // the status tells them apart only as ERROR_SAVING.
    broadcastError(filename, null);
  }
  
  /*
   * (non-Javadoc)
   * 
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        final String  filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is 24 hours, used when the caller gives no maximum age.
        final long    maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio94233.TWENTY_FOUR_HOURS);

        if (filename != null && !"".equals(filename))
        {
          Playlist  playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Si le chargement a été annulé, envoi du broadcast d'annulation.

          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            // Envoi du broadcast signalant la fin du chargement de la playlist
            
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The current playlist is replaced only on a successful load, and before the
              // broadcast, so receivers reading getCurrentPlaylist get the new one.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status set in loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or FRESH) tells
            // receivers why no playlist came back.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        // The current playlist is read once, so the whole expansion works on a single snapshot
        // even if it is replaced meanwhile.
        final Playlist  playlistToExpand = currentPlaylist;
        
        String  playlistToExpandId = null;
        
        if (playlistToExpand != null)
        {
          playlistToExpandId = playlistToExpand.id;
          
          final int       filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int       pageTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int       pageDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int       pageContentTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String    filename = intent.getStringExtra(EXTRA_FILENAME);
          // A missing filename is not an empty string, so with the flag set it still counts as to
          // be saved; savePlaylist then rejects it with ERROR_SAVING.
          final boolean   isToBeSaved = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  
          Playlist        playlist = null;
  
          // Si l'exécution a été annulée, envoi du broadcast d'annulation.
  
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, playlistToExpand.id);
          }
          else
          if (playlistToExpand != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The builder is kept in a field so a CANCEL or onDestroy can stop it while
              // addTracks is running.
              playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
              if (playlistBuilder != null)
              {
                // Each extra must name a string array resource; the default 0 from a missing extra
                // names none, and getStringArray throws.
                String[]  filenames = resources.getStringArray(filesArrayResId);
                String[]  trackTitles = resources.getStringArray(pageTitlesArrayResId);
                String[]  trackDescriptions = resources.getStringArray(pageDescriptionsArrayResId);
      
                String[]  pageContentTypes = resources.getStringArray(pageContentTypesArrayResId);
      
                // Recopie des paramètres de la playlist à étendre
      
                playlistBuilder.mainPageFile = playlistToExpand.mainPageFile;
                playlistBuilder.mainPageTitle = playlistToExpand.mainPageTitle;
                playlistBuilder.mainPageDescription = playlistToExpand.mainPageDescription;
                playlistBuilder.mainPageType = playlistToExpand.mainPageType;
      
                playlist = playlistBuilder.addTracks(filenames, trackTitles, trackDescriptions, pageContentTypes).build();
              }
            }
          }
  
          // Si la création de la playlist étendue a été annulée, envoi du
          // broadcast d'annulation.
  
          if (playlistBuilder != null && playlistBuilder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, playlistToExpandId);
          }
          else if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            
            // Envoi du broadcast signalant la fin de l'extension de la playlist à étendre.
            
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              sendBroadcast(broadcastIntent);
            }
            
            // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVING,
            // and from there to SAVED or ERROR_SAVING.
            if (isToBeSaved)
            {
              savePlaylist(playlist, filename);
            }
          }
          else if (!cancelled)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(null, playlistToExpandId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else
      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again only when its arguments are valid, so this line keeps the
        // state at SAVING until the outcome is known.
        setStatus(PlaylistStatus.SAVING);
        
        final Playlist  playlistToSave = currentPlaylist;
        final String    filename = intent.getStringExtra(EXTRA_FILENAME);
        
        savePlaylist(playlistToSave, filename);
      }
      else
      if (ACTION_CANCEL.equals(action))
      {
        // L'annulation est traitée dans onStartCommand()
      }
    }
  }
  
  /**
   * Charge une playlist à partir d'un fichier.
   * 
   * @param filename nom du fichier contenant la playlist
   * @param maxAgeMillisecs durée maximale en millisecondes d'une playlist chargée pour ne pas la considérer obsolète 
   * @return playlist chargée, ou null en cas d'erreur
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // A new file object is made for each load and kept in the field so CANCEL can mark it
    // cancelled during load.
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile == null)
    {
      return null;
    }
    
    Playlist  loadedPlaylist = null;
    
    try
    {
      long now = System.currentTimeMillis();

      // Charge le fichier
      
      playlistFile.load(this, filename);
      // On cancel the caller sets CANCELLED_LOADING; a failure is ERROR_LOADING, which the
      // NOT_LOADED broadcast then carries.
      if (playlistFile.isCancelled() || playlistFile.isFailed())
      {
        if (playlistFile.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }

      // Détermine si la playlist lue est obsolète
      
      long fileAge = now - playlistFile.timestamp;

      // A zero or negative maximum age turns the staleness check off. A timestamp in the future
      // counts as stale. For example, with now at 90000000 and a timestamp of 1000, the age is
      // 89999000, which exceeds 86400000, so the playlist is STALE.
      if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs))
      {
        setStatus(PlaylistStatus.STALE);
      }
      else
      {
        loadedPlaylist = playlistFile.getPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
      }
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return loadedPlaylist;
  }
  
  /**
   * Mémorise l'état du gestionnaire de playlists.
   * 
   * @param newStatus nouvel état du gestionnaire de playlists
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    
    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
        
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor  editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(STATUS_KEY, newStatus.name());
        // commit() writes synchronously, so the status is on disk before any broadcast that
        // follows; receivers calling readStatus then see the new state.
        editor.commit();
      }
    }
  }
  
  /**
   * Envoi un broadcast signalant une erreur.
   * 
   * @param filename nom du fichier impliqué dans l'erreur
   * @param playlistId identifiant de la playlist impliquée dans l'erreur
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Every error broadcast carries the current status; the filename and playlist id are added
    // only when known.
    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    
    if (playlistId != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    
    sendBroadcast(intent);
  }
  
  @Override
  public void onDestroy()
  {
    // A file being written is left alone during SAVING so the save is not cut short; the builder
    // is cancelled in every state.
    if (status != PlaylistStatus.SAVING)
    {
      if (playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning()))
      {
        playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
      }
    }
    
    if (playlistBuilder != null && (playlistBuilder.isStarted() || playlistBuilder.isRunning()))
    {
      playlistBuilder.cancel();
    }
    
    super.onDestroy();
  }
}
