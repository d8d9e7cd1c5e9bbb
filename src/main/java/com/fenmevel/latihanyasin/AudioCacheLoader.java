/*
 * Loads a saved cache file off the main thread and reports the outcome by local broadcast.
 * onHandleIntent reads the file named by the FILENAME extra from the app's private files into a
 * fresh AudioCacheMap with the service's default capacity. It registers that map with
 * AudioCacheService under the same name, then sends LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.fenmevel.latihanyasin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_LOADED = "com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.fenmevel.latihanyasin.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
        File file = getFileStreamPath(filename);
        // Stays FILE_NOT_FOUND when the file is absent, and no map is registered then.
        String result = BROADCAST_FILE_NOT_FOUND;
        if (file.exists()) {
            try {
                // With no remove listener, a file with more lines than the capacity drops its
                // oldest entries during the read, and their cached files are deleted silently.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                map.read(file);
                // Registering only after the read completes keeps a partly read map out of the
                // service when a line fails.
                AudioCacheService.registerCacheMap(filename, map);
                result = BROADCAST_LOADED;
            } catch (IOException | RuntimeException e) {
                // A damaged file.
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        // The extras echo FILENAME and MERGE_AND_DELETE.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
