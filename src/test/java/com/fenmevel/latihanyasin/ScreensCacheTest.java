/*
 * Tests the offline audio cache end to end against a local HTTP server that answers every path
 * with the same 30000-byte body, typed "audio/mpeg" for paths ending in .mp3 and "text/html"
 * otherwise. setUp saves a three-row playlist pointing at that server under the screen's playlist
 * name, then launches the screen. Each test picks a popup-menu action on a row through choose and
 * polls that row's status text through await. Paths starting with /slow stop after 1000 bytes
 * until the slowRest latch opens, which holds a download in its "Downloading" state. tearDown
 * opens the latch before stopping the server so a blocked handler can finish.
 */
package com.fenmevel.latihanyasin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The offline cache from a screen: the real AudioCacheService bound to it, tracks served by a
 * server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensCacheTest {
    /**
     * Refilled in setUp with byte i = (byte) i, so index 300 holds 44; the repeating pattern lets
     * assertArrayEquals catch shifted or truncated downloads.
     */
    private static final byte[] AUDIO = new byte[30000];

    /**
     * Not final: the first test swaps in a new Phone to start the app anew.
     */
    private Phone phone = new Phone();
    /**
     * One count, so a single countDown releases every waiting /slow handler, and any later await
     * returns at once.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    private HttpServer server;
    private AudioplayerActivity screen;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; the URLs below read it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // The full length is declared even for /slow, so the client expects more while the
            // handler waits.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                // The flush pushes the first 1000 bytes out before the wait, so the download has
                // visibly started when its row shows "Downloading".
                out.flush();
                if (path.startsWith("/slow")) {
                    slowRest.await();
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (InterruptedException e) {
                // On interrupt the rest of the body is not written and the flag is restored.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The screen's saved playlist points at the server.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Saved under the screen's own playlist name before launch, so the screen's rows are these
        // three tracks.
        Playlist playlist = new Playlist("Audioplayer_1594544505_e143336260", "Audio player 1");
        // Row 0 is a normal track, row 1 is served as text/html, row 2 pauses mid-body.
        playlist.items.add(new AudioItem(base + "/track.mp3", "Served track", "audio", "file"));
        playlist.items.add(new AudioItem(base + "/page", "Web page", "not audio", "file"));
        playlist.items.add(new AudioItem(base + "/slow.mp3", "Slow track", "slow audio", "file"));
        new Playlist.PlaylistLoader(playlist).save(phone.app, "Audioplayer_1594544505_e143336260");
        screen = phone.launch(Audioplayer_1594544505_e143336260.class);
    }

    @After
    public void tearDown() {
        slowRest.countDown();
        server.stop(0);
    }

    private String url(int row) {
        return screen.playlist.items.get(row).url;
    }

    /**
     * A long press opens the row's popup menu, the identifier selects its item, and runServices
     * follows so the service work the item starts gets its turn.
     */
    private void choose(int row, int action) {
        ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(row).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(action, 0);
        phone.runServices();
    }

    private String status(int row) {
        return ((TextView) ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(row)
                .findViewById(R.id.track_status)).getText().toString();
    }

    /** Does the system's part until done holds, for ten seconds at most. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each round and the deadline before each runServices,
        // with 10 ms sleeps, so a condition that never holds fails with "timed out" after about
        // 10000 ms.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            phone.runServices();
        }
    }

    @Test
    public void downloadedTrackIsCachedAndPlaysFromItsFile() throws Exception {
        choose(0, R.id.download);
        await(() -> "Downloaded".equals(status(0)));
        // The cached file must sit directly in the cache directory and hold all 30000 bytes.
        File file = new File(screen.cache.getItemPath(url(0)));
        assertEquals(new File(screen.cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        // Download again: the track is already in the cache, and its row still tells so.
        choose(0, R.id.download);
        assertEquals("Downloaded", status(0));

        // The app starts anew: no cache map in memory and new services; the screen reads its cache file.
        phone.shown.pause().stop().destroy();
        phone.runServices();
        // The map is keyed by the playlist file name plus ".cache"; registering null leaves the
        // new screen only its file on disk.
        AudioCacheService.registerCacheMap(screen.getPlaylistFile() + ".cache", null);
        phone = new Phone();
        screen = phone.launch(Audioplayer_1594544505_e143336260.class);
        await(() -> "Downloaded".equals(status(0)));
        // Registered for the cached file's path with a 5000 ms duration; the assertion below then
        // checks that the player's source is the file, not the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(0).performClick();
        Phone.idle();
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(phone.audio.player).getDataSource());
        assertTrue(phone.audio.player.isPlaying());
    }

    @Test
    public void deletedDownloadLeavesNoFileAndNoStatus() throws Exception {
        choose(0, R.id.download);
        await(() -> "Downloaded".equals(status(0)));
        File file = new File(screen.cache.getItemPath(url(0)));
        // Deleting a cached file needs no network.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        choose(0, R.id.delete_download);
        // An empty status means the row no longer claims any download state.
        await(() -> "".equals(status(0)));
        assertFalse(file.exists());
        assertFalse(screen.cache.isCached(url(0)));
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        choose(2, R.id.download);
        // The /slow handler holds at 1000 bytes here until the latch opens.
        await(() -> "Downloading".equals(status(2)));
        choose(2, R.id.cancel_download);
        // Releasing the handler after the cancel lets the response end, so the cancelled download
        // must still leave no file.
        slowRest.countDown();
        await(() -> "Cancelled".equals(status(2)));
        assertFalse(new File(screen.cache.getItemPath(url(2))).exists());
    }

    @Test
    public void aWebPageOrNoNetworkEndsInAMessage() throws Exception {
        choose(1, R.id.download);
        // /page answers with text/html, and the toast names that type.
        await(() -> "Error".equals(status(1)));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("text/html"));

        ConnectivityManager network = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        choose(0, R.id.download);
        // With no active network the refusal is immediate: the toast is checked without await, and
        // the URL is never tracked.
        assertEquals(screen.getString(R.string.unable_to_download), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.cache.isTracked(url(0)));
        // The refused download leaves no "Downloading" notification.
        assertNull(shadowOf(phone.cache).getLastForegroundNotification());
    }
}
