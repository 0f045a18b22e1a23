/*
 * Launches the player activities against a local HTTP server and checks the rows they list, the
 * dialog or toast that a tapped row leads to, and the column count chosen by
 * ColumnGridLayoutManager. setUp starts the server on a free port before each test and tearDown
 * stops it. savePlaylist writes a three-track playlist that points at this server, filed under the
 * screen's simple name. tap clicks a row, attaches decoder tags to the path named by the started
 * download service, and then waits for the track info, so the tags are in place before the screen
 * reads them.
 */
package com.bririvia.djtemolla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

/**
 * The player screens as the app runs them, their downloads served from 127.0.0.1 and the tags
 * of a downloaded file set through Robolectric's stand-in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Host host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system choose a free port, which is read back into base; a backlog of 0
        // takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /song.mp3 answers 200; every other path, such as /gone.mp3 or /live, gets 404
            // with the same 100-byte body.
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length of 100 matches the 100 zero bytes written below.
            exchange.sendResponseHeaders(found ? 200 : 404, 100);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Saves the screen's playlist: a file track served here, one that is not, and a stream.
     */
    private void savePlaylist(Class<? extends Activity> screen) throws Exception {
        Playlist playlist = new Playlist("p1", "Mix");
        playlist.items.add(new AudioItem(base + "/song.mp3", "Song", "A song", "file"));
        playlist.items.add(new AudioItem(base + "/gone.mp3", "Gone", "Not there", "file"));
        playlist.items.add(new AudioItem(base + "/live", "Live", "On air", "stream"));
        // The file name is the screen's simple name plus ".playlist", so each screen tested in a
        // loop gets its own file.
        new Playlist.PlaylistLoader(playlist).save(host.app, screen.getSimpleName() + ".playlist");
    }

    /**
     * Taps a row; the tags are set for the path that the cache downloads the track to.
     */
    private void tap(Activity screen, int row) throws Exception {
        Host.rows(screen);
        ((RecyclerView) screen.findViewById(R.id.track_list)).getChildAt(row).performClick();
        // When the click started no service, as expected for the stream row, no tags are set and
        // the dialog is expected to show only the title and description.
        if (shadowOf(host.app).peekNextStartedService() != null) {
            // TO_PATH is the file the download is written to, and the shadow retriever matches
            // tags by that exact path.
            String path = shadowOf(host.app).peekNextStartedService().getStringExtra("com.bririvia.djtemolla.extra.TO_PATH");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
        }
        host.awaitTrackInfo();
    }

    private static String dialogText() {
        // Takes the message view of the latest dialog, where the screens' tag lines are shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aScreenListsItsExpandedPlaylistThenTheSavedOne() throws Exception {
        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        // Waits for the manager to store SAVED before the rows are read.
        host.runUntil(() -> Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertEquals(Arrays.asList("Track 1 | The first track", "Track 2 | The second track",
                "Track 3 | The third track", "Radio | A live stream"), Host.rows(first.get()));
        first.destroy();

        // With the current playlist cleared, the second screen has to load the file the first one
        // saved, so its status is FRESH.
        Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.setCurrentPlaylist(null);
        Activity second = host.launch(AudioplayerActivity.class);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getStatus(host.app));
        assertEquals(Host.rows(first.get()), Host.rows(second));
    }

    @Test
    public void tappingATrackShowsItsTagsOrWhyNot() throws Exception {
        savePlaylist(AudioplayerActivity.class);
        AudioplayerActivity screen = host.launch(AudioplayerActivity.class);

        tap(screen, 0);
        assertEquals("Song\nArtist\nAlbum\nGenre\nA song", dialogText());

        tap(screen, 2);
        assertEquals("Live\nOn air", dialogText());

        // Makes the decoder throw for the cached copy of song.mp3, so tapping row 0 again is
        // expected to raise a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.cache.getCachePath(base + "/song.mp3")),
                new IllegalArgumentException("not audio"));
        tap(screen, 0);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast so that the next assertion sees the one from the tap on
        // gone.mp3, which is served with a 404.
        ShadowToast.reset();
        tap(screen, 1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherScreensShowTheTagsThroughTheirOwnCallbacks() throws Exception {
        String song = base + "/song.mp3";
        // Each entry pairs a screen class with its expected dialog text; the screens differ in
        // which tags they show and in whether the last line is the URL or the description.
        Object[][] screens = {
                {Audioplayer_1582893955_ca4116f693.class, "Song\nTagged\nArtist\nAlbum\n" + song},
                {Audioplayer_1582894000_22037c0460.class, "Song\nArtist\nAlbum\nGenre\n" + song},
                {Audioplayer_1582894085_e4cec4755d.class, "Song\nArtist\nAlbum\nGenre\nA song"},
        };
        for (Object[] screen : screens) {
            Class<? extends Activity> type = ((Class<?>) screen[0]).asSubclass(Activity.class);
            savePlaylist(type);
            tap(host.launch(type), 0);
            // The class name is the failure message, which shows which screen gave different text.
            assertEquals(type.getSimpleName(), screen[1], dialogText());
        }
    }

    private static int columnsOfAListThreeDisplaysWide() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // The list is three display widths wide, so a manager that sizes columns by width gets
        // more than the 2 it was given.
        activity.setContentView(list, new ViewGroup.LayoutParams(3 * DisplayUtils.getScreenWidth(activity),
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Idles the main looper for 100 ms so that layout runs and the span count is settled
        // before it is read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenSizesTheColumnsToTheDisplay() {
        // With the large qualifier, three display widths give 6 columns.
        assertEquals(6, columnsOfAListThreeDisplaysWide());
    }

    @Test
    public void aNormalScreenKeepsTheDefaultColumns() {
        // On a default-size screen the span stays at the 2 passed to the constructor.
        assertEquals(2, columnsOfAListThreeDisplaysWide());
    }
}
