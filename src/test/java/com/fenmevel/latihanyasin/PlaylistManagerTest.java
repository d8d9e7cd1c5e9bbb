/*
 * Runs the playlist managers' IntentService work one intent at a time under Robolectric, checking
 * the broadcasts sent, the playlist each holds as current and the files it writes. run clears the
 * collected broadcasts, handles one intent on the test thread, idles the main looper so
 * LocalBroadcastManager delivers, and turns each broadcast into its action name after the prefix,
 * plus "/status" when a status extra is present. Expansion tests first have AudioService play a
 * one-track template, then check that playback goes on to the expanded playlist's second file when
 * the first ends. MANAGERS pairs PlaylistManager and six other manager classes with their own
 * action prefixes and accessors, so the last two tests run the same checks through each of them.
 */
package com.fenmevel.latihanyasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the string-array resources, such as SCREEN + "_files" and SCREEN + "_titles", that
     * describe PlaylistManager's screen.
     */
    private static final String SCREEN = "audioplayer_1594568903_05479dd79f";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The support library's singleton outlives Robolectric's reset, with earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Catches the manager's broadcasts under the given action prefix. */
    private void listen(String prefix) {
        // Actions are the prefix, "broadcast." and a name, e.g. prefix "p." gives
        // "p.broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter();
        // A broadcast's categories must all be in the filter, so the default category is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // Each call adds a receiver that stays registered for the rest of the test; the singleton
        // reset in setUp drops it before the next test.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs one intent as the system runs an IntentService's work, then delivers the broadcasts. */
    private List<String> run(Class<? extends IntentService> manager, Intent intent, String prefix) {
        // Cleared first, so the result holds only what this one intent sent.
        broadcasts.clear();
        // handleIntent runs onHandleIntent at once on the test thread, with no worker thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(PlaylistManager.EXTRA_STATUS);
            // Assumes each caught action starts with this prefix, e.g. prefix +
            // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND gives
            // "PLAYLIST_NOT_LOADED/NOT_FOUND".
            got.add(b.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status == null ? "" : "/" + status));
        }
        return got;
    }

    private Intent expandIntent(Class<?> manager, String prefix, String screen, String filename) {
        // An explicit component, with the action built from the manager's own prefix.
        Intent intent = new Intent(prefix + "action.EXPAND", null, app, manager);
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, res("array", screen + "_files"));
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, res("array", screen + "_titles"));
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, res("array", screen + "_descriptions"));
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, res("array", screen + "_track_types"));
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // Asking for a save after expanding is why expand runs expect PLAYLIST_SAVED right after
        // PLAYLIST_EXPANDED.
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private int res(String type, String name) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            urls.add(item.url);
        }
        return urls;
    }

    /** AudioService plays the template's one track, the first of the files, 5 s long. */
    private AudioService playFirst(Playlist template, String[] files) {
        // ShadowMediaPlayer needs info for each source; the first file lasts 5000 ms with no
        // preparation delay, the second 60000 ms, so it is still playing when checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[0]), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The template holds only the first file, so the second can come only from the expanded
        // playlist.
        template.items.add(new AudioItem(files[0], "first", "", "file"));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.play(template, 0);
        return audio;
    }

    /** At the end of the first track the expanded playlist's second track plays. */
    private static void assertPlaysOn(AudioService audio, String[] files) {
        // Six seconds passes the end of the 5 s first track, so completion fires and the next
        // track is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(DataSource.toDataSource(files[1]), shadowOf(audio.player).getDataSource());
    }

    @Test
    public void expandSavesAndALaterLoadGivesTheSameTracks() {
        String prefix = PlaylistManager.getActionPrefix();
        listen(prefix);
        Playlist template = new Playlist("yasin", "Yasin");
        // Set so the test can check that the category survives expansion, save and load.
        template.category = "recitation";
        String[] files = app.getResources().getStringArray(res("array", SCREEN + "_files"));
        AudioService audio = playFirst(template, files);
        // Expansion works on the current playlist, so the template is made current first.
        PlaylistManager.setCurrentPlaylist(template);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                run(PlaylistManager.class, expandIntent(PlaylistManager.class, prefix, SCREEN, "a.playlist"), prefix));
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(files), urls(expanded));
        assertPlaysOn(audio, files);
        assertEquals(app.getResources().getStringArray(res("array", SCREEN + "_titles"))[1],
                expanded.items.get(1).title);
        assertEquals("recitation", expanded.category);
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.getStatus(app));

        // Cleared so the current playlist after loading can only have come from the file.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "a.playlist"), prefix));
        // A freshly loaded playlist reports FRESH, where expanding and saving gave SAVED.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(files), urls(loaded));
        assertEquals("yasin", loaded.id);
        assertEquals("recitation", loaded.category);
        assertEquals(expanded.items.get(1).trackType, loaded.items.get(1).trackType);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        String prefix = PlaylistManager.getActionPrefix();
        listen(prefix);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND"),
                run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, "missing.playlist"), prefix));
        assertEquals(Arrays.asList("ERROR/ERROR_LOADING"),
                run(PlaylistManager.class, PlaylistManager.createLoadIntent(app, ""), prefix));

        PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        // Saves the current playlist to old.playlist so a real file exists to be judged stale.
        run(PlaylistManager.class, new Intent(PlaylistManager.ACTION_SAVE, null, app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old.playlist"), prefix);
        // The 20 ms pause makes the file older than the 10 ms maximum age given below.
        Thread.sleep(20);
        Intent load = PlaylistManager.createLoadIntent(app, "old.playlist")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE"), run(PlaylistManager.class, load, prefix));
        // Without the max-age extra a day is allowed.
        load.removeExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(PlaylistManager.class, load, prefix));
    }

    @Test
    public void expandWithoutPlaylistAndCancelledWorkAreErrors() {
        String prefix = PlaylistManager.getActionPrefix();
        listen(prefix);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Arrays.asList("ERROR/ERROR_EXPANDING"),
                run(PlaylistManager.class, expandIntent(PlaylistManager.class, prefix, SCREEN, "b.playlist"), prefix));

        // CANCEL reaches the service in onStartCommand, ahead of the queued work.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // Only onStartCommand is called, so the cancel takes effect before any work is handled.
        manager.onStartCommand(new Intent(PlaylistManager.ACTION_CANCEL, null, app, PlaylistManager.class), 0, 1);
        broadcasts.clear();
        // The load is handled directly after the cancel and sends exactly one broadcast,
        // CANCELLED_LOADING.
        manager.onHandleIntent(PlaylistManager.createLoadIntent(app, "b.playlist"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
    }

    /**
     * Bundles one manager class with its action prefix and the static setter and getter of its
     * current playlist, since the classes expose these under differing method names.
     */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<? extends IntentService> type, String prefix, Consumer<Playlist> setCurrent,
                Supplier<Playlist> current) {
            this.type = type;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    /**
     * PlaylistManager comes first, and the expand-and-load loop skips it by starting from index 1.
     */
    private static final Manager[] MANAGERS = {
            new Manager(PlaylistManager.class, PlaylistManager.getActionPrefix(),
                    PlaylistManager::setCurrentPlaylist, PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1594544505_e143336260_PlaylistManager.class,
                    Audioplayer_1594544505_e143336260_PlaylistManager.getPrefix(),
                    Audioplayer_1594544505_e143336260_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594544505_e143336260_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.class,
                    Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.getPrefix(),
                    Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1594545007_862e87f622_PlaylistManager.class,
                    Audioplayer_1594545007_862e87f622_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594545007_862e87f622_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594545007_862e87f622_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1594569136_980e6b854f_PlaylistManager.class,
                    Audioplayer_1594569136_980e6b854f_PlaylistManager.getPrefix(),
                    Audioplayer_1594569136_980e6b854f_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594569136_980e6b854f_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1594569352_8e7afa730a_PlaylistManager.class,
                    Audioplayer_1594569352_8e7afa730a_PlaylistManager.getPackagePrefix(),
                    Audioplayer_1594569352_8e7afa730a_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1594569352_8e7afa730a_PlaylistManager::getCurrentPlaylist),
            new Manager(Audioplayer_1594569545_460e068373_PlaylistManager.class,
                    Audioplayer_1594569545_460e068373_PlaylistManager.getActionPrefix(),
                    Audioplayer_1594569545_460e068373_PlaylistManager::setLoadedPlaylist,
                    Audioplayer_1594569545_460e068373_PlaylistManager::getLoadedPlaylist),
    };

    private static String screen(Manager m) {
        // For the other classes, "Audioplayer_" and "_PlaylistManager" are cut from the simple
        // name and "audioplayer_" is put back in front, e.g. Audioplayer_X_PlaylistManager gives
        // "audioplayer_X".
        return m.type == PlaylistManager.class ? SCREEN : "audioplayer_"
                + m.type.getSimpleName().replace("Audioplayer_", "").replace("_PlaylistManager", "");
    }

    private static Intent loadIntent(Manager m, String filename) throws Exception {
        // createLoadIntent is static on each class with no shared type, so it is found by
        // reflection and invoked with a null receiver; a class without it fails the test with
        // NoSuchMethodException.
        return (Intent) m.type.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, RuntimeEnvironment.getApplication(), filename);
    }

    @Test
    public void eachScreensManagerExpandsAndLoadsThroughItsOwnActions() throws Exception {
        // PlaylistManager, the first, has a test of its own above.
        for (Manager m : Arrays.copyOfRange(MANAGERS, 1, MANAGERS.length)) {
            String screen = screen(m);
            listen(m.prefix);
            // The template's id is the screen's resource prefix.
            Playlist template = new Playlist(screen, "template");
            String[] files = app.getResources().getStringArray(res("array", screen + "_files"));
            AudioService audio = playFirst(template, files);
            m.setCurrent.accept(template);
            // The prefix is the assertion message, so a failure names the manager.
            assertEquals(m.prefix, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    run(m.type, expandIntent(m.type, m.prefix, screen, screen + ".playlist"), m.prefix));
            assertEquals(Arrays.asList(files), urls(m.current.get()));
            assertPlaysOn(audio, files);

            // Cleared so the load must set the current playlist from the saved file.
            m.setCurrent.accept(null);
            assertEquals(m.prefix, Arrays.asList("PLAYLIST_LOADED"), run(m.type, loadIntent(m, screen + ".playlist"), m.prefix));
            assertNotNull(m.current.get());
            assertEquals(Arrays.asList(files), urls(m.current.get()));
        }
    }

    @Test
    public void eachManagerReportsAnUnreadableFileAndACancelledExpandOnce() throws Exception {
        for (Manager m : MANAGERS) {
            listen(m.prefix);
            // A file that holds no playlist: not loaded, for a read error, so the screen expands anew.
            try (FileOutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
                // Rewritten for every manager, so each one reads the same unreadable content.
                out.write("not a playlist".getBytes("UTF-8"));
            }
            assertEquals(m.prefix, Arrays.asList("PLAYLIST_NOT_LOADED/ERROR_LOADING"),
                    run(m.type, loadIntent(m, "bad.playlist"), m.prefix));

            // CANCEL reaches the service in onStartCommand, ahead of the queued expansion.
            m.setCurrent.accept(new Playlist(screen(m), "template"));
            // Built with the expand intent, which is not handled until handleIntent below.
            IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(m.type,
                    expandIntent(m.type, m.prefix, screen(m), "c.playlist")).create();
            manager.get().onStartCommand(new Intent(m.prefix + "action.CANCEL", null, app, m.type), 0, 1);
            broadcasts.clear();
            manager.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // Every manager's status is read with PlaylistManager's extra key, and exactly one
            // broadcast, CANCELLED_EXPANDING, is expected.
            assertEquals(m.prefix, 1, broadcasts.size());
            assertEquals(m.prefix, "CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_STATUS));
        }
    }
}
