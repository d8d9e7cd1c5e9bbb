/*
 * An IntentService that loads, saves and expands playlists one request at a time on its worker
 * thread. It reports each outcome to in-process listeners through LocalBroadcastManager. Each
 * step's status is written to SharedPreferences so that other components can poll it through the
 * static is… helpers. The load result is held in a process-wide static field that the save and
 * expand actions read, so a load must succeed before either of them has a playlist to work on. A
 * cancel request is handled at once in onStartCommand on the main thread, and the worker checks
 * for it between steps.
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

public class Audioplayer_1594569545_460e068373_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.fenmevel.latihanyasin.PlaylistManager";
    private static final String PREFS_NAME = "com.fenmevel.latihanyasin.Audioplayer_1594569545_460e068373.PlaylistManager";
    private static final String ACTION_PREFIX = "com.fenmevel.latihanyasin.Audioplayer_1594569545_460e068373.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    /**
     * 86400000 ms is 24 hours; it applies only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   
    /**
     * Public key under which the status name is stored in the PREFS_NAME preferences file.
     */
    public static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";


    /**
     * Static, so it outlives a single service instance and is shared by every intent handled in
     * the process; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist loadedPlaylist = null;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; the worker reads it after a load and before an
     * expansion.
     */
    private volatile boolean cancelled = false;


    public Audioplayer_1594569545_460e068373_PlaylistManager() {
        super("Audioplayer_1594569545_460e068373_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref !=null && sharedPref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the in-memory copy, which goes into broadcasts, in step with the persisted copy, which
     * other components read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp !=null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                spEditor.commit();
            }
        }
    }


    /**
     * EXPANDING counts as loading too, because an expansion replaces the loaded playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	Audioplayer_1594569545_460e068373_PlaylistManager.loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return Audioplayer_1594569545_460e068373_PlaylistManager.loadedPlaylist;
    }


    /**
     * The playlist id travels under EXTRA_FILENAME. A max age of 0 turns off the freshness check
     * in loadPlaylist, so any stored playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String expectedPlaylistId) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_1594569545_460e068373_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, expectedPlaylistId);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked as cancelled on request unless a save is
        // in progress. A running expander is cancelled outright.
        if (status!=PlaylistStatus.SAVING
                && loader !=null
                && (loader.isPending() || loader.isRunning())) {
            loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        if (expander !=null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancellation must happen here because IntentService queues intents, so a cancel sent
            // to onHandleIntent would only run after the work it was meant to stop. The intent is
            // still queued afterwards and reaches an empty branch there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Passing every intent to the superclass keeps the queueing behaviour of IntentService,
        // including for the cancel intent.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String playlistId, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {

            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistId);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Only a playlist that is still fresh enough is used.
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
                    // maxAge and the status becomes STALE with no playlist returned. A timestamp
                    // later than now gives a negative age and is also treated as stale. A maxAge
                    // of 0 skips both checks.
                    if ( maxAge>0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent publishes
                        // it in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);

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
        return playlist;
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failure kinds apart (NOT_FOUND, ERROR_SAVING, CANCELLED_EXPANDING and so
        // on) by this status name.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
    private void broadcastSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is also used for writing. It is stored in the field so onDestroy can see
            // that a save is in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader==null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                // Returning here keeps the error tail below for the failure and precondition paths
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String expectedPlaylistId = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // An empty or missing id never reaches the loader; it yields ERROR_LOADING and an
                // error broadcast carrying that id.
                if (expectedPlaylistId == null || "".equals(expectedPlaylistId)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(expectedPlaylistId, null);
                } else {
                    Playlist playlist = loadPlaylist(expectedPlaylistId, maxAge);
                    // Cancellation is checked before the result, so a playlist that arrives after
                    // a cancel request is dropped and CANCELLED_LOADING is reported instead.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(expectedPlaylistId, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Loaded playlists are published here, which makes them the target
                                // of later SAVE and EXPAND actions.
                                Audioplayer_1594569545_460e068373_PlaylistManager.loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, expectedPlaylistId);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
                            // tells receivers why no playlist came back.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, expectedPlaylistId);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist the last load or expansion left in the shared field.
                savePlaylist(Audioplayer_1594569545_460e068373_PlaylistManager.loadedPlaylist, filename);

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist that is already loaded; without one the action ends
                // with ERROR_EXPANDING.
                Playlist targetPlaylist = Audioplayer_1594569545_460e068373_PlaylistManager.loadedPlaylist;
                if (targetPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = targetPlaylist.id;

                // A missing extra gives 0, which Resources.getStringArray cannot resolve; it
                // throws Resources.NotFoundException, which is not caught here, so callers must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty file name turns saving off. A null name still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(saveFileName)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Resources resources;
                Playlist playlistToSave = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, targetPlaylist.id);
                    return;
                } else {
                    if (targetPlaylist != null && (resources = getResources()) != null) {
                        // The expander is built from the id and title only. The next lines copy
                        // summary, sort order, grouping and category so the expanded playlist
                        // keeps them.
                        expander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);

                            expander.summary = targetPlaylist.summary;
                            expander.sortOrder = targetPlaylist.sortOrder;
                            expander.groupBy = targetPlaylist.groupBy;
                            expander.category = targetPlaylist.category;

                            // The four arrays are handed to the expander together. The result
                            // becomes the new playlist that is published and optionally saved.
                            playlistToSave = expander.expand(fileNames, titles, descriptions, types).toPlaylist();
                        }
                    }
                }

                // A cancel that arrives during expand is reported as CANCELLED_EXPANDING even if a
                // playlist was produced, and nothing is published.
                if (expander !=null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if ( playlistToSave != null ) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the shared field and the broadcast are updated,
                    // as on the load path.
                    AudioService.onPlaylistExpanded(playlistToSave);

                    if (playlistToSave != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audioplayer_1594569545_460e068373_PlaylistManager.loadedPlaylist = playlistToSave;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistToSave.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // The save happens after the EXPANDED broadcast. It moves the status on
                    // through SAVING to SAVED or ERROR_SAVING and sends its own broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlistToSave, saveFileName);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

}
