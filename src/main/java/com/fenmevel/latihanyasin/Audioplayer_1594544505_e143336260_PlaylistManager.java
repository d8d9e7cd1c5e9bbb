/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent picks the branch by intent action: load goes
 * through loadPlaylist, which applies a maximum age; expand builds a Playlist.PlaylistExpander
 * from string-array resources plus the static currentPlaylist; save writes through a
 * Playlist.PlaylistLoader. Every state change goes through setStatus, which updates the volatile
 * field and a SharedPreferences entry that the static getStatus helpers read, so other components
 * can query progress without a service reference. Cancel intents are caught in onStartCommand on
 * the main thread, which sets flags on the running tasks that the worker checks after load or
 * expand returns. currentPlaylist is replaced only by the loaded or expanded broadcast helpers and
 * by setCurrentPlaylist.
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

/**
 * Service that handles background playlist operations.
 */
public class Audioplayer_1594544505_e143336260_PlaylistManager extends IntentService {
    // Prefix for the actions and broadcasts of this class.
    private static final String ACTION_PREFIX = "com.fenmevel.latihanyasin.Audioplayer_1594544505_e143336260.PlaylistManager.";

    // Prefix for the intent extras of this class.
    private static final String EXTRA_PREFIX = "com.fenmevel.latihanyasin.PlaylistManager.extra.";

    /**
     * Actions dispatched in onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent extras; the four resource-id extras default to 0 when absent, and EXTRA_STATUS
     * carries a PlaylistStatus name().
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Broadcast when an error occurs loading, saving or expanding a playlist
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Broadcast when a playlist has been loaded.
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    // Broadcast when a playlist has been saved.
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Broadcast when a playlist has been expanded.
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Broadcast if a playlist could not be loaded.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Obtained in onCreate; every broadcast of this class goes through it and stays inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    // Status variables. Status used for checking actual status and canceling.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Tasks of the current or latest operation, assigned on the worker thread and read from
     * onStartCommand and onDestroy on the main thread; savePlaylist also assigns loadTask, so
     * after a save it holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;

    /**
     * Static, so it outlives a service instance; the save and expand branches read it as their
     * input.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1594544505_e143336260_PlaylistManager() {
        super("Audioplayer_1594544505_e143336260_PlaylistManager");
    }

    /**
     * Helper method to create Intent to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent addressed to this service.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1594544505_e143336260_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Lets receivers build the broadcast action strings this class sends.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @return Status of the playlist manager, persistent in a SharedPreference across device reboots.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted value rather than the volatile field, so it works from any
        // component; UNKNOWN when the key has never been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.fenmevel.latihanyasin.Audioplayer_1594544505_e143336260.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * @return True if the playlist manager is currently expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING counts as loading and as saving in the two helpers below, so all three report
        // true during an expand.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if the playlist manager is currently loading or expanding the playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if the playlist manager is currently saving or expanding the playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return Currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any intent is handled, since every branch of onHandleIntent may
        // broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader (then the saving loader) is left to finish; otherwise a running
        // or pending loader is only marked REQUESTED, whereas the expander is cancelled outright.
        if (status != PlaylistStatus.SAVING) {
            if (loadTask != null) {
                if (loadTask.isRunning() || loadTask.isPending()) {
                    loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
            }
        }

        if (expandTask != null) {
            if (expandTask.isRunning() || expandTask.isPending()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind a running load or expand.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loadTask != null) {
                    loadTask.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // Stopping the service leads to onDestroy, which marks or cancels any task still
                // running.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent, including the cancel intent, which that
        // method then ignores.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load Playlist
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoading reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means one day; 0 or less disables the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over whatever loadPlaylist returned: even a freshly read
                // playlist is then neither stored in currentPlaylist nor broadcast as loaded.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist here means loadPlaylist already set NOT_FOUND, STALE or
                // ERROR_LOADING, and the broadcast carries that status.
                if (playlist == null) {
                    // Receivers can tell from the status why the playlist was not loaded.
                    Intent broadcastIntent = new Intent();
                    // A separate action from BROADCAST_PLAYLIST_ERROR, so receivers can treat
                    // missing or stale files apart from failures.
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    // Also stores the playlist in currentPlaylist before sending.
                    broadcastPlaylistLoaded(playlist, filename);
                }

                // Expand Playlist
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check so an expand request with no current playlist ends as
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Parse the intent extras
                String oldPlaylistId = oldPlaylist.id;
                // Four parallel string-array resources that are passed to expand together.
                final int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expand needs the flag and a filename other than the empty
                // string.
                boolean doSave = (!"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // A cancel that arrived before the expander existed; nothing has been changed yet.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(fileArrayResId);
                            String[] titles = resources.getStringArray(titleArrayResId);
                            String[] descriptions = resources.getStringArray(descrArrayResId);
                            String[] trackTypes = resources.getStringArray(trackTypeArrayResId);

                            // Copies the old playlist's metadata so the expanded playlist keeps
                            // it; id and title go through the constructor.
                            expandTask.summary = oldPlaylist.summary;
                            expandTask.sortOrder = oldPlaylist.sortOrder;
                            expandTask.groupBy = oldPlaylist.groupBy;
                            expandTask.category = oldPlaylist.category;

                            // expand runs synchronously on the worker thread; onStartCommand or
                            // onDestroy can cancel it meanwhile.
                            expandedPlaylist = (expandTask.expand(files, titles, descriptions, trackTypes).toPlaylist());
                        }
                    }
                }

                // A cancel during expand discards the result, so currentPlaylist keeps the old
                // playlist.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // currentPlaylist is only replaced inside broadcastPlaylistExpanded below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    broadcastPlaylistExpanded(expandedPlaylist);

                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so with doSave the
                    // final stored status is the save result, not EXPANDED.
                    if (doSave) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }

                // Save Playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist; a null playlist or filename ends as
                // ERROR_SAVING with an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

                // Cancel
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from the given file. Returns null if it is stale, missing, failed or cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Every failure returns null; the status set here tells the caller why (NOT_FOUND, STALE
        // or ERROR_LOADING).
        Playlist result = null;

        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // Taken before the read, so the time spent reading is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loadTask.load(this, filename);

                // A failed read is an error; the caller reports a cancelled one.
                if (loadTask.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load returns with status still LOADING; onHandleIntent then sets
                // CANCELLED_LOADING.
                if (loadTask.isCancelled() || loadTask.hasFailed()) return null;

                // Only accept the playlist if it is not older than maxAgeMillis
                long playlistAge = now - loadTask.timestamp;
                if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
                    result = loadTask.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Called before onHandleIntent broadcasts the load or updates currentPlaylist.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come first to map
                // a missing file to NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves a playlist to the given file.
     * When complete, broadcast information to update UI
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected before the status becomes SAVING, so getStatus goes straight to ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing; holding it in loadTask is what onDestroy
        // checks against the SAVING status.
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask == null) {
            return;
        }
        try {
            loadTask.save(this, filename);
            // Set before the broadcast so a receiver calling getStatus already sees SAVED.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Something went wrong.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The single place where status changes, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref("STATUS", status);
    }

    /**
     * Broadcast saving of playlist to update UI.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcasts an error. Receiver should check status field to determine which action/cancellation caused an error broadcast.
     */
    private void broadcastError(String fileName, String playlistId) {
        // The status name is always included so receivers can tell which action or cancel failed;
        // filename and id are added only when known.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatusPref(String statusPrefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.fenmevel.latihanyasin.Audioplayer_1594544505_e143336260.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusPrefKey, status.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the setting of a new playlist
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
        // Ignores a null playlist: no broadcast and currentPlaylist unchanged.
        if (playlist == null) return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, so a receiver calling getCurrentPlaylist gets the new playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_PLAYLIST, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast the setting of a new expanded playlist
     */
    private void broadcastPlaylistExpanded(Playlist newPlaylist) {
        if (newPlaylist == null) return;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, currentPlaylist changes before the broadcast goes out.
        currentPlaylist = newPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST, newPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
