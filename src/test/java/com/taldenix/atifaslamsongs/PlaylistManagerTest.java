/*
 * Runs Audio261819_PlaylistManager through intents whose action and extra names are built from the
 * M and X prefixes. It reads the results from the manager's broadcasts, its static status and its
 * current playlist. expandAndSave builds a playlist from the song arrays and saves it, and later
 * steps load, age-check, copy or cancel against that file. Failure cases cover an empty file name,
 * a missing file, a stale save, a truncated file, and save or expand with no current playlist.
 */
package com.taldenix.atifaslamsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = "com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.";
    private static final String X = "com.taldenix.atifaslamsongs.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The current playlist is static, so it is cleared for each test to begin with none.
        Audio261819_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent request(String action, String fileName) {
        Intent intent = new Intent(host.app, Audio261819_PlaylistManager.class).setAction(M + "action." + action);
        return intent.putExtra(X + "FILENAME", fileName);
    }

    /** Starts the manager with intent and returns the last broadcast of the given kind. */
    private Intent run(Intent intent, String broadcast) throws Exception {
        host.app.startService(intent);
        host.runUntil(() -> true);
        // Returns the newest broadcast of the named kind after Host has run the manager to the
        // end, or null when there is none.
        return host.lastBroadcast(M + "broadcast." + broadcast);
    }

    private void expandAndSave(String fileName) throws Exception {
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder("songs", "Songs");
        base.coverUrl = "cover";
        // The base playlist has no tracks and carries coverUrl "cover"; the later check that
        // loaded tracks carry "cover" depends on this value.
        Audio261819_PlaylistManager.setCurrentPlaylist(base.build());
        // EXPAND fills the playlist from the four parallel string arrays given by resource id, and
        // SAVE_AFTER_EXPANDING makes it write the result to fileName in the same request.
        Intent expand = request("EXPAND", fileName).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        expand.putExtra(X + "FILES_RES_ID", R.array.song_files).putExtra(X + "TITLES_RES_ID", R.array.song_titles);
        expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.song_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.song_track_types);
        assertEquals("songs", run(expand, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(fileName, host.lastBroadcast(M + "broadcast.PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio261819_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        expandAndSave("list.dat");
        Audio261819_PlaylistManager.setCurrentPlaylist(null);

        assertNotNull(run(request("LOAD", "list.dat"), "PLAYLIST_LOADED"));
        assertEquals(PlaylistStatus.FRESH, Audio261819_PlaylistManager.getStatus(host.app));
        // Once LOAD has ended, isLoading reports false.
        assertFalse(Audio261819_PlaylistManager.isLoading(host.app));
        Playlist loaded = Audio261819_PlaylistManager.getCurrentPlaylist();
        assertEquals("Songs", loaded.title);
        String[] files = host.app.getResources().getStringArray(R.array.song_files);
        assertEquals(files.length, loaded.tracks.size());
        // The last track is checked after the write and read round trip: its path, its title and
        // the cover copied from the base.
        AudioItem last = loaded.tracks.get(files.length - 1);
        assertEquals(files[files.length - 1], last.path);
        assertEquals(host.app.getResources().getStringArray(R.array.song_titles)[files.length - 1], last.title);
        assertEquals("cover", last.coverUrl);

        assertEquals("copy.dat", run(request("SAVE", "copy.dat"), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio261819_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadsThatFindNoPlaylistSayWhy() throws Exception {
        // An empty file name ends in an ERROR broadcast with ERROR_LOADING, while a missing file
        // gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertEquals("ERROR_LOADING", run(request("LOAD", ""), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals("NOT_FOUND", run(request("LOAD", "none.dat"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        expandAndSave("old.dat");
        Audio261819_PlaylistManager.setCurrentPlaylist(null);
        Thread.sleep(5);
        // Worked: the save time is written first in the file; after sleeping 5 ms, a 1 ms maximum
        // age makes the saved file too old, so STALE.
        Intent stale = request("LOAD", "old.dat").putExtra(X + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        try (FileOutputStream out = host.app.openFileOutput("cut.dat", 0)) {
            // Worked: three bytes can't hold the 8-byte save time, so readLong fails, the loader
            // goes FAILED, and the manager reports ERROR_LOADING and sets no playlist.
            out.write(new byte[] {0, 0, 1});
        }
        assertEquals("ERROR_LOADING", run(request("LOAD", "cut.dat"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertNull(Audio261819_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveAndExpandWithoutAPlaylistFail() throws Exception {
        // With no current playlist, both SAVE and EXPAND end in an ERROR broadcast, and the last
        // one leaves the status at ERROR_EXPANDING.
        assertEquals("ERROR_SAVING", run(request("SAVE", "list.dat"), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals("ERROR_EXPANDING", run(request("EXPAND", "list.dat"), "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio261819_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void cancelStopsTheRequestsAfterIt() throws Exception {
        expandAndSave("list.dat");
        Audio261819_PlaylistManager manager = Robolectric.buildService(Audio261819_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, then LOAD is handled directly on the same instance,
        // and that load ends as CANCELLED_LOADING.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(request("LOAD", "list.dat"));
        host.runUntil(() -> true);
        assertEquals("CANCELLED_LOADING", host.lastBroadcast(M + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio261819_PlaylistManager.getStatus(host.app));
    }
}
