/*
 * Tests the playlist screens through Phone: the first-start expansion and save of the list, tap
 * playback and moving on to the next track, the track-info dialog and its error toast, and the
 * grid's column count. Shadow registries for ShadowMediaPlayer and ShadowMediaMetadataRetriever
 * are filled before the launch or tap that reads them, since the screen looks them up when it
 * plays or reads tags. askTrackInfo drives the long-press menu and waits for any lookup thread.
 * shownInfo then reads the six text rows of the latest dialog.
 */
package com.fenmevel.latihanyasin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The first screen's tracks are this prefix plus "1.mp3", "2.mp3" and so on, as the
     * data-source assertions below show.
     */
    private static final String URL = "https://audio.example.com/e143336260/track";

    /**
     * JUnit builds a new instance for each test, so each test gets its own Phone.
     */
    private final Phone phone = new Phone();

    private static View row(AudioplayerActivity screen, int index) {
        return ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(index);
    }

    /** Long-presses a row, picks "Track info" and waits for the tags to be read. */
    private static void askTrackInfo(AudioplayerActivity screen, int index) throws InterruptedException {
        row(screen, index).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.track_info, 0);
        // Null when no lookup was started, as for a stream; otherwise join waits for the lookup
        // thread before the main looper is idled to show its dialog or toast.
        if (screen.trackInfoRequest != null) {
            screen.trackInfoRequest.join();
        }
        Phone.idle();
    }

    /** The rows of the dialog that shows last: title, artist, album, year or genre, comment, detail. */
    private static List<String> shownInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was already dismissed.
        assertTrue(dialog.isShowing());
        String[] text = new String[6];
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_tag,
                R.id.info_comment, R.id.info_detail};
        for (int i = 0; i < ids.length; i++) {
            text[i] = ((TextView) dialog.findViewById(ids[i])).getText().toString();
        }
        return Arrays.asList(text);
    }

    /**
     * Only artist, album, year and genre are set; the dialog's title comes from the playlist and
     * its comment row stays empty.
     */
    private static void addTags(String url) {
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
    }

    @Test
    public void firstStartExpandsAndSavesTheListLaterStartsLoadIt() {
        List<String> tracks = Arrays.asList("Player 1 track 1", "Player 1 track 2", "Player 1 track 3");
        AudioplayerActivity screen = phone.launch(Audioplayer_1594544505_e143336260.class);
        // The first launch finds no saved file, so it loads and then expands the list; the second
        // launch finds the saved file and only loads it.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), phone.actions);
        assertEquals(tracks, Phone.rows(screen));
        assertTrue(phone.app.getFileStreamPath("Audioplayer_1594544505_e143336260").exists());

        phone.actions.clear();
        screen = phone.launch(Audioplayer_1594544505_e143336260.class);
        assertEquals(Arrays.asList("LOAD"), phone.actions);
        assertEquals(tracks, Phone.rows(screen));
    }

    @Test
    public void tapPlaysPausesResumesAndGoesOnToTheNextTrack() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "1.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "2.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioplayerActivity screen = phone.launch(Audioplayer_1594544505_e143336260.class);
        boolean[] playing = new boolean[3];
        // Three taps on row 0 mean play, pause and resume, so the expected states are true, false,
        // true.
        for (int tap = 0; tap < 3; tap++) {
            row(screen, 0).performClick();
            Phone.idle();
            playing[tap] = phone.audio.player.isPlaying();
        }
        assertTrue(Arrays.equals(new boolean[] {true, false, true}, playing));
        assertEquals(DataSource.toDataSource(URL + "1.mp3"), shadowOf(phone.audio.player).getDataSource());

        // Track 1 lasts 5 s: at its end track 2 plays.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        assertTrue(phone.audio.player.isPlaying());
        assertEquals(DataSource.toDataSource(URL + "2.mp3"), shadowOf(phone.audio.player).getDataSource());
    }

    @Test
    public void trackInfoShowsTheTagsTheErrorToastOrTheStreamsOwnFields() throws InterruptedException {
        addTags(URL + "1.mp3");
        // Row 1's tag read throws; its message must surface in trackInfoErrorMessage beside the
        // toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL + "2.mp3"),
                new IllegalArgumentException("unreadable"));
        AudioplayerActivity screen = phone.launch(Audioplayer_1594544505_e143336260.class);

        askTrackInfo(screen, 0);
        assertEquals(Arrays.asList("Player 1 track 1", "Artist", "Album", "Genre", "", "Track 1 of audio player 1"),
                shownInfo());

        askTrackInfo(screen, 1);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("unreadable", screen.trackInfoErrorMessage);
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen).getDialogById(3));

        // A stream has no tags to read: its own fields show without a lookup.
        askTrackInfo(screen, 2);
        // Year or genre, comment and artist rows are all empty: nothing was registered for this
        // row and no lookup ran.
        assertEquals(Arrays.asList("Player 1 track 3", "", "", "", "", "Track 3 of audio player 1"), shownInfo());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp")
    public void largeScreenGetsTheBestFitColumnCount() {
        AudioplayerActivity screen = phone.launch(Audioplayer_1594544505_e143336260.class);
        RecyclerView list = screen.findViewById(R.id.track_list);
        // 1200 px wide, a 360 px reference column: 3 columns of 400 px fit best.
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detached and attached again, the list keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        // Two detach-and-attach rounds, each idled, check that the span count is not recomputed
        // wrongly on reattachment.
        for (int i = 0; i < 2; i++) {
            parent.removeView(list);
            parent.addView(list);
            Phone.idle();
        }
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void eachOtherScreenListsItsPlaylistAndShowsItsHelpersDialog() throws InterruptedException {
        // Each screen, and what its helpers show in dialog 2 besides title, artist and album.
        Object[][] screens = {
            {Audioplayer_1594544968_8cb1c2a1dc.class, "2020", "url"},
            {Audioplayer_1594545007_862e87f622.class, "2020", "description"},
            {Audioplayer_1594568903_05479dd79f.class, "Genre", "description"},
            {Audioplayer_1594569136_980e6b854f.class, "Genre", "description"},
            {Audioplayer_1594569352_8e7afa730a.class, "Genre", "url"},
            {Audioplayer_1594569545_460e068373.class, "Genre", "url"},
        };
        // Resource arrays are named after the lower-cased class name, so for the second entry the
        // detail row comes from "audioplayer_1594545007_862e87f622_descriptions", while "url"
        // entries use the "_files" array.
        for (Object[] expected : screens) {
            @SuppressWarnings("unchecked")
            Class<? extends AudioplayerActivity> type = (Class<? extends AudioplayerActivity>) expected[0];
            String name = type.getSimpleName().toLowerCase();
            String[] titles = phone.app.getResources().getStringArray(
                    phone.app.getResources().getIdentifier(name + "_titles", "array", phone.app.getPackageName()));
            String[] details = phone.app.getResources().getStringArray(phone.app.getResources().getIdentifier(
                    name + "_" + (expected[2].equals("url") ? "files" : "descriptions"), "array", phone.app.getPackageName()));
            String url = phone.app.getResources().getStringArray(
                    phone.app.getResources().getIdentifier(name + "_files", "array", phone.app.getPackageName()))[0];
            // Tags are registered on the screen's first file before launch so the row-0 lookup
            // finds them.
            addTags(url);
            AudioplayerActivity screen = phone.launch(type);
            // The screen's name is the assertion message, so a failure tells which screen broke.
            assertEquals(name, Arrays.asList(titles), Phone.rows(screen));

            askTrackInfo(screen, 0);
            // expected[1] is the year or genre this screen shows in its tag row; the comment row
            // stays empty because no comment tag is set.
            assertEquals(name, Arrays.asList(titles[0], "Artist", "Album", expected[1], "", details[0]), shownInfo());
        }
    }
}
