/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action and hands work to loadPlaylist and savePlaylist. Each step is recorded through setStatus,
 * which also writes the status to shared preferences so readStatus and the isLoading family can
 * query it from other components. The result of the last successful load or expand is kept in a
 * static field, so later expand and save requests act on it. Cancel requests arrive on the main
 * thread through onStartCommand and set flags that the worker checks.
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
 * Load playlist in a background thread with IntentService
 */

public class Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager extends IntentService {
    /**
     * Besides prefixing actions and broadcasts, PREFIX is the shared preferences file name used by
     * saveStatus and readStatus, so changing it loses any status already stored.
     */
    private static final String PREFIX = "com.sampledev.latihanyasin.Audioplayer_1594544968_8cb1c2a1dc.PlaylistManager.";

    //actions
    /**
     * Action to load a playlist in background thread
     */
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Action to expand resource-based items in current playlist into a new one in a background thread
     */
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Action to save the current playlist in a background thread
     */
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Action to cancel playlist loading and / or expanding
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    //extras
    public static final String EXTRA_FILENAME = "com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME";
    /**
     * A long extra. A value of zero or below turns off the age check in loadPlaylist; if the extra
     * is absent, DEFAULT_MAX_AGE_MILLIS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLIS = "com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras are array resource ids read with getIntExtra (default 0) and
     * passed to getStringArray when expanding.
     */
    public static final String EXTRA_FILES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmevel.latihanyasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in NOT_LOADED and ERROR broadcasts, so receivers can tell
     * why an operation failed.
     */
    public static final String EXTRA_STATUS = "com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID";

    //broadcasts
    /**
     * Action to broadcast to notify that a playlist has been loaded successfully
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Action to broadcast to notify that a playlist could not be loaded for whatever reason
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Action to broadcast to notify that a playlist has been expanded successfully
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Action to broadcast to notify that a playlist has been saved successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Action to broadcast to notify that there was an error loading, expanding or saving a playlist
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Default maximum age of a loaded playlist (24 hours)
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 24l * 3600l * 1000l;

    /**
     * Volatile because the worker thread writes it while the main thread reads it in onDestroy;
     * setStatus also mirrors it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on every load and every save. The expander is replaced on every expand. Both are
     * volatile so that onStartCommand and onDestroy, on the main thread, see the current instances
     * when cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by ACTION_CANCEL in onStartCommand. It is checked after a load returns and before
     * an expand starts.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so the broadcast helpers can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager() {
        super("Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager");

    }

    /**
     * Passes a max age of 0, so loadPlaylist skips the staleness check and any playlist read
     * without failure counts as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.class);
        intent.putExtra(Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * A running save is left alone (status SAVING) so the file write is not interrupted. The
     * loader is stopped by setting its cancelReason; the expander is stopped through cancel().
     */
    @Override
    public void onDestroy() {
        //try to cancel any loading or expanding operation
        //don't try to cancel a save operation
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * ACTION_CANCEL is acted on here, on the main thread, right away instead of waiting behind
     * queued work. The intent still goes to super, so it is queued as well, and onHandleIntent
     * treats it as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                //make sure loader exits
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (expander != null) {
                //make sure expander exits
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callers must call this before broadcastError, because the error broadcast reads status for
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    /**
     * The four action flags are mutually exclusive. An intent with any other action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean loading = ACTION_LOAD.equals(action);
            boolean expanding = !loading
                    && ACTION_EXPAND.equals(action);
            boolean saving = !loading && !expanding
                    && ACTION_SAVE.equals(action);
            boolean cancelling = !loading && !expanding && !saving
                    && ACTION_CANCEL.equals(action);
            if (loading) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, because the loader may have
                    // stopped early. Any playlist it produced is discarded.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        //notify that the current playlist is not available
                        Intent broadcastIntent = new Intent();
                        // Here loadPlaylist has already set the reason, for example STALE,
                        // NOT_FOUND or ERROR_LOADING, and the broadcast carries it.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (expanding) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Holds the source playlist's id, which is used in every error broadcast from this
                // branch.
                String newPlaylistId = null;
                //expand the current playlist and broadcast the ID of the expanded one
                final Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    //ID for broadcasts
                    newPlaylistId = playlist.id;
                    // This catches only a cancel that arrived before expanding began. One that
                    // arrives during expand() goes through expander.cancel() and is detected right
                    // after.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        //create the expander
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while expand runs.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filesArr = resources.getStringArray(filesResId);
                                    String[] titlesArr = resources.getStringArray(titlesResId);
                                    String[] descriptionsArr = resources.getStringArray(descriptionsResId);
                                    String[] trackTypesArr = resources.getStringArray(trackTypesResId);
                                    //expand
                                    // The playlist's summary, sort order, grouping and category are
                                    // copied to the expanded playlist.
                                    expander.summary = playlist.summary;
                                    expander.sortOrder = playlist.sortOrder;
                                    expander.groupBy = playlist.groupBy;
                                    expander.category = playlist.category;
                                    expanded = expander.expand(filesArr, titlesArr, descriptionsArr, trackTypesArr).toPlaylist();
                                }
                            }
                        }
                    }
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                        return;
                    }
                    //set status and broadcast playlist ID
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The expanded playlist only becomes current further down.
                        AudioService.onPlaylistExpanded(expanded);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                        return;
                    }

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later ACTION_SAVE
                        // writes the expanded version.
                        setCurrentPlaylist(expanded);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    //save if so requested
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // No playlist has been loaded or expanded yet in this process.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (saving) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. If there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (cancelling) {
                //already handled
            }
        }
    }

    /**
     * @param playlist may be null
     * @param filename may be null
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Requires a playlist and a non-empty filename; otherwise it reports ERROR_SAVING without
        // touching any file.
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving. While status is SAVING, onDestroy does not
            // cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * Load the specified playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before loading, so time spent reading is not counted in the age.
                // Example: max age 86,400,000 (24 h) with a timestamp 90,000,000 ms before now
                // gives an age above the limit, so the status becomes STALE and null is returned.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age (timestamp after now) is also STALE. A maxAgeMillis of 0
                    // skips both tests and goes straight to FRESH.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * commit() writes synchronously, so a readStatus that runs immediately afterwards sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(
                PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been saved under STATUS_KEY.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null
                && sharedPref.contains(STATUS_KEY)) {
            String s = sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // True for both SAVING and EXPANDING.
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The filename and playlist id extras are added only when they are non-null, so receivers must
     * treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
