/*
 * Shows the current playlist as a list of titles: at start it asks the playlist manager to load
 * the saved playlist, and when there is none it builds the base playlist and has it expanded from
 * resource arrays. A tapped song is asked of AudioCacheService, and its callback is stored in
 * ItemCallbacks under the song's path. One receiver takes both the manager's and the cache's
 * broadcasts, and it hands the cache ones to that callback. Once the song is there, its tags are
 * read on a worker thread while progress dialog 3 shows. The result then fills the shared track
 * fields on the UI thread and shows dialog 2, whose Play builds a new MediaPlayer from trackItem's
 * file and whose Stop releases it.
 */
package com.taldenix.atifaslamsongs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The song list. Tapping a song has AudioCacheService fetch it; once it is in the cache its tags are
 * read and dialog 2 shows them, with Play and Stop.
 */
public class Audio261819 extends Activity {
    /**
     * Name of the private file that onCreate asks the playlist manager to load, and that the
     * expanded base playlist is saved to.
     */
    static final String PLAYLIST_FILE = "playlist.dat";
    /**
     * Prefix of the action and broadcast names used with Audio261819_PlaylistManager; a suffix
     * such as "action.LOAD" or "broadcast.PLAYLIST_LOADED" is appended.
     */
    private static final String MANAGER = "com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.";
    /**
     * Prefix of the extra keys sent to the playlist manager, as in EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.taldenix.atifaslamsongs.PlaylistManager.extra.";

    /**
     * Set by OpenItemCallback for codes -1 and -3 and cleared by each openItem; showErrorMessage
     * shows the message view while it is non-null and hides it when it is null.
     */
    String errorMessage;
    /**
     * These track fields are blanked by resetTrackState and then filled on the UI thread by
     * ShowTrackInfoCallback or ShowEmptyTrackInfo; refreshTrackDisplay shows artist, album, year
     * and coverUrl.
     */
    String trackPath = "";
    String artist = "";
    String album = "";
    String year = "";
    String lyrics = "";
    String coverUrl = "";
    /**
     * True once a song's info has been applied; play does nothing while it is false.
     */
    boolean trackLoaded;
    /** The song that dialog 2 shows; its file is what Play plays. */
    TrackItem trackItem;
    /**
     * The one playing player, or null; clearPlaybackState stops it, releases it and sets it to
     * null.
     */
    MediaPlayer player;
    /**
     * Set only while the service is bound; openItem treats null the same as a refused request.
     */
    AudioCacheService cacheService;
    private final ItemCallbacks itemCallbacks = new ItemCallbacks();
    /**
     * Kept parallel to adapter, so a list position is also an index into this list.
     */
    private final List<AudioItem> songs = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView messageView;
    /**
     * Null until onCreateDialog first builds dialog 2, and refreshTrackDisplay does nothing until
     * then.
     */
    private Dialog trackDialog;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service's binder is a LocalBinder, which hands back the service
            // object itself for direct calls.
            cacheService = ((LocalBinder<AudioCacheService>) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded or an expanded playlist is shown by rebuilding the list from the current
            // playlist.
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved playlist, the base one is built and expanded, and its EXPANDED
                // broadcast later shows it.
                expandBasePlaylist();
            } else if (itemCallbacks.dispatch(intent)) {
                showErrorMessage();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        messageView = (TextView) findViewById(R.id.message);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.songs);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes songs because showPlaylist adds to songs and to adapter in the
                // same order.
                openItem(songs.get(position));
            }
        });
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(AudioCacheService.INTENT_FILTER_DOWNLOADED_BROADCAST);
        filter.addAction(AudioCacheService.INTENT_FILTER_ALREADY_IN_CACHE_BROADCAST);
        filter.addAction(AudioCacheService.INTENT_FILTER_ERROR_BROADCAST);
        // The senders add CATEGORY_DEFAULT to their broadcasts, and an intent only matches a
        // filter that holds each of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before any service is started, so the answers to those
        // requests can reach it.
        registerReceiver(receiver, filter);

        // Bound for direct requestDownload calls, and also started so it gets the ACTION_LOAD
        // request; onDestroy sends ACTION_SAVE.
        bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
        startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_LOAD));
        // The playlist manager answers the LOAD request with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which the receiver handles.
        Intent load = new Intent(this, Audio261819_PlaylistManager.class).setAction(MANAGER + "action.LOAD");
        startService(load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Any playing player is released before the activity goes away.
        clearPlaybackState(this);
        startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_SAVE));
        // Undoes the bind and the register that onCreate did.
        unbindService(connection);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /** With no saved playlist, the base playlist becomes current and is expanded from the song arrays. */
    private void expandBasePlaylist() {
        // The base playlist's id, title and cover all come from string resources.
        Playlist.PlaylistBuilder base = new Playlist.PlaylistBuilder(getString(R.string.playlist_id), getString(R.string.playlist_title));
        base.coverUrl = getString(R.string.playlist_cover_url);
        // Made current before the EXPAND request is sent.
        Audio261819_PlaylistManager.setCurrentPlaylist(base.build());
        Intent expand = new Intent(this, Audio261819_PlaylistManager.class).setAction(MANAGER + "action.EXPAND");
        // Only resource ids are passed; the four arrays are read by the manager.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.song_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.song_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.song_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.song_track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // Saved to PLAYLIST_FILE, the same file that onCreate loads, so the next start can get
        // PLAYLIST_LOADED.
        startService(expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        // Both lists are emptied first, so a second broadcast, such as EXPANDED after LOADED,
        // neither duplicates entries nor breaks the index match.
        songs.clear();
        adapter.clear();
        for (AudioItem item : Audio261819_PlaylistManager.getCurrentPlaylist().tracks) {
            songs.add(item);
            adapter.add(item.title);
        }
    }

    /** Asks the cache for the song; its callback hears when it is there, or why not. */
    private void openItem(AudioItem item) {
        // A new request clears the previous song's error.
        errorMessage = null;
        ItemCallbacks.ItemCallback callback = new OpenItemCallback(this, item);
        // The callback is stored before the request, so an answer that comes at once finds it; it
        // is keyed by item.path, and a second tap on the same song replaces it.
        itemCallbacks.put(item.path, callback);
        // An unbound service or a false return is reported as no network with code -3, which sets
        // errorMessage through the callback.
        if ((cacheService == null) || !cacheService.requestDownload(item.path, false, true)) {
            callback.onItemError(getString(R.string.no_network), -3);
        }
        // Shows the no-network message set just above, or hides the view when errorMessage is
        // still null.
        showErrorMessage();
    }

    private void showErrorMessage() {
        messageView.setText(errorMessage);
        messageView.setVisibility((errorMessage != null) ? View.VISIBLE : View.GONE);
    }

    /** Shows dialog 3 while the tags of the song's file are read off the main thread. */
    static void applyTrackItem(final Audio261819 audio, final AudioItem item, final TrackItem trackItem) {
        // Stored before dialog 2 can show, because play and onPrepareDialog read trackItem.
        audio.trackItem = trackItem;
        audio.showDialog(3);
        // Tags are read off the main thread; the chosen Runnable is posted back because it touches
        // dialogs and activity fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final TrackInfo info = TrackInfo.read(trackItem.file);
                    final TrackInfoCallback callback = new ShowTrackInfoCallback(audio, item);
                    // A null info goes to ShowEmptyTrackInfo, which still shows dialog 2 with
                    // blank tags.
                    result = (info == null) ? new ShowEmptyTrackInfo(audio, item) : new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfoLoaded(info);
                        }
                    };
                } catch (IOException e) {
                    // A read failure only removes dialog 3 and shows a toast; dialog 2 is not
                    // shown.
                    result = new ReportTrackInfoError(audio);
                }
                audio.runOnUiThread(result);
            }
        }).start();
    }

    /**
     * Also sets trackLoaded to false, so play refuses until the new song's info is applied.
     */
    static void resetTrackState(Audio261819 audio) {
        audio.trackLoaded = false;
        audio.trackPath = "";
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.lyrics = "";
        audio.coverUrl = "";
    }

    /** Puts the track's tags and cover into dialog 2, once it exists. */
    static void refreshTrackDisplay(Audio261819 audio) {
        // Dialog 2 is made on its first showDialog(2), and onCreateDialog then calls this method
        // itself.
        Dialog dialog = audio.trackDialog;
        if (dialog == null) {
            return;
        }
        ((TextView) dialog.findViewById(R.id.artist)).setText(audio.getString(R.string.artist, audio.artist));
        ((TextView) dialog.findViewById(R.id.album)).setText(audio.getString(R.string.album, audio.album));
        ((TextView) dialog.findViewById(R.id.year)).setText(audio.getString(R.string.year, audio.year));
        ImageView cover = (ImageView) dialog.findViewById(R.id.cover);
        // A null or empty cover URL falls back to the bundled cover drawable.
        if ((audio.coverUrl != null) && (audio.coverUrl.length() > 0)) {
            cover.setImageURI(Uri.parse(audio.coverUrl));
        } else {
            cover.setImageResource(R.drawable.cover);
        }
    }

    /**
     * With no player it does nothing, so Stop, play and onDestroy can all call it at any time.
     */
    static void clearPlaybackState(Audio261819 audio) {
        if (audio.player != null) {
            audio.player.stop();
            audio.player.release();
            audio.player = null;
        }
    }

    private void play() {
        // The old player goes first, so at most one exists.
        clearPlaybackState(this);
        if (!trackLoaded || (trackItem == null)) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(trackItem.file.getPath());
            // prepare is the synchronous call, which works because the file is a local cache path.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // The player that failed is released and set to null, so a later clearPlaybackState
            // skips it.
            player.release();
            player = null;
            Toast.makeText(this, R.string.unable_to_play, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is built fresh each time, because each read ends with removeDialog(3).
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Dialog 2 is built once and reused by later showDialog(2) calls; trackDialog keeps it for
        // refreshTrackDisplay.
        if (id == 2) {
            trackDialog = new Dialog(this);
            trackDialog.setTitle(R.string.track);
            trackDialog.setContentView(R.layout.track);
            trackDialog.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    play();
                }
            });
            trackDialog.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearPlaybackState(Audio261819.this);
                }
            });
            // the callbacks refreshed before this dialog existed; later shows find it refreshed
            refreshTrackDisplay(this);
            return trackDialog;
        }
        return super.onCreateDialog(id);
    }

    /** Dialog 2 plays the loaded track at once when it was asked with autoplay. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog(2), the first one included, so each song shown with autoPlay
        // starts playing.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((trackItem != null) && trackItem.autoPlay) {
                play();
            }
        }
    }

    /**
     * Waits for one song's answer from the cache and sends a ready song on to applyTrackItem.
     */
    static final class OpenItemCallback implements ItemCallbacks.ItemCallback {
        private final Audio261819 audio;
        private final AudioItem item;

        OpenItemCallback(Audio261819 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onItemReady(TrackItem trackItem)
        {
            Audio261819.applyTrackItem(audio, item, trackItem);
        }

        @Override
        public final void onItemError(String message, int code)
        {
            // Only codes -1 and -3 set errorMessage; for example, a refused request gives -3 and
            // the no_network text, which openItem then shows.
            switch (code) {
                case -3:
                case -1:
                    audio.errorMessage = message;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies the read tags of one song on the UI thread and shows dialog 2.
     */
    static final class ShowTrackInfoCallback implements TrackInfoCallback {
        private final Audio261819 audio;
        private final AudioItem item;

        ShowTrackInfoCallback(Audio261819 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo)
        {
            // Removing dialog 3, rather than dismissing it, discards it so the next read makes a
            // fresh one.
            audio.removeDialog(3);
            Audio261819.resetTrackState(audio);
            audio.trackPath = item.path;
            // A null info blanks the tags, the same way ShowEmptyTrackInfo does.
            if(trackInfo != null)
            {
                audio.artist = trackInfo.artist;
                audio.album = trackInfo.album;
                audio.year = trackInfo.year;
            } else
            {
                audio.artist = "";
                audio.album = "";
                audio.year = "";
            }
            audio.lyrics = "";
            audio.coverUrl = item.coverUrl;
            // The display is refreshed before trackLoaded is set.
            Audio261819.refreshTrackDisplay(audio);
            audio.trackLoaded = true;
            // The old song is stopped before showDialog(2), so an autoPlay start in
            // onPrepareDialog is not cut off.
            Audio261819.clearPlaybackState(audio);
            audio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 for a file with no readable tags: blank artist, album and year, but the
     * item's cover.
     */
    static final class ShowEmptyTrackInfo implements Runnable {
        private final Audio261819 audio;
        private final AudioItem item;

        ShowEmptyTrackInfo(Audio261819 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Audio261819.resetTrackState(audio);
            Audio261819.clearPlaybackState(audio);
            audio.trackPath = item.path;
            audio.artist = "";
            audio.album = "";
            audio.year = "";
            audio.lyrics = "";
            audio.coverUrl = item.coverUrl;
            Audio261819.refreshTrackDisplay(audio);
            audio.trackLoaded = true;
            audio.showDialog(2);
        }
    }

    /**
     * Ends a failed tag read with a toast and no track dialog.
     */
    static final class ReportTrackInfoError implements Runnable {
        private final Audio261819 audio;

        ReportTrackInfoError(Audio261819 audio) {
            this.audio = audio;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
