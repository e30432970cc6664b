/*
 * Drives the song-list activity under Robolectric through Host, which runs the started services
 * and posted work on the test thread and serves the songs from a local host on port 8765. Each
 * test starts with no current playlist and waits until the activity's list has rows. tap clicks a
 * row and waits for a loaded track or a shown message. The tests cover the saved-playlist round
 * trip, the tag dialog with its player buttons, a tagless song, an unreadable file, and download
 * and network errors.
 */
package com.taldenix.atifaslamsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Host host;
    private ActivityController<Audio261819> controller;
    private Audio261819 activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and outlives a test, so it is cleared first; Host must
        // exist before start, since start waits through host.runUntil.
        Audio261819_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        start();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio261819.class).setup();
        activity = controller.get();
        list = (ListView) activity.findViewById(R.id.songs);
        // The list can still be empty right after setup, because filling it depends on services
        // and broadcasts that Host runs only inside runUntil; this waits up to 10 s for a first
        // row.
        host.runUntil(() -> list.getCount() > 0);
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps a row and waits for dialog 2 or a message. */
    private Dialog tap(int row) throws Exception {
        shadowOf(list).performItemClick(row);
        View message = activity.findViewById(R.id.message);
        // Either outcome ends the wait: trackLoaded when the song opened, the visible message view
        // for a download error or no network; the error tests ignore the dialog returned.
        host.runUntil(() -> activity.trackLoaded || message.getVisibility() == View.VISIBLE);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheSongsThenListsThemAgainFromTheSavedPlaylist() throws Exception {
        String[] titles = activity.getResources().getStringArray(R.array.song_titles);
        assertEquals(titles.length, list.getCount());
        assertEquals(titles[1], list.getItemAtPosition(1));
        // On the first start the manager's last step is a save, so its status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio261819_PlaylistManager.getStatus(activity));

        // Destroying the activity and clearing the static playlist makes the second start read the
        // file back; FRESH means the saved playlist was found within its allowed age.
        controller.destroy();
        Audio261819_PlaylistManager.setCurrentPlaylist(null);
        start();
        assertEquals(PlaylistStatus.FRESH, Audio261819_PlaylistManager.getStatus(activity));
        assertEquals(titles[1], list.getItemAtPosition(1));
    }

    @Test
    public void aTapDownloadsTheSongShowsItsTagsAndPlaysIt() throws Exception {
        Dialog dialog = tap(0);
        assertTrue(dialog.isShowing());
        assertEquals("Artist: Stub Artist", text(dialog, R.id.artist));
        assertEquals("Album: Stub Album", text(dialog, R.id.album));
        assertEquals("Year: 2001", text(dialog, R.id.year));
        // Host's media info provider gives every source a 1000 ms length, so the stub player can
        // reach STARTED on the downloaded file.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
        // the 64x48 cover is fitted, in proportion, into the 120dp high space
        View cover = dialog.findViewById(R.id.cover);
        // Worked: a 64x48 cover scaled to height 120 gives width 64 * 120 / 48 = 160.
        assertEquals(120, cover.getMeasuredHeight());
        assertEquals(160, cover.getMeasuredWidth());

        dialog.findViewById(R.id.stop).performClick();
        // Stop leaves activity.player null, so Play must build a new player, which again reaches
        // STARTED.
        assertNull(activity.player);
        dialog.findViewById(R.id.play).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());

        controller.destroy();
        // The wait passes only once the cache service has broadcast SAVED after the activity is
        // destroyed.
        host.runUntil(() -> host.lastBroadcast(AudioCacheService.INTENT_FILTER_SAVED_BROADCAST) != null);
    }

    @Test
    public void aSongWithNoTagOpensWithEmptyFields() throws Exception {
        Dialog dialog = tap(2);
        assertTrue(dialog.isShowing());
        // Row 2's file has no ID3v1 tag, so TrackInfo.read returns null and each field shows only
        // its label.
        assertEquals("Artist: ", text(dialog, R.id.artist));
        assertEquals("Year: ", text(dialog, R.id.year));
    }

    @Test
    public void aFileThatCannotBeReadGivesAToast() throws Exception {
        // applyTrackItem is called directly with a path that doesn't exist, so reading the tags
        // throws IOException and the activity shows the unable_to_get_track_info toast.
        Audio261819.applyTrackItem(activity, new AudioItem("x", "x", "", "mp3", ""), new TrackItem(new File("missing.mp3"), true));
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadErrorsAndNoNetworkAreShown() throws Exception {
        // a file where the cache folder belongs makes the download fail
        File folder = new File(host.cache.getCacheDirPath());
        folder.getParentFile().mkdirs();
        folder.createNewFile();
        tap(1);
        assertTrue(activity.errorMessage.startsWith("Could not download http://localhost:8765/song2.mp3"));
        assertEquals(activity.errorMessage, ((TextView) activity.findViewById(R.id.message)).getText().toString());

        // With no active network info NetworkUtils.isNetworkAvailable returns false, and tapping
        // row 0 shows the no_network string.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(0);
        assertEquals(activity.getString(R.string.no_network), ((TextView) activity.findViewById(R.id.message)).getText());
    }
}
