/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one queued
 * intent at a time and reporting each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readers such as
 * readStatus and isExpanding can tell from any ContextWrapper what was last recorded. A loaded or
 * expanded playlist becomes the static currentPlaylist, which EXPAND and SAVE then work on, so a
 * load or setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand rather than
 * in the queue: it sets cancelRequested, cancels the current loader and expander, and stops the
 * service; onDestroy cancels remaining work except a loader that is saving.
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

public class Audioplayer_1594545007_862e87f622_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ string starts with this value plus a dot, which getActionPrefix
     * returns; the extras use a different prefix.
     */
    private static final String BASE_NAME = "com.fenmevel.latihanyasin.Audioplayer_1594545007_862e87f622.PlaylistManager";
    private static final String ACTION_LOAD = BASE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_NAME + ".action.CANCEL";
    private static final String EXTRA_FILENAME = "com.fenmevel.latihanyasin.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.PLAYLIST_ID";
    /** packaged-access */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.fenmevel.latihanyasin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenmevel.latihanyasin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenmevel.latihanyasin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String BROADCAST_PLAYLIST_LOADED = BASE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BASE_NAME + ".broadcast.PLAYLIST_SAVED";
    /** packaged-access */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BASE_NAME + ".broadcast.ERROR";
    /**
     * Carries the name() of a PlaylistStatus constant, set by broadcastError and by the not-loaded
     * broadcast.
     */
    private static final String EXTRA_STATUS = "com.fenmevel.latihanyasin.PlaylistManager.extra.STATUS";
    /** packaged-access */
    static final String PREFS_NAME = "com.fenmevel.latihanyasin.Audioplayer_1594545007_862e87f622.PlaylistManager";
    /** packaged-access */
    static final String STATUS_KEY = "STATUS";
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the task most recently created by a load or save so that onStartCommand and onDestroy
     * can cancel it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent and never cleared here, so once set it affects every later LOAD
     * and EXPAND handled by this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so a loaded or expanded playlist outlives this service instance and stays readable
     * by later EXPAND and SAVE intents and by getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1594545007_862e87f622_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audioplayer_1594545007_862e87f622_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to start this service to
     * load the specified playlist.
     * @param context
     * A <code>Context</code> that will be used to create the <code>Intent</code>.
     * @param filename
     * The filename of the playlist to load.
     * @return
     * An <code>Intent</code> that can be used with <code>Context.startService()</code>.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1594545007_862e87f622_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the playlist loads
        // whatever its age; without this extra onHandleIntent defaults to 86,400,000 ms (24 × 60 ×
        // 60 × 1000).
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    
    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the data is
     * not stale; otherwise it returns null with the status giving the reason. A cancelled loader
     * leaves the status at LOADING, and onHandleIntent then changes it to CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                //Get the current system time
                long now = System.currentTimeMillis();
                
                //If an exception is thrown in loader.load(), the catch clause will
                //call setStatus with PlaylistStatus.NOT_FOUND or PlaylistStatus.ERROR_LOADING.
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    //Find out how old the playlist data is
                    long ageInMillis = now - loader.timestamp;
                    // Example: with maxAge 3,600,000 and data timestamped two hours before now,
                    // the age is 7,200,000 and exceeds maxAge, giving STALE and a null result; a
                    // timestamp later than now gives a negative age and is also STALE.
                    if (maxAge > 0 && (ageInMillis < 0L || ageInMillis > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent stores
                        // currentPlaylist and broadcasts the result.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING;
     * otherwise status stays SAVING during the write, which keeps onDestroy from cancelling this
     * loader, and then becomes SAVED or ERROR_SAVING, each with a matching broadcast carrying the
     * filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field with one that wraps the playlist to be written.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                error = true;
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * The field feeds the broadcasts, and the preference copy feeds readStatus in other
     * components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Puts the current status field into the intent, so every caller sets the status before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError(final String filename, final String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored string is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /** Accessor for the action prefix string */
    public static String getActionPrefix() {
        return BASE_NAME + ".";
    }
    
    /**
     * Sets the current playlist.
     * @param playlist
     * The current playlist.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Accessor for the current playlist variable.
     * @return
     * The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Accessor for the playlist status so other classes can determine
     * for themselves whether the service is currently expanding a playlist.
     * @param context
     * The context for reading a shared preference value.
     * @return
     * True if the playlist is currently being expanded, or false if it is not.
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Like the two readers below, this reflects the last stored status, not whether the
        // service is running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Accessor for the playlist status so other classes can determine
     * for themselves whether the service is currently loading or expanding a playlist.
     * @param context
     * The context for reading a shared preference value.
     * @return
     * True if the playlist is currently being loaded or expanded, or false if it is not.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Accessor for the playlist status so other classes can determine
     * for themselves whether the service is currently expanding or saving a playlist.
     * @param context
     * The context for reading a shared preference value.
     * @return
     * True if the playlist is currently being saved or expanded, or false if it is not.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        //Cancel background tasks
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    // Cancelling a loader only sets its cancelReason; how the load reacts is up to
                    // Playlist.PlaylistLoader.
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the worker thread, one intent at a time; CANCEL intents also arrive here but
        // have already been acted on in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so an empty or missing
                // filename briefly shows LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    
                    boolean cancelled = false;
                    //Check if a cancel action arrived or a background task was cancelled
                    //while we were working.
                    if (cancelRequested 
                            || (loader != null && loader.isCancelled()) 
                                || (expander != null && expander.isCancelled())) {
                        cancelled = true;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        //Broadcast the loaded playlist
                        if (result != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Stored before the broadcast so that receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = result;
                            
                            response.putExtra(EXTRA_FILENAME, filename);
                            response.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(response);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancellation;
                        // EXTRA_STATUS carries the reason it recorded, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(response);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist result = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static currentPlaylist; if there is none it ends with
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    // A missing resource-id extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    //A cancel action received in onStartCommand() sets cancelRequested.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand and onDestroy can cancel it
                            // mid-expansion; the constructor takes only id and title, so summary,
                            // sortOrder, groupBy and category are copied from the current playlist
                            // below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descrResId);
                                String[] trackTypeStrings = res.getStringArray(typesResId);
                                expander.summary = playlist.summary;
                                expander.sortOrder = playlist.sortOrder;
                                expander.groupBy = playlist.groupBy;
                                expander.category = playlist.category;
                                result = expander.expand(files, titles, descriptions, trackTypeStrings)
                                    .toPlaylist();
                            }
                        }
                    }
                    
                    //It's possible that the expander was cancelled because the service was stopped
                    //by a call to onDestroy()
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (result != null) {
                        // The order is EXPANDED, then AudioService, then currentPlaylist is
                        // replaced and broadcast, then the optional save, so the save writes the
                        // expanded playlist and its SAVING status follows EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent response = new Intent();
                            // The expanded-playlist action is built here from BASE_NAME rather
                            // than from a constant.
                            response.setAction(BASE_NAME + ".broadcast.PLAYLIST_EXPANDED");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            response.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        
                        if (saveAfter) {
                            savePlaylist(result, filename);
                        }                    
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the static currentPlaylist; if none is set, savePlaylist records
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //Cancellation is handled in onStartCommand().
            }
        }
    }
    
    /**
     * Runs on the main thread before IntentService queues the intent, so a CANCEL takes effect at
     * once even while onHandleIntent is busy; the intent is still passed on to the queue, where it
     * does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            //When we receive a command to cancel the playlist manager, we cancel any 
            //background tasks, and we set the cancelRequested flag so we don't emit 
            //a "playlist loaded" intent or start expanding a playlist.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.cancelReason = Playlist.PlaylistLoader.CancelReason.REQUESTED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still running or pending, unless the loader is saving.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
