/*
 * Exercises AudioCacheService through its local binder and through started intents, which Host
 * routes to the one service instance's onStartCommand and runs to the end. A status listener
 * records each status name, and broadcasts prefixed with B record each outcome. The tests cover a
 * download followed by a cache hit, failures with their reasons, no network, deletes including one
 * that outlives onDestroy, and a save followed at once by a load.
 */
package com.taldenix.atifaslamsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String SONG = "http://localhost:8765/song1.mp3";
    private static final String B = "com.taldenix.atifaslamsongs.AudioCache.broadcast.";
    private Host host;
    private AudioCacheService service;
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // a bound client, as the activity binds it
        service = ((LocalBinder<AudioCacheService>) host.cache.onBind(new Intent())).getService();
        service.setStatusListener((uri, status) -> statuses.add(status.name()));
    }

    private void start(String action, String uri) throws Exception {
        host.app.startService(new Intent(host.app, AudioCacheService.class).setAction(action)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        // runUntil(() -> true) returns after a single pass, which already runs every queued
        // started service and the main looper's posted work.
        host.runUntil(() -> true);
    }

    @Test
    public void downloadsASongOnceThenFindsItInTheCache() throws Exception {
        start(AudioCacheService.ACTION_DOWNLOAD, SONG);
        // Worked: a new URI goes QUEUED, then DOWNLOADING, then DOWNLOADED, one listener call
        // each.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = host.lastBroadcast(B + "DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // Compares the cached file byte for byte with the stub's source, so a truncated or altered
        // copy fails.
        assertArrayEquals(Files.readAllBytes(new File("stubs/songs/song1.mp3").toPath()), Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(SONG));
        assertTrue(host.broadcastActions().contains(B + "STATUS_CHANGE"));

        start(AudioCacheService.ACTION_DOWNLOAD, SONG);
        // The repeat request finds the file and broadcasts ALREADY_IN_CACHE with the same path,
        // the item is READY, and no second download runs, so DOWNLOADED is counted once.
        assertEquals(path, host.lastBroadcast(B + "ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(SONG));
        assertEquals(1, host.broadcastActions().stream().filter((B + "DOWNLOADED")::equals).count());
    }

    @Test
    public void failedDownloadsSayWhy() throws Exception {
        // The bare host URL answers with an HTML page, which the downloader rejects with a message
        // naming text/html, and no file is left at the item's path.
        start(AudioCacheService.ACTION_DOWNLOAD, "http://localhost:8765/");
        Intent error = host.lastBroadcast(B + "ERROR");
        assertEquals("http://localhost:8765/", error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItemStatus("http://localhost:8765/"));
        assertFalse(new File(service.getItemPath("http://localhost:8765/")).exists());

        start(AudioCacheService.ACTION_DOWNLOAD, "http://localhost:8765/none.mp3");
        // A missing file on the host gives an error message containing 404.
        assertTrue(host.lastBroadcast(B + "ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network, requestDownload returns false and no service is started.
        assertFalse(service.requestDownload(SONG, false, true));
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deletesADownloadedSong() throws Exception {
        start(AudioCacheService.ACTION_DOWNLOAD, SONG);
        String path = service.getItemPath(SONG);
        start(AudioCacheService.ACTION_DELETE, SONG);
        host.runUntil(() -> host.lastBroadcast(B + "DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(SONG));
        // After a delete the item is still known and READY, but isDownloaded is false.
        assertEquals(CacheItem.Status.READY, service.getItemStatus(SONG));

        // the service is destroyed while a delete is still running
        start(AudioCacheService.ACTION_DOWNLOAD, SONG);
        // The delete goes straight to onStartCommand and onDestroy runs before any wait; a second
        // DELETED broadcast shows the delete still finished and removed the file.
        host.cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, SONG), 0, 2);
        host.cache.onDestroy();
        host.runUntil(() -> host.broadcastActions().stream().filter((B + "DELETED")::equals).count() == 2);
        assertFalse(new File(path).exists());
    }

    @Test
    public void savesThenLoadsTheCacheEvenWhenTheLoadComesDuringTheSave() throws Exception {
        start(AudioCacheService.ACTION_DOWNLOAD, SONG);
        String path = service.getItemPath(SONG);
        host.cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE), 0, 2);
        host.cache.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD), 0, 3);
        // the load waits for the save to end
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
        host.runUntil(() -> host.lastBroadcast(B + "LOADED") != null);
        // SAVED must come before LOADED in the broadcast order, showing the load read what the
        // save wrote.
        assertTrue(host.broadcastActions().indexOf(B + "SAVED") < host.broadcastActions().indexOf(B + "LOADED"));
        assertTrue(service.cache != null && service.isDownloaded(SONG));
        assertEquals(path, service.getItemPath(SONG));

        statuses.clear();
        start(AudioCacheService.ACTION_DOWNLOAD, SONG);
        // From the loaded cache a repeat request reports only READY, with no queue or download
        // steps.
        assertEquals(Arrays.asList("READY"), statuses);
        assertTrue(host.lastBroadcast(B + "ALREADY_IN_CACHE") != null);
    }
}
