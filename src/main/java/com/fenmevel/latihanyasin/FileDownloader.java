/*
 * A started service that fetches an HTTP resource into a file. Each start intent with FROM_URI
 * becomes a Download, which is recorded in a map by URI and queued on a single-thread executor. An
 * ACTION_CANCEL intent looks the URI up in that map and either flags or dequeues the Download. A
 * running Download broadcasts DOWNLOADING, then PROGRESS after each read, then one of DOWNLOADED,
 * CANCELLED or ERROR. Each broadcast carries the start intent's extras, and the service stops
 * itself once the map is empty.
 */
package com.fenmevel.latihanyasin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time on a worker thread, and broadcasts its
 * progress. A Service rather than an IntentService, so that CANCEL reaches a running download.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.fenmevel.latihanyasin.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.fenmevel.latihanyasin.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.fenmevel.latihanyasin.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.fenmevel.latihanyasin.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.fenmevel.latihanyasin.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.fenmevel.latihanyasin.FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = "com.fenmevel.latihanyasin.extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fenmevel.latihanyasin.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Long extras of each PROGRESS broadcast: the bytes written so far, and the Content-Length,
     * which is -1 when the server sends none.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.fenmevel.latihanyasin.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.fenmevel.latihanyasin.extra.TOTAL_BYTES";

    // One worker thread; its queue tells whether a download has started.
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    // Running and queued downloads by URI, so that CANCEL can find them.
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;
    // The service stops once no download is left, as of the latest command.
    private volatile int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded first so that finish can stop the service with the latest ID; stopSelf(int)
        // does nothing while a newer start command is outstanding.
        lastStartId = startId;
        String fromUri = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) download.cancel();
            if (downloads.isEmpty()) stopSelf(startId);
        } else if (fromUri != null) {
            Download download = new Download(intent);
            // A second start for the same URI replaces the map entry, so a later cancel reaches
            // only the newer Download while the older one still runs.
            downloads.put(fromUri, download);
            // The single worker takes downloads one after another in the order their commands
            // arrived.
            executor.execute(download);
        }
        // The system doesn't restart the service after killing it, so queued downloads are not
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class Download implements Runnable {
        private final Intent intent;
        private final String fromUri;
        private final File file;
        private volatile boolean cancelled;

        Download(Intent intent) {
            this.intent = intent;
            fromUri = intent.getStringExtra(AudioCacheService.Extra.FROM_URI);
            file = new File(intent.getStringExtra(AudioCacheService.Extra.TO_PATH));
        }

        void cancel() {
            // A running download stops at its next read.
            cancelled = true;
            // remove succeeds only while the Download is still waiting in the queue. Once run has
            // begun it returns false, and run reports the cancellation itself.
            if (executor.remove(this)) {
                // It was still queued.
                finish(new Intent(BROADCAST_CANCELLED));
            }
        }

        @Override
        public void run() {
            broadcast(new Intent(BROADCAST_DOWNLOADING));
            Intent result;
            try {
                download();
                // A cancel ends the read loop without an exception, so download returns normally
                // and the flag picks CANCELLED over DOWNLOADED.
                result = new Intent(cancelled ? BROADCAST_CANCELLED : BROADCAST_DOWNLOADED);
            } catch (IOException e) {
                // An IOException that follows a cancel is reported as CANCELLED; both actions
                // carry the exception's message.
                result = new Intent(cancelled ? BROADCAST_CANCELLED : BROADCAST_ERROR)
                        .putExtra(AudioCacheService.Extra.ERROR_MESSAGE, e.getMessage());
            }
            // A cancelled or failed download leaves no partial file.
            if (!BROADCAST_DOWNLOADED.equals(result.getAction())) file.delete();
            finish(result);
        }

        private void download() throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // Any status other than 200 fails, with a message built from the code and reason,
                // such as "404 Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // A web page in place of audio is refused.
                String type = connection.getContentType();
                // Parameters are dropped and case is folded: "Text/HTML; charset=UTF-8" becomes
                // "text/html".
                String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
                long total = connection.getContentLengthLong();
                long progress = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    // Ends when read returns -1 or when cancelled is seen after a read; the chunk
                    // read at that moment is not written.
                    for (int count = in.read(buffer); count >= 0 && !cancelled; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // One broadcast per read: a 20000-byte body read in full 8192-byte chunks
                        // reports 8192, 16384, then 20000.
                        broadcast(new Intent(BROADCAST_PROGRESS).putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        private void finish(Intent result) {
            // The two-argument remove drops the entry only while it still maps to this Download,
            // so a newer Download for the same URI keeps its entry.
            downloads.remove(fromUri, this);
            broadcast(result);
            // Reached on the worker thread from run and on the main thread from cancel, so both
            // threads touch the concurrent map.
            if (downloads.isEmpty()) stopSelf(lastStartId);
        }

        // Each broadcast carries the extras of the start intent (FROM_URI, TO_PATH,
        // AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT) for the receiver to read back.
        private void broadcast(Intent broadcast) {
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(broadcast.putExtras(intent));
        }
    }
}
