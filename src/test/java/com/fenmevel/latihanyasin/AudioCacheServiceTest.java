/*
 * Exercises the audio cache service under Robolectric against a loopback HTTP server that serves a
 * fixed 20000-byte track, either whole or with all but its first 1000 bytes held back until a
 * latch is released. Each test binds a fresh AudioCacheService and drives it through commands or
 * its bound API. It then plays the system's part through runStarted and await: these idle the main
 * looper so local broadcasts arrive, and run each service the app started, whether FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater. The collected broadcasts, the names of
 * started services and the files in app storage are what the tests check. setUp registers the
 * receiver and starts the server before any command is sent, and tearDown releases the latch so
 * that no server thread is left waiting.
 */
package com.fenmevel.latihanyasin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Names of the two cache files, used both as files in app storage through getFileStreamPath
     * and as keys for AudioCacheService.registerCacheMap, which tearDown clears for each.
     */
    private static final String A = "a.cache";
    private static final String B = "b.cache";
    // More than one read buffer, so that the download comes in steps.
    private static final byte[] TRACK = new byte[20000];

    static {
        // Each byte is its index cut to a byte, e.g. index 300 gives 44, so a chunk written at the
        // wrong offset fails assertArrayEquals.
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every local broadcast caught, in delivery order; last and statuses search it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Simple class name of each service start, one entry per start, so counting entries shows how
     * many commands a service got.
     */
    private final List<String> started = new ArrayList<>();
    /**
     * Every cache service controller created, including ones a test replaces, so tearDown can
     * destroy them all.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    // Holds the rest of /slow.mp3 back.
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Runs only when the main looper is idled, which happens on the test thread, so the list is
     * filled and read on one thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * Made on the first FileDownloader start and reused after; null until then, which tearDown
     * checks.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * The newest cache service; send and the SAVE_CACHE commands go to it.
     */
    private AudioCacheService service;
    private AudioCacheApi cache;

    @Before
    public void setUp() throws IOException {
        // The support library's singleton outlives Robolectric's reset, with earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Port 0 lets the system pick a free port; url reads back the one bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool keeps a /slow.mp3 handler blocked on the latch from holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> serve(exchange, "audio/mpeg", TRACK.length));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", 1000));
        server.start();
        IntentFilter filter = new IntentFilter(AudioCacheService.Broadcast.STATUS);
        // An intent's categories must all appear in a filter for it to match, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : Arrays.asList(AudioCacheService.Broadcast.DOWNLOADED,
                AudioCacheService.Broadcast.ALREADY_IN_CACHE, AudioCacheService.Broadcast.DELETED,
                AudioCacheService.Broadcast.LOADED, AudioCacheService.Broadcast.SAVED)) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Started after the receiver is registered, so broadcasts sent while the service is
        // created are caught too.
        cache = startCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
        if (downloader != null) downloader.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The registry is static, and lasts from test to test.
        AudioCacheService.registerCacheMap(A, null);
        AudioCacheService.registerCacheMap(B, null);
        // Lets a /slow.mp3 handler still waiting send the rest at once instead of blocking for up
        // to 10 s, before the server stops with no delay.
        release.countDown();
        server.stop(0);
    }

    // Sends the first part of TRACK at once, the rest once released.
    private void serve(HttpExchange exchange, String type, int first) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length is the full 20000 bytes even while only the first part has been
        // written.
        exchange.sendResponseHeaders(200, TRACK.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(TRACK, 0, first);
            out.flush();
            // For /track.mp3, first equals the track length, so nothing waits; for /slow.mp3 the
            // other 19000 bytes are written only if the latch is released within 10 s.
            if (first < TRACK.length && release.await(10, TimeUnit.SECONDS)) {
                out.write(TRACK, first, TRACK.length - first);
            }
        } catch (InterruptedException e) {
            // Wrapped because the handler may throw only IOException.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    // Creates and binds the service as a caller does.
    private AudioCacheApi startCacheService() {
        // create() runs only onCreate; Robolectric binds nothing itself, so onBind is called
        // directly below.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        service = controller.get();
        // The binder from onBind is a ServiceBinder whose getService gives the object the tests
        // use as AudioCacheApi.
        return (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private void send(String action, String fromUri) {
        // Delivered straight to the newest service's onStartCommand, with start id 1 each time.
        service.onStartCommand(new Intent(action).putExtra(AudioCacheService.Extra.FROM_URI, fromUri), 0, 1);
    }

    // Does the system's part: delivers the local broadcasts and runs the services the app started.
    private void runStarted() {
        // Idles first so broadcasts posted by worker threads arrive before the queue of starts is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each getNextStartedService call removes one start, so the loop ends once the queue is
        // empty, including starts queued by services run inside it.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            // Keeps the name after the last dot, e.g. "com.fenmevel.latihanyasin.FileDownloader"
            // gives "FileDownloader".
            started.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.equals(FileDownloader.class.getName())) {
                // One downloader instance gets every command, as on a device.
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                // The start id is the running count of starts, so each command gets a larger id.
                downloader.get().onStartCommand(intent, 0, started.size());
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // IntentServices get a new instance per intent, and onHandleIntent runs on the
                // test thread before the loop goes on.
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else {
                // Any class that is neither downloader, loader nor saver is run as
                // AudioCacheUpdater.
                Class<? extends AudioCacheSaver> type = name.equals(AudioCacheSaver.class.getName())
                        ? AudioCacheSaver.class : AudioCacheUpdater.class;
                Robolectric.buildIntentService(type, intent).create().get().onHandleIntent(intent);
            }
            // Idles after each service so its broadcasts arrive before the next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Waits for the worker threads, within a bound.
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Runs started work before each check, since downloads finish on other threads and report
        // through the looper; after 10 s the assertion fails the test, with 10 ms pauses between
        // rounds.
        for (runStarted(); !done.getAsBoolean(); runStarted()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private Intent last(String action) {
        // Scans from the end, so the newest broadcast with the action wins; null means none has
        // arrived yet, which the tests wait on.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    private List<String> statuses(String key) {
        // Status extras for one key in arrival order, e.g. QUEUED, DOWNLOADING, DOWNLOADED for a
        // single download.
        List<String> result = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioCacheService.Broadcast.STATUS.equals(intent.getAction())
                    && key.equals(intent.getStringExtra(AudioCacheService.Extra.FILE))) {
                result.add(intent.getStringExtra(AudioCacheService.Extra.STATUS));
            }
        }
        return result;
    }

    private String download(String path) throws InterruptedException {
        String url = url(path);
        // A is made current first so the download is tracked in A's map.
        cache.setCurrentFile(A);
        send(AudioCacheService.Action.DOWNLOAD, url);
        await(() -> cache.isCached(url));
        return url;
    }

    @Test
    public void downloadPutsTrackInCacheOnce() throws Exception {
        String url = download("/track.mp3");
        String path = cache.getItemPath(url);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        // The downloaded file sits directly inside the cache directory.
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last(AudioCacheService.Broadcast.DOWNLOADED).getStringExtra(AudioCacheService.Extra.TO_PATH));

        // A second DOWNLOAD of a cached URL is answered with ALREADY_IN_CACHE, and the check below
        // shows FileDownloader was started only once.
        send(AudioCacheService.Action.DOWNLOAD, url);
        await(() -> last(AudioCacheService.Broadcast.ALREADY_IN_CACHE) != null);
        assertEquals(1, started.stream().filter("FileDownloader"::equals).count());
    }

    @Test
    public void savedCacheLoadsInNewService() throws Exception {
        String url = download("/track.mp3");
        String path = cache.getItemPath(url);
        // An explicit SAVE_CACHE writes the current map to file A.
        service.onStartCommand(new Intent(AudioCacheService.Action.SAVE_CACHE), 0, 2);
        await(() -> last(AudioCacheService.Broadcast.SAVED) != null);

        // As after a restart of the app: a new service and no map in memory.
        services.get(0).destroy();
        // Clears the registry so the new service cannot reuse the map in memory and must read file
        // A through AudioCacheLoader.
        AudioCacheService.registerCacheMap(A, null);
        cache = startCacheService();
        cache.setCurrentFile(A);
        await(() -> cache.isCached(url));
        assertEquals(path, cache.getItemPath(url));
        assertEquals(A, last(AudioCacheService.Broadcast.LOADED).getStringExtra(AudioCacheService.Extra.FILENAME));
    }

    @Test
    public void downloadForOtherCacheFileIsWrittenToThatFile() throws Exception {
        String url = url("/slow.mp3");
        cache.setCurrentFile(A);
        // Starts the download through the bound API rather than a command.
        cache.downloadItem(url);
        String path = cache.getItemPath(url);
        // Waits until the first 1000 bytes reach the file, so the download is still running when B
        // becomes current.
        await(() -> new File(path).length() > 0);
        cache.setCurrentFile(B);
        release.countDown();
        await(() -> last(AudioCacheService.Broadcast.DOWNLOADED) != null);

        // Finishing the download runs AudioCacheUpdater, which records it in file A while B's map
        // does not track the URL; A is then read from disk into a fresh map to check.
        assertTrue(started.contains("AudioCacheUpdater"));
        assertFalse(cache.isTracked(url));
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.read(app.getFileStreamPath(A));
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertEquals(path, saved.getPath(url));
    }

    @Test
    public void mergeAndDeleteTakesOtherCacheFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        // File B holds one cached URL, and A's map holds its own queued entry.
        other.setCached("http://b/b.mp3", true);
        other.write(app.getFileStreamPath(B));
        cache.setCurrentFile(A);
        cache.setItemStatus("http://a/a.mp3", CacheItem.Status.QUEUED);
        cache.mergeAndDelete(B);
        // The merge ends by deleting file B, which the wait watches for.
        await(() -> !app.getFileStreamPath(B).exists());
        assertTrue(cache.isCached("http://b/b.mp3"));
        // A's own entry survives the merge.
        assertTrue(cache.isTracked("http://a/a.mp3"));
        assertEquals(B, last(AudioCacheService.Broadcast.LOADED).getStringExtra(AudioCacheService.Extra.FILENAME));

        // With B already gone, merging it again starts no service.
        int count = started.size();
        cache.mergeAndDelete(B);
        runStarted();
        assertEquals(count, started.size());
    }

    @Test
    public void evictionPastCapacityDeletesFile() throws Exception {
        String url = download("/track.mp3");
        String path = cache.getItemPath(url);
        // Adds defaultCacheSize() new entries, which with the download puts the map one past its
        // size, and the download is the entry expected to go, taking its file with it.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) cache.setItemIndex("http://x/" + i, i);
        // Delivers the DELETED broadcast that eviction sends.
        runStarted();
        assertFalse(cache.isTracked(url));
        assertFalse(new File(path).exists());
        assertEquals(path, last(AudioCacheService.Broadcast.DELETED).getStringExtra(AudioCacheService.Extra.TO_PATH));
    }

    @Test
    public void saveCacheOnlyIfChangedWaitsForChange() {
        cache.setCurrentFile(A);
        // Lets whatever setCurrentFile started finish before the save is tried.
        runStarted();
        Intent save = new Intent(AudioCacheService.Action.SAVE_CACHE).putExtra(AudioCacheService.Extra.ONLY_IF_CHANGED, true);
        // With nothing changed, an ONLY_IF_CHANGED save starts no AudioCacheSaver.
        service.onStartCommand(save, 0, 1);
        runStarted();
        assertFalse(started.contains("AudioCacheSaver"));

        // A status change is what lets the same save command start the saver.
        cache.setItemStatus("http://a/a.mp3", CacheItem.Status.QUEUED);
        service.onStartCommand(save, 0, 2);
        runStarted();
        assertTrue(started.contains("AudioCacheSaver"));
        assertEquals(A, last(AudioCacheService.Broadcast.SAVED).getStringExtra(AudioCacheService.Extra.FILENAME));
    }

    @Test
    public void mergeLetsOtherWin() {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus("k2", CacheItem.Status.ERROR);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("k2", CacheItem.Status.DOWNLOADED);
        other.setStatus("k3", CacheItem.Status.QUEUED);

        // For k2, held in both maps, the other map's DOWNLOADED replaces ERROR; k3, held only in
        // the other map, is added.
        map.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("k2"));
        assertEquals(CacheItem.Status.QUEUED, map.getStatus("k3"));
    }
}
