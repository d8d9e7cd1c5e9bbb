package com.fenmevel.latihanyasin;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY cached at PATH as DOWNLOADED in the cache file AUDIO_CACHE_FILENAME and saves it:
 * for a download that finished for a cache file other than the current one. A saver with its
 * own broadcasts: it is started the same way and shows the same notification.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    /**
     * These hide the saver's constants, so receivers can tell an update from a plain save by its
     * action.
     */
    static final String BROADCAST_SAVED = "com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.fenmevel.latihanyasin.AudioCacheUpdater.broadcast.ERROR";

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fenmevel.latihanyasin.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenmevel.latihanyasin.extra.KEY");
        String result = BROADCAST_ERROR;
        try {
            File file = getFileStreamPath(filename);
            // A map of that file still in memory would overwrite the file when it is next saved,
            // so that map is the one updated.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // With no file yet, it starts from an empty map, and the file written holds only
                // this key.
                if (file.exists()) map.read(file);
            }
            // Path and cached are set before the status, so a listener of a registered map sees
            // the item ready to play.
            map.setPath(key, intent.getStringExtra("com.fenmevel.latihanyasin.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written with the map's lock held, one line per tracked key.
            map.write(file);
            result = BROADCAST_SAVED;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The extras carry KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back.
        broadcastManager.sendBroadcast(new Intent(result).putExtras(intent));
    }
}
