package com.fenmevel.latihanyasin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h2>AudioCacheService</h2>
 * A service for managing the app's audio file cache
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Note: Any number of fragments or activities may bind to this service, but there should be only
    //       one instance running even if there are multiple audio list fragments/activities in the app.
    //       To handle multiple audio cache maps (or lists), the service must reference the current
    //       cache map by file name.

    // Cache maps by file name.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Keep track of file we are saving or loading so we don't try to save or load the same one twice.
    private String savingFile;
    private String loadingFile;

    // Set of files we are currently downloading, in order
    // to keep the foreground notification visible while files are downloading. If another file is
    // downloading when current download completes, keep the notification foreground running.
    private Set<String> activeDownloads;
    // Notification builder for download progress notification (recycled for speed and used as an indicator if it exists or not)
    private NotificationCompat.Builder notificationBuilder;
    // Reference to the NotificationManager used to update the Notification
    private NotificationManager notificationManager;
    // Keep track of the foreground count of downloads starting/ending so we can remove the Notification if/when the last one ends
    private int foregroundCount=0;
    // Define a local broadcast manager.
    LocalBroadcastManager broadcastManager;
    // Name of the current cache file and of a cache file waiting to be loaded.
    private String currentFile ="";
    private String pendingFile ="";
    // Time of the last change to the cache, so we can tell if it changed since the last save.
    private long lastChangeTime;
    // Time of the last save of the cache.
    private long lastSaveTime;
    // Time the running save started; changes after it are not in that save.
    private long saveStartTime;
    // References to the feedback (listener) objects.
    // A BroadcastReceiver for listening for download status updates
    private FileDownloaderReceiver downloaderReceiver;
    // A BroadcastReceiver for listening for AudioCacheSaver status updates
    private AudioCacheSaverReceiver saverReceiver;
    // A BroadcastReceiver for listening for AudioCacheLoader status updates
    private AudioCacheLoaderReceiver loaderReceiver;
    // A BroadcastReceiver for listening for AudioCacheUpdater status updates
    private AudioCacheUpdaterReceiver updaterReceiver;
    // A StatusListener for receiving messages when queued cache download status changes.
    private AudioCacheApi.StatusListener statusListener;

    // The internal item RemoveListener for handling errors deleting audio files.
    private AudioCacheMap.RemoveListener removeListener = new AudioCacheMap.RemoveListener(){
        @Override
        public void onRemoved(String fromUri, String toPath, boolean success) {
            // broadcast success or error
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    // The current cache map.
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), removeListener);
    // An internal AudioCacheApi.StatusListener for noting when file
    // download status changes, as well as passing messages on to the local listener, if any.
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener(){
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Save the system time when we changed any cache item status so we can tell if cache changed the last time it was saved.
            AudioCacheService.this.lastChangeTime=System.currentTimeMillis();
            // Send a broadcast message indicating the status change so any bound fragments can update themselves.
            broadcastStatusChange(key, status);
            // pass it on to any fragment listeners.
            if(statusListener != null){
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    static int defaultCacheSize(){
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // Note everytime we start a new foreground notification we increment the count of contiguous foreground notifications
        foregroundCount ++;
        // Startup as foreground so we don't get killed while downloading the file.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This registry is a static map shared by all instances. The saver and loader services look up
     * maps here by file name. A null map removes the key, and an empty or null key is ignored.
     */
    public static void registerCacheMap(String key, AudioCacheMap map){
        if(key == null || key.length()<=0) return;
        if(cacheMaps == null){
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap >();
        }
        if(cacheMaps != null){
            if(map == null){
                cacheMaps.remove(key);
            }
            else{
                cacheMaps.put(key, map);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String key){
        if(key == null || key.length()<=0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * These flags persist in the "AudioCacheService" preferences under "notfound_" plus the file
     * name. mergeAndDelete reads them back.
     */
    private static void markFileNotFound(Context context, String key){
        if(key == null || key.length() <= 0) return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_"+key, true);
                editor.apply();
            }
        }
    }

    /**
     * The map is registered before the saver starts because AudioCacheSaver receives only the file
     * name in the intent. A second save of the same file is dropped while the first one is
     * running.
     */
    private void startSaver(String key, AudioCacheMap map) {
        if(key == null || key.length()<=0 || map == null) return;
        // Make sure we aren't already saving this file.
        if(key.equals(savingFile)) return;
        // Create intent and start service.
        Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
        // first we must register the cache map so the saver can access it from this service instance.
        registerCacheMap(key, map);
        // Pass it the AudioCacheMap file name and start the service.
        saveCacheIntent.putExtra(AudioCacheService.Extra.FILENAME, key);
        savingFile =key;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveCacheIntent);
    }

    /**
     * There are two paths. If no map is registered under key, a fresh empty map becomes current
     * and a load is started. If one exists, it takes over this service's listeners and, when
     * saveChanges is set, it absorbs the previous current map's state.
     */
    private void switchCache(String key, boolean saveChanges) {
        // Check to see if we have created this AudioCacheMap already.
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            // No existing map to switch to. Create a new one and load previous settings, if any.
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), removeListener);
            cacheMap.statusListener = itemListener; // set up a listener for status changes so we can keep track if cache state changes.
            registerCacheMap(key, cacheMap);
            // Start loading the map.
            startLoader(key);
        } else {
            // change the listeners of the retrieved map.
            map.removeListener =removeListener;
            map.statusListener = itemListener;
            // With saveChanges false the previous map's unsaved state is not merged.
            // setCurrentFile only passes false after it has registered and queued a save of that
            // map.
            if(saveChanges && cacheMap != null){
                // If switching from another cache need to keep track of changes made to that cache.
                if(map != cacheMap){
                    // merge the state of the previous map into the retrieved one.
                    map.merge(cacheMap);
                }
            }
            cacheMap=map;
        }
        // keep track of the current cache file name.
        currentFile = key;
    }

    /**
     * The save goes to currentFile. When currentFile is empty, startSaver ignores it.
     */
    private void saveCacheIfChanged(){
        if(hasUnsavedChanges()){
            startSaver(currentFile, cacheMap);
        }
    }

    //  Broadcast methods. Send messages to the app's BroadcastReceivers.

    final void broadcastStatusChange(String key, CacheItem.Status status){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.STATUS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.STATUS, status.name());
        intent.putExtra(AudioCacheService.Extra.FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key){
        // Send a broadcast message indicating the load has finished so fragments can update themselves if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FILENAME, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath){
        // Send a broadcast message indicating the download has finished so fragments can update themselves if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.Extra.TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath){
        // Send a broadcast message indicating the download is in progress so fragments can update themselves if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.Extra.TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String key){
        // Send a broadcast message indicating the load or save was cancelled so fragments can update themselves if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FILENAME, key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError(){
        // Send a broadcast message indicating file I/O error so fragments can display message to user if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath){
        // Send a broadcast message indicating the file was deleted so fragments can update themselves if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.Extra.TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath){
        // Send a broadcast message indicating the requested file is already in the cache
        // and has not been re-downloaded so fragments can update themselves if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.Extra.TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String msg){
        // Send a broadcast message indicating file I/O error and/or error message so fragments can display message to user if needed.
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.Extra.ERROR_MESSAGE, msg);
        intent.putExtra(AudioCacheService.Extra.FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is true only if some item status changed after the last confirmed save began. Both times
     * start at 0, so a fresh service reports no changes.
     */
    private boolean hasUnsavedChanges(){
        return (lastChangeTime > lastSaveTime);

    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Created lazily and reused for all download notifications.
        if (notificationBuilder == null) {
    
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.Settings.NOTIFICATION_CHANNEL)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

        }
        return notificationBuilder;
    }

    private void saveCache(String key){
        // Queue up a request to save the cache for this file.
        startSaver(key, cacheMap);
    }

    /**
     * ArraySet is used because the set is only used for membership checks. It is set back to null
     * whenever it becomes empty, so null and empty mean the same thing.
     */
    private void addActiveDownload(String fromUri) {

        if(activeDownloads == null) {
            // Just needs to check for membership.
            activeDownloads=new ArraySet<String>();
        }
        activeDownloads.add(fromUri);
    }

    /**
     * The same file is not loaded twice at once. loadingFile stays set until a LOADED, CANCELLED,
     * FILE_NOT_FOUND or ERROR result arrives for it.
     */
    final void startLoader(String key) {
        if(key == null || key.length()<=0) return;
        // Make sure we aren't already loading this file.
        if(key.equals(loadingFile)) return;
        Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
        loadCacheIntent.putExtra(AudioCacheService.Extra.FILENAME, key);
        loadingFile = key;
        startService(loadCacheIntent);
        // The waiting file is being loaded now.
        if(key.equals(pendingFile)){
            pendingFile = "";
        }
    }

    // Public methods. Defines interface to the audio cache service.

    // AudioCacheService local interface to AudioCacheApi methods:

    /**
     * Set the status of item specified by key.
     * @param key the file we are updating the status of
     * @param status the status of the file.
     */
    public final void setItemStatus(String key, final CacheItem.Status status){
        if(cacheMap != null) cacheMap.setStatus(key, status);
    }

    /**
     * Set the status of item specified by key.
     * @param key the file we are updating status of
     * @param status the status of the file.
     * @param index the index of where this file exists in the list, if any.
     */
    public final void setItemStatusAt(final String key, final int index, final CacheItem.Status status){
        if(cacheMap != null) cacheMap.setStatusAt(key, index, status);
    }

    /**
     * Set the list index for the specified key.
     * @param key the key for the item whose list position we are updating.
     * @param index the index of where this item exists in the list, if any.
     */
    public final void setItemIndex(String key, final int index){
        if(cacheMap != null) cacheMap.setIndex(key, index);
    }

    /**
     * Set the cached flag of the item specified by key.
     * @param key the file we are updating the flag for.
     * @param flag the new value of the flag.
     */
    public final void setItemFlag(String key, boolean flag){
        if(cacheMap != null) cacheMap.setCached(key, flag);
    }

    /**
     * Download the specified item if it has not yet been downloaded.
     *
     * @param fromUri  the Uri we are copying data from
     * @param overwrite if true, download even if the file is already cached.
     * @param autoplay  if true, we should attempt to auto-play the
     *                  item as soon as it is done downloading.
     * @return true if the item is already cached or being downloaded, or if the request to download was made.
     */
    public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already active returns before the foreground count is incremented, so a
        // duplicate request adds no extra start.
        if (isActiveDownload(fromUri)) { // Avoid any further processing if already being downloaded or queued for download.
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cached entry whose file is gone from disk falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // if file already downloaded, let broadcast receivers know.
                String filePath = cacheMap.getPath(fromUri);
                File audioFile = new File(filePath);
                if (audioFile.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    // Send a broadcast message indicating the file is already cached so fragments can update themselves if needed.
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // set state to queued.
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates all the required parent cache directories if they are not already created.
                new File(cacheMap.getDirectory()).mkdirs();
                // Save a note in the cache map of the destination path for this file, so we can
                // access it later.
                String filePath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, filePath);
                // Set up and start the FileDownloader service
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(AudioCacheService.Extra.FROM_URI, fromUri);
                downloadIntent.putExtra(AudioCacheService.Extra.TO_PATH, cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.fenmevel.latihanyasin.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.fenmevel.latihanyasin.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.fenmevel.latihanyasin.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE is always sent as false. The overwrite argument only decides whether
                // the cached-file check above is skipped.
                downloadIntent.putExtra("com.fenmevel.latihanyasin.extra.OVERWRITE", false);
                // Set up an array list of unacceptable mime types, in this case indicating it is likely to be just some kind of website.
                ArrayList<String> notAcceptable = new ArrayList<>();
                notAcceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.fenmevel.latihanyasin.extra.UNACCEPTABLE_MIME_TYPES", notAcceptable);
                // Run in the foreground so downloading doesn't get interrupted.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Add it to the activeDownloads set so we know not to stop the foreground notification until it is finished.
                addActiveDownload(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Get the path of the cache directory.
     * @return the path of the cache directory, or an empty
     * string if there is no cache map.
     */
    public final String getCacheDirectory(){
        if(cacheMap != null) return cacheMap.getDirectory();
        return "";
    }

    /**
     * Download the specified item if it has not yet been downloaded.
     *
     * @param key the key of the item to download.
     * @return true if item has already been downloaded, or if request to download was successful.
     */
    public final boolean downloadItem(String key){
        // Start the actual download.
        return startDownload(key, false, false, null);
    }

    /**
     * Cancel the download of the specified item, if the item is queued or downloading.
     * @param key the key of the audio cache item to try canceling.
     */
    public final void cancelDownload(String key){
        // Call the FileDownloader service with a cancel intent and let it cancel the download for us.
        if(cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if(status==CacheItem.Status.QUEUED || status==CacheItem.Status.DOWNLOADING) {
                // Try to cancel the download.
                Intent intent = new Intent("com.fenmevel.latihanyasin.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(AudioCacheService.Extra.FROM_URI, key);
                intent.putExtra("com.fenmevel.latihanyasin.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fenmevel.latihanyasin.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Delete the file associated with the specified key,
     * if the item has been downloaded to the local cache.
     * The Status of the item will be set to Status.READY. An error message will be broadcast
     * if unable to delete the file.
     * @param key the key of the item to delete.
     * @return if the request to delete the specified item was valid.
     */
    public final boolean deleteItem(String key){
        // A downloaded file will have an entry in the cache map that is marked as cached.
        if(cacheMap != null && key != null && key.length() > 0 && cacheMap.isCached(key)) {
            final String fromUri = key;
            String filePath = cacheMap.getPath(fromUri);
            if(filePath != null && filePath.length() > 0){
                // If file exists, delete it by running FileDeleteTask.
                File audioFile = new File(filePath);
                if(audioFile.exists()) {
                    final String toPath = filePath;
                    FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            // This will run after the delete attempt.
                            if(success) {
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, toPath);
                            }
                            else{
                                // If we could not remove the file, broadcast an error message so app can notify the user of the error.
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    // Fire off task to delete audio file on background thread.
                    fileTask.execute(filePath);
                }
                else{
                    // No file to delete
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Get the requested item in the list.
     * @param key the key of the item we want to retrieve.
     * @return the requested item, or an empty item if
     * there is no cache map.
     */
    public final CacheItem getItem(String key){
        if(cacheMap != null) return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    /**
     * Check to see if the requested item is tracked by the cache map.
     * @param key the key of the item to check for.
     * @return if the item is in the cached list of items.
     */
    public final boolean isTracked(String key){
        if(cacheMap != null) return cacheMap.isTracked(key);
        return false;
    }

    /**
     * Check to see if the requested item has been downloaded by the cache map.
     * @param key the key of the item to check for.
     * @return if the item is currently in the local cache.
     */
    public final boolean isCached(String key){
        if(cacheMap != null) return cacheMap.isCached(key);
        return false;
    }

    /**
     * Get the location on the file system of the specified item.
     * @param key the key of the item to query.
     * @return the path of the requested item, or an empty string if there is no cache map.
     */
    public final String getItemPath(String key){
        if(cacheMap != null) return cacheMap.getPath(key);
        return "";
    }

    /**
     * Get the name of the specified file from the cache.
     * @param key the key of the item to query.
     * @return the name of the file, or an empty string if there is no cache map.
     */
    public final String getItemName(String key){
        if(cacheMap != null) return cacheMap.getName(key);
        return "";
    }

    /**
     * The fragment creating or last using this AudioCacheService object
     * should set its current cache map as the default
     * cache map for this service instance, so we know how to map
     * various file extra items in FileDownloader broadcast messages.
     */
    public final void setCurrentFile (String filename){
        // If the currently set file doesn't match the file this fragment wants to use, activate the requested cache map.
        if(filename.length()>0){
            // When a current file exists, its map is registered and a save is queued before
            // switching. Without a current file, the map in hand is merged into the target so that
            // early changes are kept.
            if(cacheMap != null){
                if(filename.equals(currentFile)) return;
                if(currentFile !=null && currentFile.length()>0){
                    // queue up a save of previous cache before switching to another.
                    registerCacheMap(this.currentFile, cacheMap);
                    saveCache(currentFile);
                }
                else{
                    // No previous cache file; keep the current map's state.
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Load the specified cache file, merge its state into the current cache and delete it.
     * Does nothing if the file was marked as not found or is the current cache file.
     * @param filename the name of the file to merge and delete.
     */
    public final void mergeAndDelete(String filename){
        // A null filename throws here instead of being ignored.
        if(filename.length()<=0) return;
        SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // Files that an earlier merge marked as not found are skipped, so a merged or missing
        // cache file is never loaded again.
        boolean notFound = (filename.length() > 0 && settings != null && settings.getBoolean("notfound_"+filename, false));
        // never try to merge and delete the current cache file.
        if(!notFound && !filename.equals(currentFile)){
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.Extra.FILENAME, filename);
            intent.putExtra("com.fenmevel.latihanyasin.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    final boolean isActiveDownload(String key){
        return activeDownloads != null && key != null && activeDownloads.contains(key);
    }


    // Life cycle methods. Initialize and clean up current service instance.

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache folder and NetworkChecker need the app's context.
        AudioCacheMap.context = getApplicationContext();
        // Create local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(AudioCacheService.Settings.NOTIFICATION_CHANNEL, name, importance);
            // The channel is low importance, with no badge, lights or vibration, and is hidden on
            // the lock screen, so download progress does not interrupt the user.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(mChannel);
        }
        // Set up cache map and a listener to receive updates when cached item Status changes.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), removeListener);
        }
        cacheMap.statusListener = itemListener;
        // Register broadcast receivers to get updates from the background services.
        // register a BroadcastReceiver for tracking and handling file download progress.
        if(downloaderReceiver == null){
            IntentFilter downloaderFilter = new IntentFilter("com.fenmevel.latihanyasin.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenmevel.latihanyasin.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenmevel.latihanyasin.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fenmevel.latihanyasin.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenmevel.latihanyasin.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if(downloaderReceiver != null){
                // Register to receive messages.
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null){
            // Create BroadcastReceiver for listening for AudioCacheSaver broadcast messages.
            IntentFilter saverFilter = new IntentFilter("com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                // Register to receive messages.
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
              // savingFile and loadingFile are cleared on registration so that no stale guard
              // blocks the first save or load.
              savingFile ="";
            }
        }

        if(loaderReceiver == null){
            // Create BroadcastReceiver for listening for AudioCacheLoader broadcast messages.
            IntentFilter loaderFilter = new IntentFilter("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null){
                // Register to receive messages.
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile ="";
            }
        }

        if(updaterReceiver == null){
            // Create BroadcastReceiver for listening for AudioCacheUpdater broadcast messages.
            IntentFilter updaterFilter = new IntentFilter("com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null){
                // Register to receive messages.
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    @Override
    public void onDestroy() {
        // Unregister downloader observer
        if(downloaderReceiver != null) {
            // Unregister since we are about to shut down.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the saver observer
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile ="";
        }

        // Unregister the loader observer
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile ="";
        }

        // Unregister the updater observer
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If any changes to the cache have been made, save it before exiting.
        saveCacheIfChanged();

        if(cacheMap != null) {
            cacheMap.statusListener = null; // No longer listening to item changes.
            cacheMap.removeListener =null; // No longer listening to cache deletes.
        }
        cacheMap = null;

        // Always call super at the end of onDestroy.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is assumed non-null. A null intent, which can come with a sticky restart, or
        // a null action would throw.
        String action = intent.getAction();

        //do appropriate processing for the event.
        if(action.equals(AudioCacheService.Action.START)) {
            // Nothing to do when started.
        }
        else if(action.equals(AudioCacheService.Action.SAVE_CACHE)) {

            String saveKey = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
            if((saveKey==null || saveKey.length()==0) && currentFile !=null && currentFile.length() > 0){
                // if no key specified, use the current file name (if any).
                saveKey= currentFile;
            }
            // Check and see if we should save now or only if something has changed.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.Extra.ONLY_IF_CHANGED, false);
            // When there is no FILENAME extra and no current file, saveKey stays empty and
            // startSaver ignores it.
            if(!onlyIfChanged || hasUnsavedChanges()) saveCache(saveKey);
        }
        else if(action.equals(AudioCacheService.Action.LOAD_CACHE)) {
            String loadKey = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
            if((loadKey==null || loadKey.length()==0) && currentFile !=null && currentFile.length() > 0){
                // if no key specified, use the current file name (if any).
                loadKey = currentFile;
            }
            startLoader(loadKey);
        }
        else if(action.equals(AudioCacheService.Action.SET_ITEM)) {

        }
        else if(action.equals(AudioCacheService.Action.DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY_INTENT");
            // Start the actual download.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(AudioCacheService.Action.DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
            deleteItem(fromUri);
        }

        // The service is not recreated after the process is killed. Cache state is kept only
        // through explicit saves.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // now process this broadcast message and update cache as needed.
            String filename = intent.getStringExtra("com.fenmevel.latihanyasin.extra.AUDIO_CACHE_FILENAME");
            // Broadcasts from downloads started for the current cache file count as bound. Others
            // are handled only if the current map tracks the URI.
            boolean isBound = (filename!=null && filename.equals(currentFile));
            if("com.fenmevel.latihanyasin.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                // Get the audio file URL and destination path
                String fromUrl = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
                if(fromUrl == null || fromUrl.length() <=0) return;
                // Only care if the download belongs to the current cache or is tracked by it.
                if(isBound || cacheMap.isTracked(fromUrl)) {
                    String toPath = intent.getStringExtra(AudioCacheService.Extra.TO_PATH);
                    // Update state of cache status to DOWNLOADING.
                    cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    // Add it to the activeDownloads set so we know not to stop the foreground notification until it is finished.
                    addActiveDownload(fromUrl);
                    // Broadcast a message indicating this file has started downloading.
                    broadcastDownloading(fromUrl, toPath);
                }
            }
            if("com.fenmevel.latihanyasin.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                // Get the audio file URL.
                String fromUrl = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
                if(fromUrl == null || fromUrl.length() <=0) return;
                if(isBound || cacheMap.isTracked(fromUrl)){
                    String toPath = intent.getStringExtra(AudioCacheService.Extra.TO_PATH);
                    // Mark item as in cache so we know we have a valid local copy.
                    cacheMap.setCached(fromUrl, true);
                    cacheMap.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                    // Play the completed audio file if requested.
                    boolean autoPlay = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY", false);
                    if(autoPlay == true){
                        // Call pending intent to launch this file in player now that it is downloaded.
                        PendingIntent pendingIntent =intent.getParcelableExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null){
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }

                    // This has to be read before the URI is removed from activeDownloads. Once
                    // removed, isActiveDownload is false and the foreground count would never go
                    // down.
                    boolean shouldStopForeground = isBound || isActiveDownload(fromUrl);
                    if(activeDownloads != null){
                        // Note done downloading.
                        activeDownloads.remove(fromUrl);
                        if(activeDownloads.isEmpty()){
                            activeDownloads = null;
                        }
                    }
                    // Send a broadcast message indicating download has completed so fragments can update themselves if needed.
                    broadcastDownloaded(fromUrl, toPath);
                    // Note we have one less active foreground downloading.
                    if(shouldStopForeground){
                        foregroundCount--;
                        // The count is clamped at zero so that extra completions cannot push it
                        // negative. A negative count would let a later start and end pair reach
                        // zero one step too early.
                        if(foregroundCount <=0){
                            foregroundCount = 0;
                            // since foreground notification is over, this is a good time to save the cache.
                            saveCacheIfChanged();
                            // Once all pending downloads are finished, remove the foreground service so it can be killed if needed.
                            stopForeground(true);
                        }
                    }
                }

                // Downloads that belong to another cache file are handed to AudioCacheUpdater,
                // which updates that file directly. Its SAVED broadcast then does the autoplay and
                // foreground bookkeeping for those downloads.
                if(!isBound){
                    // Not the current cache file. Let AudioCacheUpdater update that cache file directly.
                    String updatePath =  intent.getStringExtra(AudioCacheService.Extra.TO_PATH);
                    if( filename != null && !filename.isEmpty() &&
                        fromUrl != null && !fromUrl.isEmpty() &&
                        updatePath != null && !updatePath.isEmpty()){
                        Intent updateIntent = new Intent("com.fenmevel.latihanyasin.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // copy all the original intent extras over.
                        if(intent != null) updateIntent.putExtras(intent.getExtras());
                        // attach audio cache file name and file download path to the intent.
                        updateIntent.putExtra("com.fenmevel.latihanyasin.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.fenmevel.latihanyasin.extra.KEY", fromUrl);
                        updateIntent.putExtra("com.fenmevel.latihanyasin.extra.PATH", updatePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.FileDownloader.broadcast.CANCELLED".equals(action)){
                // Get the audio file URL.
                String key = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);

                if(key == null || key.length() <=0) return;
                if(isBound || cacheMap.isTracked(key)) {
                    // Update the state of the cache item.
                    cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                    boolean shouldStopForeground = isBound || isActiveDownload(key);
                    if(activeDownloads != null){
                        // Done downloading.
                        activeDownloads.remove(key);
                        if(activeDownloads.isEmpty()){
                            activeDownloads = null;
                        }
                    }

                    if(shouldStopForeground){
                        // Note we have one less active foreground downloading.
                        foregroundCount--;
                        if(foregroundCount <=0){
                            foregroundCount = 0;
                            // save cache state before shutting down foreground service in case we are about to be killed
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.FileDownloader.broadcast.ERROR".equals(action)){
                // Get the audio file URL.
                String key = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
                if(key == null || key.length() <=0) return;
                if(isBound || cacheMap.isTracked(key)) {
                    cacheMap.setStatus(key, CacheItem.Status.ERROR);
                    String errorMsg = intent.getStringExtra(AudioCacheService.Extra.ERROR_MESSAGE);
                    if(errorMsg != null && errorMsg.length() > 0){
                        // Send back an error broadcast with the error message.
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(AudioCacheService.Broadcast.ERROR);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(AudioCacheService.Extra.ERROR_MESSAGE, errorMsg);
                        messageIntent.putExtra(AudioCacheService.Extra.FILE, key);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    else {
                        // Send a broadcast message indicating an error so fragments can display message to user if needed.
                        broadcastError();
                    }

                    boolean shouldStopForeground = isBound || isActiveDownload(key);
                    if(activeDownloads != null){
                        // Done downloading.
                        activeDownloads.remove(key);
                        if(activeDownloads.isEmpty()){
                            activeDownloads = null;
                        }
                    }

                    if(shouldStopForeground){
                        // Note we have one less active foreground downloading.
                        foregroundCount--;
                        if(foregroundCount <=0){
                            foregroundCount = 0;
                            // save cache state before shutting down foreground service in case we are about to be killed
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.FileDownloader.broadcast.PROGRESS".equals(action)){
                // Get the audio file URL and destination path
                String fromUrl = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
                if(fromUrl == null || fromUrl.length() <=0) return;
                if(isBound || cacheMap.isTracked(fromUrl)) {
                    long progressBytes = intent.getLongExtra("com.fenmevel.latihanyasin.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.fenmevel.latihanyasin.extra.TOTAL_BYTES", 0L);
                    // Show the name of the downloading file in the notification.
                    String toPath = intent.getStringExtra(AudioCacheService.Extra.TO_PATH);
                    String displayName = "";
                    if (toPath != null) {
                        // The display name is whatever follows the last '/' (or '\' when there is
                        // no '/'). For example, "/data/cache/a.mp3" shows as "a.mp3", and a path
                        // with no separator is shown whole.
                        int lastIndex = toPath.lastIndexOf('/');
                        if (lastIndex < 0) lastIndex = toPath.lastIndexOf('\\');
                        if (lastIndex >= 0) {
                            displayName = toPath.substring(lastIndex + 1);
                        } else {
                            displayName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress(
                           (int)totalBytes, // Max
                           (int)progressBytes, // Progress
                           false)
                        .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if("com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                // Results are only acted on for the file currently being saved. A late broadcast
                // from an earlier save therefore neither updates lastSaveTime nor clears
                // savingFile.
                if(filename != null && filename.equals(savingFile)) {
                    // hasUnsavedChanges compares against this time, so a status change made
                    // while the save was running still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Send a broadcast message indicating the file has been saved so if fragments are listening
                    // for it they can update themselves as needed.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.Broadcast.SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(AudioCacheService.Extra.FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    savingFile = "";
                    // A pending load is started only after the running save ends, whether it
                    // succeeded, was cancelled or failed. This way a load never reads a file that
                    // is still being written.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // if there is another file queued up for loading, queue it up to load now.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    // Send a broadcast message indicating the file was not saved so if fragments
                    // are listening for it they can update themselves as needed.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // if there is another file queued up for loading, queue it up to load now.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                if(filename != null && filename.equals(savingFile)) {
                    // Send a broadcast message indicating there was an error saving the file so if fragments
                    // are listening for it they can update themselves as needed to display any error message to the user.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // if there is another file queued up for loading, queue it up to load now.
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                if(filename != null && filename.length() > 0){
                    boolean deleteWasPending = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.MERGE_AND_DELETE", false);
                    if(deleteWasPending){
                        // Merge the loaded cache into the current one and delete its file.
                        boolean success=false;
                        // The current file is never merged into itself. If no map is registered
                        // under the loaded name, nothing is merged or deleted and no broadcast is
                        // sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap loadMap = getCacheMap(filename);
                            if(loadMap != null){
                                if (loadMap != null) {
                                    // have the map use the current map's listeners instead of having the two maps conflict
                                    loadMap.removeListener = removeListener;
                                    loadMap.statusListener = itemListener;
                                    // Here the current state is merged into the loaded map, so
                                    // where the two disagree the current cache wins. switchCache
                                    // merges in the same direction.
                                    if (loadMap != cacheMap && cacheMap != null) {
                                        // merge the state of the current map into the loaded one.
                                        loadMap.merge(cacheMap);
                                    }
                                    // After this line the current file name points at the map
                                    // loaded from the other file, which now also holds the current
                                    // map's state. The in-memory map held under the other name is
                                    // dropped a few lines below.
                                    cacheMap = loadMap;
                                    // register the merged map under the current file name.
                                    registerCacheMap(currentFile, cacheMap);
                                }
                                // If the merged cache file exists in persistent storage, remove it.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask fileTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            // Nothing to do after the delete.
                                        }
                                    });
                                    // Fire off task to delete the cache file on background thread.
                                    fileTask.execute(cachePath);
                                }
                                // Mark the file as not found so it isn't merged again.
                                markFileNotFound(AudioCacheService.this, filename);
                                // remove the merged map from memory.
                                if(filename != null && filename.length() > 0 && cacheMaps != null){
                                    cacheMaps.remove(filename);
                                }
                                success=true;
                            }
                        }
                        if(success){
                            // cache state has been updated with items from the other cache.
                            lastChangeTime = System.currentTimeMillis();
                            // Send a broadcast message indicating the cache has loaded
                            // so fragments (or other activity) can act on the results if needed.
                            broadcastLoaded(filename);
                        }
                        return;
                    }
                    // A LOADED broadcast for a file that is no longer current is ignored, and
                    // loadingFile keeps its value until a later load finishes.
                    if(filename.equals(currentFile)) {
                        // Switch to the loaded cache, merging the current state into it.
                        switchCache(filename, true);
                        // The loaded file no longer waits to be loaded.
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Send a broadcast message indicating the cache has loaded
                        // so fragments (or other activity) can act on the results if needed.
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                if(filename != null && filename.equals(loadingFile)) {
                    // Send a broadcast message indicating the loading was cancelled
                    // so fragments (or other activity) can act on the results if needed.
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                boolean deleteWasPending = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.MERGE_AND_DELETE", false);
                if(deleteWasPending){
                    // Just mark as not found so we don't keep trying to load and merge it.
                    markFileNotFound(AudioCacheService.this, filename);
                    return;
                }
                if(filename != null && filename.equals(loadingFile)) {
                    // Send a broadcast message indicating the loading failed
                    // so fragments (or other activity) can act on the results if needed.
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if("com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
                boolean deleteWasPending = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.MERGE_AND_DELETE", false);
                if(deleteWasPending){
                    // Errors while merging are ignored.
                    return;
                }
                if(filename != null && filename.equals(loadingFile)) {
                    // Send a broadcast message indicating the loading failed
                    // so fragments (or other activity) can act on the results if needed.
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }


    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // now process this broadcast message and update cache as needed.
            if("com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                // Get the key and path.
                String key = intent.getStringExtra("com.fenmevel.latihanyasin.extra.KEY");
                if(key == null || key.length() <= 0){
                    return;
                }
                String path = intent.getStringExtra("com.fenmevel.latihanyasin.extra.PATH");
                // Play the completed audio file if requested.
                boolean autoPlay = intent.getBooleanExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY", false);
                if(autoPlay == true){
                    // Call pending intent to launch this file in player now that it is downloaded.
                    PendingIntent pendingIntent =intent.getParcelableExtra("com.fenmevel.latihanyasin.extra.AUTOPLAY_INTENT");
                    if(pendingIntent != null){
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }
                // Only the URI's membership decides whether the foreground count is decremented.
                // Updater results for downloads this service did not start leave the count
                // unchanged.
                boolean shouldStopForeground = isActiveDownload(key);
                if(activeDownloads != null){
                    // Done with this item.
                    activeDownloads.remove(key);
                    if(activeDownloads.isEmpty()){
                        activeDownloads = null;
                    }
                }
                broadcastDownloaded(key, path);

                if(shouldStopForeground){
                    // Note we have one less active foreground downloading.
                    foregroundCount--;
                    if(foregroundCount <=0){
                        foregroundCount = 0;
                        // since foreground notification is over, this is a good time to save the cache.
                        saveCacheIfChanged();
                        // Once all pending downloads are finished, remove the foreground service so it can be killed if needed.
                        stopForeground(true);
                    }
                }
            }
            else if("com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                // Get the key.
                String key = intent.getStringExtra("com.fenmevel.latihanyasin.extra.KEY");
                if(key == null || key.length() <= 0){
                    return;
                }
                if(isActiveDownload(key)) {
                    // Done with this item.
                    if (activeDownloads != null) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if(foregroundCount <=0){
                        foregroundCount = 0;
                        // save cache state before shutting down foreground service in case we are about to be killed
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                // Get the key.
                String key = intent.getStringExtra("com.fenmevel.latihanyasin.extra.KEY");
                if(key == null || key.length() <= 0){
                    return;
                }
                if (isActiveDownload(key)) {
                    // Done working on this item.
                    if (activeDownloads != null) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if(foregroundCount <=0){
                        foregroundCount = 0;
                        // save cache state before shutting down foreground service in case we are about to be killed
                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    public static class Action {
        // Actions for calling command
        public static final String START = "com.fenmevel.latihanyasin.AudioCache.action.START";
        public static final String SAVE_CACHE = "com.fenmevel.latihanyasin.AudioCache.action.SAVE_CACHE";
        public static final String LOAD_CACHE = "com.fenmevel.latihanyasin.AudioCache.action.LOAD_CACHE";
        public static final String SET_ITEM = "com.fenmevel.latihanyasin.AudioCache.action.SET_ITEM";
        public static final String DOWNLOAD = "com.fenmevel.latihanyasin.AudioCache.action.DOWNLOAD";
        public static final String DELETE = "com.fenmevel.latihanyasin.AudioCache.action.DELETE";
    
    }
    
    public static class Settings {
        // Notification channel for download notifications.
        public static final String NOTIFICATION_CHANNEL = "audio_cache";
    
    }
    
    public static class Broadcast {
        // Actions for results from command
        public static final String DELETED = "com.fenmevel.latihanyasin.AudioCache.broadcast.DELETED";
        public static final String LOADED = "com.fenmevel.latihanyasin.AudioCache.broadcast.LOADED";
        public static final String ERROR = "com.fenmevel.latihanyasin.AudioCache.broadcast.ERROR";
        public static final String SAVED = "com.fenmevel.latihanyasin.AudioCache.broadcast.SAVED";
        public static final String ALREADY_IN_CACHE = "com.fenmevel.latihanyasin.AudioCache.broadcast.ALREADY_IN_CACHE"; // special case where we didn't re-download
        public static final String DOWNLOADING = "com.fenmevel.latihanyasin.AudioCache.broadcast.DOWNLOADING";
        public static final String DOWNLOADED = "com.fenmevel.latihanyasin.AudioCache.broadcast.DOWNLOADED";
    
        public static final String CANCELLED = "com.fenmevel.latihanyasin.AudioCache.broadcast.CANCELLED";
        public static final String STATUS = "com.fenmevel.latihanyasin.AudioCache.broadcast.STATUS_CHANGE";
    }

    public static class Extra {
        // Extra data returned with broadcast intents or passed in with intent
        public static final String FILENAME = "com.fenmevel.latihanyasin.extra.FILENAME";
        public static final String FILE = "com.fenmevel.latihanyasin.extra.FILE";
        public static final String STATUS = "com.fenmevel.latihanyasin.extra.STATUS";
        public static final String ONLY_IF_CHANGED = "com.fenmevel.latihanyasin.extra.ONLY_IF_CHANGED";
        public static final String ERROR_MESSAGE = "com.fenmevel.latihanyasin.extra.ERROR_MESSAGE";
        public static final String FROM_URI = "com.fenmevel.latihanyasin.extra.FROM_URI";
        public static final String TO_PATH = "com.fenmevel.latihanyasin.extra.TO_PATH";
    
    }
}
