/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time:
 * onHandleIntent loads a playlist from a file, expands the current playlist from string-array
 * resources, or saves the current playlist. Each step records its progress through setStatus, both
 * in a volatile field and in private SharedPreferences, so the static status helpers can read it
 * from any context. Results go out as local broadcasts, and loaded or expanded playlists become
 * the static current playlist and are also handed to AudioService. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile flags and the loader
 * and expander objects.
 */
package com.fenmevel.latihanyasin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands a playlist on a background thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Intent actions dispatched by onHandleIntent; all four begin with the string that
     * getActionPrefix returns.
     */
    public static final String ACTION_EXPAND =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.action.CANCEL";
    
    /**
     * Actions of the local broadcasts this service sends; each carries CATEGORY_DEFAULT, and
     * NOT_LOADED and ERROR also carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys; EXTRA_FILENAME is read from incoming intents and also echoed in outgoing
     * broadcasts, while EXTRA_PLAYLIST_ID and EXTRA_STATUS appear only in broadcasts.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file and key under which setStatus persists the status enum name; getStatus
     * reads them back.
     */
    public static final String SHARED_PREFS =
            "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";
    
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces loader with a new instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast report
     * this value, not the stored one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by an ACTION_CANCEL in onStartCommand and not cleared anywhere in this class, so
     * once set, a later load, or an expansion that has a current playlist, in the same service
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Process-wide current playlist shared with other components through the static accessors; the
     * service replaces it only after a successful load or expansion, inside the broadcast helpers.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that loads the playlist from the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, whereas a load intent without this
        // extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public PlaylistManager() {
        // Names the IntentService worker thread.
        super("Audioplayer_1594568903_05479dd79f_PlaylistManager");
    }

    /**
     * Loads the file through a fresh PlaylistLoader, kept in the field so onStartCommand and
     * onDestroy can cancel it. Returns the playlist only when the load neither failed nor was
     * cancelled and it passed the age check. Otherwise returns null, with the status set to STALE,
     * NOT_FOUND or ERROR_LOADING, or left as it was on a plain cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // Captured before loading, so the age is measured from when this request began rather
            // than from when reading finished.
            long startTimeMilliseconds = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load leaves the playlist null; a failed one is ERROR_LOADING,
            // a cancelled one is reported by the caller's cancellation check.
            boolean cancelled = loader.isCancelled() || loader.hasFailed();
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!cancelled) {
                // Reject the playlist if it is older than the maximum age,
                // when that age is positive.
                long age = startTimeMilliseconds - loader.timestamp;
                // Example: with the one-day default of 86400000 ms and a timestamp 3600000 ms
                // before the start, the age is 3600000 and the playlist is accepted as FRESH. A
                // timestamp after the start gives a negative age and STALE.
                if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the LOADED broadcast goes out and before
                    // currentPlaylist is replaced, which happens later in broadcastPlaylistLoaded.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers of the NOT_LOADED broadcast can
            // tell it apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.fenmevel.latihanyasin.Audioplayer_1594568903_05479dd79f.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they work from any component holding a
     * ContextWrapper, not just from inside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
    }

    /**
     * Returns UNKNOWN when the status key has never been written; otherwise converts the stored
     * enum name back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PlaylistManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PlaylistManager.STATUS_KEY)) {
            String statusName = prefs.getString(
                    PlaylistManager.STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }
    
    /**
     * Writes the playlist through a new PlaylistLoader that wraps it. A null playlist, or a null
     * or empty filename, fails at once with ERROR_SAVING; otherwise the outcome is broadcast as
     * SAVED or ERROR, with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            // Set here as well as by ACTION_SAVE because the expand path calls this method
            // directly, and onDestroy reads SAVING to leave the loader uncancelled.
            setStatus(PlaylistStatus.SAVING);
        }

        // Replacing the field means a later cancel request targets this save loader rather than an
        // earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so the status is stored before the broadcast that follows it,
     * and a receiver calling getStatus sees the new value.
     */
    private void saveStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PlaylistManager.SHARED_PREFS,
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putString(keyName, status.name());
        prefsEditor.commit();
    }

    /**
     * Updates the field first because broadcastError reads the field, not the preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PlaylistManager.STATUS_KEY, status);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled; every broadcast helper depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels any load or expansion still running or pending when the service is destroyed; a
        // loader is cancelled by setting its cancel reason, an expander through cancel().
        if ((status != PlaylistStatus.SAVING) && // cancelling the save pointless
                (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * For ACTION_EXPAND, EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
     * EXTRA_TRACK_TYPES_RES_ID name string-array resources; EXTRA_FILENAME is where the expanded
     * playlist is saved when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before any validation, so isLoadingOrExpanding reports true for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMilliseconds = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename aborts with an ERROR broadcast. EXTRA_FILENAME is absent
            // from it for null and is an empty string for empty.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);//Calls setStatus()
            // Cancellation takes priority over the result: even a loaded playlist is discarded,
            // and CANCELLED_LOADING replaces whatever status loadPlaylist set. The field check
            // catches a cancel that arrived before loading started.
            if (cancelled || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status sent here is whatever loadPlaylist set: FRESH is impossible, so it is
                // STALE, NOT_FOUND or ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            } else if (playlist != null) {
                // Replaces the current playlist and sends LOADED with both the filename and the
                // playlist id.
                broadcastPlaylistLoaded(playlist, filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on the current playlist left by an earlier load or expansion, not on
            // a file.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id; // Keep at current playlist ID to be used in case of errors below
            String filename = null;
            Playlist expandedPlaylist = null;
            // Each resource id defaults to 0 when its extra is missing; the arrays are read only
            // once a current playlist and Resources are available.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            // Empty filename means don't save
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a filename of "" gives false whatever the extra says, but a null filename
            // still reads the extra, and if that is true savePlaylist later fails with
            // ERROR_SAVING.
            boolean saveAfterExpanding =
                !"".equals(filename)
                    ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            // Catches a cancel that arrived before expansion began, before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Create the Playlist template to be expanded
                    this.expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        // Copy the remaining properties of the source playlist to the expander
                        this.expander.summary = playlist.summary;
                        this.expander.sortOrder = playlist.sortOrder;
                        this.expander.groupBy = playlist.groupBy;
                        this.expander.category = playlist.category;
                        // The expander builds its result from the four arrays, and toPlaylist
                        // turns that result into the playlist that will replace the current one.
                        expandedPlaylist =
                                this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // A cancel during expand is detected through the expander itself; the ids reported
            // here and below come from the saved playlistId.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // The expanded playlist becomes current only in broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            }

            // Sent before any save, so receivers see EXPANDED first and then a later SAVED or
            // ERROR for the file.
            broadcastPlaylistExpanded(expandedPlaylist);

            // The save runs on this same worker thread, so the next queued intent waits for it,
            // and the status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; with no current
            // playlist the result is an ERROR broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // currently, cancel is handled in onStartCommand instead
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so a cancel reaches the running
        // load or expansion instead of waiting in the queue; the intent is still passed on to
        // super.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats these cancellations for any
            // loader or expander still running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the current playlist only for a non-null playlist and sends just its id, so
     * receivers fetch the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * Sent only after loader.save returned without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reports the status field exactly as set just before the call. Filename and playlist id are
     * added only when non-null, so load errors carry a filename and expansion errors a playlist
     * id, when one is known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
