package com.fenmevel.latihanyasin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files.
 */
public class AudioCacheSaver extends IntentService {
    static final String BROADCAST_SAVED = "com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.fenmevel.latihanyasin.AudioCacheSaver.broadcast.ERROR";
    // Apart from the download notification, so that stopping this one leaves that one be.
    private static final int NOTIFICATION_ID = 1;

    /**
     * Package-private so that AudioCacheUpdater sends through it too.
     */
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService, so it must show a notification at once.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, AudioCacheService.Settings.NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    /**
     * IntentService handles intents one at a time on its worker thread and stops itself after the
     * last one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Extra.FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Stays ERROR when no map is registered under the name. Nothing is written then.
        String result = BROADCAST_ERROR;
        try {
            if (map != null) {
                map.write(getFileStreamPath(filename));
                result = BROADCAST_SAVED;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The extras echo FILENAME and everything else the caller sent.
        broadcastManager.sendBroadcast(new Intent(result).putExtras(intent));
    }
}
