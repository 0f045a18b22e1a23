/*
 * Drives the playlist manager services through intents started on the test application, then
 * checks what they broadcast, what status they store and what the current playlist becomes. Each
 * test calls record to register for five broadcasts under a manager's prefix. It then starts
 * intents with run, which waits until the recorded list reaches a running total, so counts add up
 * across several runs in one test. As the assertions show, each recorded entry is the broadcast's
 * last part, optionally followed by a status word such as STALE. expandsAndLoadsBack repeats one
 * expand, save and load cycle for the other manager classes.
 */
package com.bririvia.djtemolla;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers, driven as the screens drive them: intents to the service, its local
 * broadcasts, its stored status. 9e1df9a6a5 gets the whole set; the others, whose code differs,
 * one expand-and-load each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * The manager tested in full; most of its intents are built here by intent and expand rather
     * than through its own factory methods.
     */
    private static final Class<Audioplayer_1582893905_9e1df9a6a5_PlaylistManager> MANAGER =
            Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.class;
    /**
     * Actions are formed as PREFIX plus "action." and broadcasts as PREFIX plus "broadcast.", so
     * this prefix must be the one the manager both reads and sends under.
     */
    private static final String PREFIX = Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getActionPrefix();
    /**
     * Extra keys are this base plus a suffix such as FILENAME; the ca4116f693 test passes a
     * different base.
     */
    private static final String EXTRA = "com.bririvia.djtemolla.PlaylistManager.extra.";

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    private static Playlist sample() {
        Playlist playlist = new Playlist("p1", "Mix");
        playlist.title = "Summer";
        playlist.description = "Songs for the beach";
        playlist.author = "DJ";
        playlist.artwork = "sun.png";
        playlist.items.add(new AudioItem("http://127.0.0.1/a.mp3", "A", "first", "file"));
        playlist.items.add(new AudioItem("http://127.0.0.1/b", "B", "second", "stream"));
        return playlist;
    }

    /**
     * The returned list grows as the manager's broadcasts arrive, and it is the list that run
     * waits on.
     */
    private List<String> record(String prefix) {
        return host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /**
     * broadcasts is a running total for the whole test, not the count for this intent alone, so a
     * second run in the same test passes 2, a third 3.
     */
    private void run(Intent intent, List<String> heard, int broadcasts) throws Exception {
        host.app.startService(intent);
        host.runUntil(() -> heard.size() >= broadcasts);
    }

    /**
     * The action is prefix + "action." + action; the filename goes in unchanged, so an empty name
     * reaches the manager as empty.
     */
    private Intent intent(Class<? extends Service> manager, String prefix, String extra, String action, String filename) {
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(extra + "FILENAME", filename);
    }

    /**
     * SAVE_AFTER_EXPANDING set to true is why an expand is expected to give two broadcasts,
     * PLAYLIST_EXPANDED then PLAYLIST_SAVED, and to write filename.
     */
    private Intent expand(Class<? extends Service> manager, String prefix, String extra, String filename) {
        return intent(manager, prefix, extra, "EXPAND", filename)
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadReplacesTheCurrentPlaylist() throws Exception {
        List<String> heard = record(PREFIX);
        // An old playlist is made current first, so the test shows that the load replaces it.
        Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        new Playlist.PlaylistLoader(sample()).save(host.app, "mix.json");

        // Goes through createLoadIntent rather than the intent helper.
        run(Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.createLoadIntent(host.app, "mix.json"), heard, 1);

        assertEquals(asList("PLAYLIST_LOADED"), heard);
        Playlist loaded = Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getCurrentPlaylist();
        assertEquals("p1", loaded.id);
        assertEquals("Mix", loaded.name);
        assertEquals("B", loaded.items.get(1).title);
        assertEquals("stream", loaded.items.get(1).type);
        // After a plain load the stored status is FRESH; after an expand and save it is SAVED
        // instead.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadFailuresAreToldWithTheirStatus() throws Exception {
        List<String> heard = record(PREFIX);
        // Four failing loads follow in turn, with the expected total rising from 1 to 4 because
        // heard is shared.
        run(intent(MANAGER, PREFIX, EXTRA, "LOAD", "missing.json"), heard, 1);

        new Playlist.PlaylistLoader(sample()).save(host.app, "old.json");
        // Backdates the file by two days, 172800000 ms, which exceeds the 86400000 ms
        // MAX_AGE_MILLISECS given below, so the load is expected to report STALE.
        host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent(MANAGER, PREFIX, EXTRA, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L), heard, 2);

        try (FileOutputStream out = host.app.openFileOutput("broken.json", 0)) {
            // Truncated JSON: the file exists but cannot be parsed, and it is expected to give
            // ERROR_LOADING through PLAYLIST_NOT_LOADED.
            out.write("{\"id\": \"p1\", \"items\": [".getBytes("UTF-8"));
        }
        run(intent(MANAGER, PREFIX, EXTRA, "LOAD", "broken.json"), heard, 3);
        // An empty filename is expected to fail through an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, with the same ERROR_LOADING status.
        run(intent(MANAGER, PREFIX, EXTRA, "LOAD", ""), heard, 4);

        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_NOT_LOADED STALE",
                "PLAYLIST_NOT_LOADED ERROR_LOADING", "ERROR ERROR_LOADING"), heard);
        // After all four failures, no current playlist is expected.
        assertNull(Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheTracksFromResourceArraysAndSavesThem() throws Exception {
        List<String> heard = record(PREFIX);
        Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.setCurrentPlaylist(sample());

        run(expand(MANAGER, PREFIX, EXTRA, "mix.json"), heard, 2);

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        // The same object, not an equal one, is expected to be handed to AudioService for
        // playback.
        assertSame(Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getStatus(host.app));
        // Once SAVED is stored, the manager must no longer report that it is busy.
        assertFalse(Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.isSavingOrExpanding(host.app));
        // A new loader reads the file back, so what is checked is what was written rather than
        // what is in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "mix.json");
        Playlist saved = loader.getPlaylist(host.app);
        assertEquals("Summer", saved.title);
        // Four items: the resource arrays replace the sample's two tracks, and index 3 is the last
        // array entry, a stream.
        assertEquals(4, saved.items.size());
        assertEquals("https://example.org/audio/radio", saved.items.get(3).url);
        assertEquals("A live stream", saved.items.get(3).description);
        assertEquals("stream", saved.items.get(3).type);
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithoutANameFail() throws Exception {
        List<String> heard = record(PREFIX);
        // No playlist was made current before this expand, and it is expected to fail with
        // ERROR_EXPANDING.
        run(expand(MANAGER, PREFIX, EXTRA, "mix.json"), heard, 1);
        Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.setCurrentPlaylist(sample());
        // A SAVE intent with no FILENAME extra, expected to fail with ERROR_SAVING.
        run(new Intent(PREFIX + "action.SAVE", null, host.app, MANAGER), heard, 2);

        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), heard);
        // Neither the failed expand nor the save without a name may create mix.json.
        assertFalse(host.app.getFileStreamPath("mix.json").exists());
    }

    @Test
    public void aCancelBeforeALoadCancelsIt() throws Exception {
        List<String> heard = record(PREFIX);
        new Playlist.PlaylistLoader(sample()).save(host.app, "mix.json");
        // Started without run, since only the load that follows is expected to broadcast, and it
        // is expected to report CANCELLED_LOADING.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, MANAGER));

        run(intent(MANAGER, PREFIX, EXTRA, "LOAD", "mix.json"), heard, 1);

        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
        assertNull(Audioplayer_1582893905_9e1df9a6a5_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aCancelStopsLoadingAndExpandingBetweenTracks() throws Exception {
        new Playlist.PlaylistLoader(sample()).save(host.app, "mix.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "mix.json");
        // The state is set directly after a successful load, which shows that getPlaylist checks
        // it and returns null when cancelled.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        assertNull(loader.getPlaylist(host.app));

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Mix");
        // A cancel before expand leaves the result's playlist null even though the arrays hold a
        // track.
        expander.cancel();
        // The same one-element array serves as all four arguments.
        String[] one = {"x"};
        assertNull(expander.expand(one, one, one, one).getPlaylist());
    }

    /**
     * Expands the sample with the resource tracks and saves it, then loads it back: the tracks
     * are the new ones and the metadata the old. Playback is handed the expanded playlist.
     */
    private void expandsAndLoadsBack(Class<? extends Service> manager, String prefix, String extra,
                                     Consumer<Playlist> setCurrent, Supplier<Playlist> current) throws Exception {
        // setCurrent and current are the manager's static accessors, passed as method references
        // so that one body serves every manager class.
        List<String> heard = record(prefix);
        setCurrent.accept(sample());
        run(expand(manager, prefix, extra, "mix.json"), heard, 2);
        assertSame(current.get(), AudioService.playlist);
        // Clearing the current playlist means the checks after the load see only what was read
        // from mix.json.
        setCurrent.accept(null);
        // Expects a total of 3: the expand's two broadcasts plus this load.
        run(intent(manager, prefix, extra, "LOAD", "mix.json"), heard, 3);

        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), heard);
        Playlist loaded = current.get();
        assertEquals(asList("p1", "Mix", "Summer", "Songs for the beach", "DJ", "sun.png"),
                asList(loaded.id, loaded.name, loaded.title, loaded.description, loaded.author, loaded.artwork));
        assertEquals(4, loaded.items.size());
        // Track 1 is the first resource title, which shows the items came from the arrays and not
        // from the sample's A and B.
        assertEquals("Track 1", loaded.items.get(0).title);
    }

    @Test
    public void managerCa4116f693ExpandsAndLoads() throws Exception {
        // This manager takes its package prefix and its own extra base; the other three share
        // EXTRA.
        expandsAndLoadsBack(Audioplayer_1582893955_ca4116f693_PlaylistManager.class,
                Audioplayer_1582893955_ca4116f693_PlaylistManager.getPackagePrefix(),
                "com.example.playerapp.PlaylistManager.extra.",
                Audioplayer_1582893955_ca4116f693_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582893955_ca4116f693_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager22037c0460ExpandsAndLoads() throws Exception {
        expandsAndLoadsBack(Audioplayer_1582894000_22037c0460_PlaylistManager.class,
                Audioplayer_1582894000_22037c0460_PlaylistManager.getActionPrefix(), EXTRA,
                Audioplayer_1582894000_22037c0460_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582894000_22037c0460_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager9e04dc5bebExpandsAndLoads() throws Exception {
        expandsAndLoadsBack(Audioplayer_1582894048_9e04dc5beb_PlaylistManager.class,
                Audioplayer_1582894048_9e04dc5beb_PlaylistManager.getActionPrefix(), EXTRA,
                Audioplayer_1582894048_9e04dc5beb_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582894048_9e04dc5beb_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void managerE4cec4755dExpandsAndLoads() throws Exception {
        expandsAndLoadsBack(Audioplayer_1582894085_e4cec4755d_PlaylistManager.class,
                Audioplayer_1582894085_e4cec4755d_PlaylistManager.getPrefix(), EXTRA,
                Audioplayer_1582894085_e4cec4755d_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1582894085_e4cec4755d_PlaylistManager::getCurrentPlaylist);
    }
}
