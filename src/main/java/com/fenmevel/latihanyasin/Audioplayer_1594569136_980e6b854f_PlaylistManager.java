/*
 * Handles playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so the static readStatus and is helpers can query
 * progress from any context. A static current playlist links the actions: LOAD and EXPAND replace
 * it on success, and EXPAND and SAVE read it. CANCEL is handled in onStartCommand, which flags the
 * instance and tells the active loader or expander to stop.
 */
package com.fenmevel.latihanyasin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594569136_980e6b854f_PlaylistManager extends IntentService {
  /**
   * Shared by every instance and by callers of the static accessors. It holds the playlist last
   * loaded or expanded, or the one passed to setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onDestroy and onStartCommand reach it from another thread while
   * onHandleIntent may be running it.
   */
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value written by setStatus; broadcastError copies it into its intent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set when a CANCEL arrives and never cleared, so any later LOAD or EXPAND handled by this
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check in
   * loadPlaylist. Without this extra, onHandleIntent falls back to 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent localIntent = new Intent("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.LOAD", null, context, Audioplayer_1594569136_980e6b854f_PlaylistManager.class);
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns a playlist only when the loader finished without being cancelled or failing and, for a
   * positive max age, the age is in range; otherwise it returns null with the reason stored as
   * status. A cancelled loader leaves status at LOADING, and onHandleIntent resolves that case.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The clock is read before loading, so time spent inside load does not count toward the
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example with maxAge 86400000: a timestamp 90000000 ms before now gives an age of
          // 90000000, which is over the limit, so STALE. A timestamp 5000 ms ahead of now gives an
          // age of -5000, also STALE.
          long age = now - this.loader.timestamp;
          // A positive max age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service learns of the playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status, apart from other read errors.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the persisted status, so it reflects the latest setStatus call by any instance. When the
   * preferences are missing or hold no key, it gives UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // The file name must match the one in putStatus or status reads fall back to UNKNOWN.
    SharedPreferences localSharedPreferences = context.getSharedPreferences("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  /**
   * The same string as the shared preferences file name used here, followed by a dot.
   */
  public static String getPrefix()
  {
    return "com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * On success, stores SAVED and broadcasts PLAYLIST_SAVED. A null playlist, a null or empty
   * filename, or an IOException all end as ERROR_SAVING, with an error broadcast that carries the
   * filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Every status change goes through here, which keeps the field and the persisted value in step.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }
  
  /**
   * Uses broadcastManager, which is only set in onCreate, so this needs the service to be created
   * first.
   */
  private void broadcastSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call right after this sees the new status.
        localEditor.commit();
      }
    }
  }
  
  /**
   * Sends ERROR with the current status. The filename and playlist id are added only when they are
   * non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * LOADING and EXPANDING both count as loading.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = readStatus(context);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING counts as saving as well as SAVING.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus localPlaylistStatus = readStatus(context);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  public Audioplayer_1594569136_980e6b854f_PlaylistManager()
  {
    super("Audioplayer_1594569136_980e6b854f_PlaylistManager");
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  /**
   * Stops unfinished work when the service is destroyed. The loader is left alone while status is
   * SAVING, so a save in progress can finish.
   */
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * Called on the IntentService worker thread for each queued intent in turn. The action picks the
   * branch, and each branch returns after its final broadcast.
   */
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored first, so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // An absent or empty filename fails at once, without creating a loader.
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(filename, maxAgeMillis);
        // Any cancel overrides the load result and is reported as CANCELLED_LOADING. The cancel
        // can come from the flag, the loader, or an expander left from an earlier request.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The playlist becomes current before the broadcast is sent, so receivers that call
              // getCurrentPlaylist see it.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", filename);
              localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // The status tells receivers why nothing loaded, for example NOT_FOUND, STALE or
            // ERROR_LOADING.
            localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(localIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        return;
      }
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the current playlist, so it needs a successful LOAD or a
        // setCurrentPlaylist call first. With no current playlist it ends as ERROR_EXPANDING, and
        // the error broadcast carries no ids.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each extra names a string-array resource, and a missing extra defaults to 0.
          int filesResId = intent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename also passes this test, so the flag is still read; savePlaylist then
          // rejects the null name with ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist expandedPlaylist = null;
          // A CANCEL received earlier stops the expand before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            if (playlist != null)
            {
              Resources localResources = getResources();
              if (localResources != null)
              {
                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (this.expander != null)
                {
                  String[] files = localResources.getStringArray(filesResId);
                  String[] titles = localResources.getStringArray(titlesResId);
                  String[] descriptions = localResources.getStringArray(descriptionsResId);
                  String[] trackTypes = localResources.getStringArray(trackTypesResId);
                  // The expander copies these settings from the source playlist before expand
                  // runs.
                  this.expander.summary = playlist.summary;
                  this.expander.sortOrder = playlist.sortOrder;
                  this.expander.groupBy = playlist.groupBy;
                  this.expander.category = playlist.category;
                  expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                }
              }
            }
          }
          // Checked before the result, so a cancel during expand wins even if a playlist was
          // produced.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // As with loading, the audio service is told first, and currentPlaylist is replaced
            // just before the broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            // A save after expanding moves the status on to SAVING, then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever playlist is current. With none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL needs no work here, because onStartCommand has already acted on it.
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL reach a
   * loader or expander that onHandleIntent is still running.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still passed to super, so it is also queued for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
