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

/**
 * IntentService that loads, expands and saves one shared playlist on a worker thread, keeping its
 * state in SharedPreferences and reporting results through local broadcasts.
 */
public class Audioplayer_1594569136_980e6b854f_PlaylistManager extends IntentService {
  /**
   * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, SAVE writes
   * it.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent localIntent = new Intent("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1594569136_980e6b854f_PlaylistManager.class);
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the age check in loadPlaylist, so intents built here accept a
    // playlist of any age.
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load fails, is cancelled or is too old; the status explains which, and
   * the caller relies on it for the NOT_LOADED broadcast.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: saved at 1000 and loaded at 5000 gives an age of 4000 ms.
          long l2 = l1 - this.loader.timestamp;
          // A positive max age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE; the file name must match the one in putStatus or status reads fall
    // back to UNKNOWN.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // valueOf throws if the stored text is not a PlaylistStatus name, so renaming an enum
      // constant breaks reads of older stored values.
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getPrefix()
  {
    return "com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or an empty or null file name skips saving and reports ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Status goes both to the volatile field, read by onDestroy and broadcastError, and to
   * preferences, read by the static is* checks from other components.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the status is stored before any broadcast that follows.
        localEditor.commit();
      }
    }
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Error broadcasts carry the status set just before, so callers must call setStatus first.
    localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading and as saving too, because an expand can end in a save.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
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
  
  public void onDestroy()
  {
    // A loader is not cancelled while saving, so a save in progress is allowed to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str8 = paramIntent.getStringExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME");
        // The default of one day applies only when the extra is absent; createLoadIntent always
        // puts 0.
        long l1 = paramIntent.getLongExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str8 == null) || ("".equals(str8)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str8, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str8, l1);
        // A cancel arriving while the load ran makes the result count as cancelled even if a
        // playlist was read.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The current playlist is replaced only after a successful, uncancelled load.
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", str8);
              localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
          }
          else
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME", str8);
            this.broadcastManager.sendBroadcast(localIntent);
          }
        }
        else
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str8, null);
        }
        return;
      }
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          // Resource id 0 is passed to getStringArray unchanged, which throws
          // Resources.NotFoundException.
          int i = paramIntent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str3 = paramIntent.getStringExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME");
          int n = 0;
          // A null file name passes this check, and savePlaylist then rejects it.
          if (!"".equals(str3))
          {
            boolean bool = paramIntent.getBooleanExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            n = 0;
            if (bool) {
              n = 1;
            }
          }
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist2 = null;
            return;
          }
          else
          {
            localPlaylist2 = null;
            if (localPlaylist1 != null)
            {
              Resources localResources = getResources();
              localPlaylist2 = null;
              if (localResources != null)
              {
                this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
                if (this.expander != null)
                {
                  String[] arrayOfString1 = localResources.getStringArray(i);
                  String[] arrayOfString2 = localResources.getStringArray(j);
                  String[] arrayOfString3 = localResources.getStringArray(k);
                  String[] arrayOfString4 = localResources.getStringArray(m);
                  this.expander.summary = localPlaylist1.summary;
                  Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                  String str4 = localPlaylist1.sortOrder;
                  localPlaylistExpander.sortOrder = str4;
                  String str5 = localPlaylist1.groupBy;
                  this.expander.groupBy = str5;
                  String str6 = localPlaylist1.category;
                  this.expander.category = str6;
                  Playlist.PlaylistExpander localPlaylistExpander1 = this.expander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4);
                  localPlaylist2 = localPlaylistExpander1.toPlaylist();
                }
              }
            }
          }
          // Cancellation is checked after build, so a cancelled expansion never replaces the
          // current playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            if (n != 0) {
              // Saving after expanding writes the new current playlist and sets its own SAVED or
              // ERROR_SAVING status.
              savePlaylist(localPlaylist2, str3);
            }
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL needs no work here; onStartCommand has already acted on it.
      if ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.CANCEL".equals(str1)) {}
    }
  }
  
  /**
   * CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents one at
   * a time and would only see it after the running work ends.
   */
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.fenmevel.latihanyasin.Audioplayer_1594569136_980e6b854f.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The flag is never reset, so later intents this instance handles are also treated as
      // cancelled.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
