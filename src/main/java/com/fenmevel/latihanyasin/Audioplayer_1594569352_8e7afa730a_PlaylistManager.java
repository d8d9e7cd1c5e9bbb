/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader and makes the result the static current playlist only if it is fresh
 * enough. An EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata and can chain into a save. A SAVE writes the current playlist to a file.
 * Each status change is kept both in a volatile field and in shared preferences, so other
 * components can poll it through readStatus or the is* helpers. A CANCEL intent is handled early
 * in onStartCommand on the main thread, flagging the loader or expander so the worker sees it once
 * its current call returns.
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

public class Audioplayer_1594569352_8e7afa730a_PlaylistManager
extends IntentService {
    /**
     * Set by a CANCEL intent on the main thread and read by the worker thread, hence volatile;
     * once set, the LOAD and EXPAND branches report cancellation instead of a result.
     */
    private volatile boolean cancelled;
    private static final String PACKAGE_PREFIX;
    private static final String PREFS_NAME;
    private static final String ACTION_LOAD;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;
    private static final String ACTION_EXPAND;
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_LOADED_BROADCAST;
    private static final String PLAYLIST_NOT_LOADED_BROADCAST;
    private static final String PLAYLIST_EXPANDED_BROADCAST;
    private static final String PLAYLIST_SAVED_BROADCAST;
    private static final String ERROR_BROADCAST;
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    /**
     * Mirrors the last value written to shared preferences; onDestroy reads it, and the broadcasts
     * use it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last: loadPlaylist and savePlaylist each replace it, so onDestroy
     * and a CANCEL act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Shared across the process through the static getter and setter; a LOAD or EXPAND replaces it
     * before sending its success broadcast, so receivers can read the new playlist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * These checks read the persisted status rather than the field, so any component with a
     * context can use them without holding the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    // The last status is persisted in shared preferences so it can be queried from outside the service.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // The stored string must be a constant name written by putStatus, because valueOf
            // throws IllegalArgumentException for any other name.
            String storedStatus = sharedPreferences.getString(STATUS, playlistStatus.name());
            return PlaylistStatus.valueOf(storedStatus);
        }
        return playlistStatus;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594569352_8e7afa730a_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
        // the LOAD branch would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    public Audioplayer_1594569352_8e7afa730a_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1594569352_8e7afa730a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is under way, a pending or running loader is only marked with the
        // REQUESTED cancel reason, while the expander is told to cancel.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 86400000 ms (24 × 60 × 60 × 1000, one day) when the sender did not set
            // the extra.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // broadcastError leaves out EXTRA_FILENAME when filename is null, but it does include
            // an empty one.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns because a CANCEL can arrive on the main thread while
            // loadPlaylist runs; any of the three cancellation signals overrides a loaded result,
            // which is then dropped without becoming current.
            if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            // Null without cancellation carries in EXTRA_STATUS whatever loadPlaylist set, such as
            // STALE, NOT_FOUND or ERROR_LOADING. For example, with the one-day default, a file two
            // days old gives age 172800000 > 86400000, so the status is STALE.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // Stored before the broadcast so a receiver calling getCurrentPlaylist sees it;
                // the status stays FRESH, as loadPlaylist set it.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            // Expansion works from the current playlist, so a LOAD or setCurrentPlaylist must
            // supply one first; otherwise the else branch reports ERROR_EXPANDING with neither
            // filename nor id.
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // Each id defaults to 0 when missing, and getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so senders must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since only the empty string is excluded;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist expandedPlaylist = null;
                // A CANCEL that arrives before expansion starts skips the resource reads entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the original's summary, sort order,
                            // grouping and category; only the id and title go through the
                            // constructor.
                            this.expander.summary = playlist.summary;
                            this.expander.sortOrder = playlist.sortOrder;
                            this.expander.groupBy = playlist.groupBy;
                            this.expander.category = playlist.category;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                        }
                    }
                }
                // The expander can be cancelled from onStartCommand or onDestroy while expand
                // or toPlaylist is running.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before it becomes current or is
                    // broadcast.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving comes after the expanded broadcast, so the status moves on to SAVING and
                // then to SAVED or ERROR_SAVING, each with its own broadcast.
                if (saveAfterExpanding) {
                    this.savePlaylist(expandedPlaylist, filename);
                }
                return;
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
        }
        if (ACTION_SAVE.equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current at this moment, which may be one that was loaded
            // or one that was expanded.
            this.savePlaylist(currentPlaylist, filename);
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent, instead of waiting its
        // turn.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // Even after stopSelf, the cancel intent is still passed to super and queued;
        // onHandleIntent matches none of its actions for it and returns.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before load, so the time spent reading the file does not add to
            // its age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                // Example: with maxAgeMillis 86400000, a timestamp one hour old gives age 3600000,
                // which passes. A timestamp in the future gives a negative age and is rejected as
                // STALE unless the limit is non-positive.
                long age = now - this.loader.timestamp;
                // A non-positive max age accepts a playlist of any age.
                if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
                    Playlist playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService learns of the playlist here, before the caller checks for
                    // cancellation, so it can be told about a load that is then reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // A failed read is an error; the caller's cancellation check handles the cancelled
            // case.
            if (this.loader.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
        }
        catch (FileNotFoundException fileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // The loader is reused to wrap the playlist for saving and replaces any loader left in the
        // field; onDestroy leaves it untouched while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // An IOException from the write goes to the catch below with ERROR_SAVING; the SAVED
            // status and its broadcast follow only a write that completes.
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
            return;
        }
        catch (IOException iOException) {
            iOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
    }

    /**
     * Status changes go through here, updating the field for this instance and the persisted copy
     * that readStatus reads.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.putStatus(STATUS, playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so the status is stored before setStatus returns
                // and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the failing status by name in EXTRA_STATUS; the filename and playlist id
     * extras are added only when non-null, so callers pass null to leave either out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }

    static {
        // Action and broadcast names are built on PACKAGE_PREFIX, which getPackagePrefix exposes;
        // extra keys are full literal names with their own prefix.
        PACKAGE_PREFIX = "com.example.latihanyasin.Audioplayer_1594569352_8e7afa730a.PlaylistManager.";
        PREFS_NAME = "com.example.latihanyasin.Audioplayer_1594569352_8e7afa730a.PlaylistManager";
        ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
        ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
        ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
        ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
        PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
        PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
        PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
        ERROR_BROADCAST = PACKAGE_PREFIX + "broadcast.ERROR";
        EXTRA_FILENAME = "com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME";
        EXTRA_STATUS = "com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS";
        EXTRA_PLAYLIST_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID";
        EXTRA_FILES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.FILES_RES_ID";
        EXTRA_TITLES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = "com.fenmevel.latihanyasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        EXTRA_MAX_AGE_MILLISECS = "com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }
}
