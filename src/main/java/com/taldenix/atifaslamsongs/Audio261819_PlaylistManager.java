package com.taldenix.atifaslamsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The status
 * is also saved to shared preferences, so other components can read it with getStatus without
 * binding.
 */
public class Audio261819_PlaylistManager extends IntentService
{

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * the worker is still using them.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The current playlist is static and shared across the process; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private Playlist loadPlaylist(String s, long l)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long l1;
			try {
				l1 = System.currentTimeMillis();
				loader.load(this, s);
				if (!loader.isStopped()) {
					boolean hasError = (loader.state == Playlist.PlaylistLoader.LoadState.FAILED);
					if (!hasError) {
						// Age of the stored playlist. A negative age, meaning the save time is in
						// the future, counts as stale unless the max age is non-positive.
						long l2 = l1 - loader.loadedAt;
						// a non-positive max age accepts a playlist of any age
						if ((l <= 0) || ((l2 >= 0) && (l2 <= l))) {
							playlist = new Playlist(loader, this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		SharedPreferences sSharedPreferences = contextwrapper.getSharedPreferences("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager", 0);
		// A stored name that is no longer a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		if ((sSharedPreferences != null) && (sSharedPreferences.contains("STATUS")))
			return PlaylistStatus.valueOf(sSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String s)
	{
		if ((playlist != null) && (s != null) && (!"".equals(s))) {
			setStatus(PlaylistStatus.SAVING);
			loader = (new Playlist.PlaylistLoader(playlist));
			try {
				if (loader == null) {
					return;
				}
				loader.state = Playlist.PlaylistLoader.LoadState.WRITING;
				DataOutputStream dataoutputstream = null;
				try {
					dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(s, 0)));
					loader.write(dataoutputstream);
					loader.state = Playlist.PlaylistLoader.LoadState.WRITTEN;
				} catch (IOException e) {
					loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
					throw e;
				} finally {
					if (dataoutputstream != null) {
						dataoutputstream.flush();
						dataoutputstream.close();
					}
				}

				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", s);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached for a null playlist, a null or empty filename, or a write error; the
		// successful path returns earlier.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager", 0);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playliststatus.name());
				// commit writes synchronously, so a status read right after this from another
				// component sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must not be null here; the constructor sets it to UNKNOWN, so it always has a
		// value.
		intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
			intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", s);
		if (s1 != null)
			intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.PLAYLIST_ID", s1);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return (getStatus(contextwrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return ((playliststatus == PlaylistStatus.LOADING) || (playliststatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		// EXPANDING counts as both loading and saving, because an expand can end with a save.
		return ((playliststatus == PlaylistStatus.SAVING) || (playliststatus == PlaylistStatus.EXPANDING));
	}

	public Audio261819_PlaylistManager()
	{
		super("Audio261819_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public void onCreate()
	{
		super.onCreate();
	}

	public void onDestroy()
	{
		// A save in progress is left to finish; only a read or write still running is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			boolean loaderRunning = ((loader.state == Playlist.PlaylistLoader.LoadState.READING) || (loader.state == Playlist.PlaylistLoader.LoadState.WRITING));
			if (loaderRunning)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			boolean expanderCleanup = (expander.state == Playlist.PlaylistBuilder.BuildState.RUNNING || expander.state == Playlist.PlaylistBuilder.BuildState.FINISHING);
			if (expanderCleanup)
				expander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if (intent == null)
			return;
		String s = intent.getAction();
		if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.LOAD".equals(s)) {
			setStatus(PlaylistStatus.LOADING);
			String s1 = intent.getStringExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME");
			// The default max age is one day in milliseconds (86,400,000).
			long l = intent.getLongExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if ((s1 == null) || ("".equals(s1))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(s1, null);
				return;
			}
			playlist = loadPlaylist(s1, l);
			boolean loaderCleanup = cancelled;
			if (loaderCleanup) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(s1, null);
				return;
			}
			// If the loader has not stopped by now, the load is treated as cancelled.
			boolean loaderRunning = (loader == null || !loader.isStopped());
			if (loaderRunning == false) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(s1, null);
				return;
			}
			if (expander != null) {
				boolean expanderCleanup = expander.isCancelled();
				if (expanderCleanup) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(s1, null);
					return;
				}
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", s1);
					sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", s1);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.EXPAND".equals(s)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist2 = getCurrentPlaylist();
			if (playlist2 == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String s2 = playlist2.playlistId;
			int i = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILES_RES_ID", 0);
			int j = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
			int k = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int l1 = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String s3 = intent.getStringExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME");
			// Saving after the expand needs the flag extra and a non-empty filename. A null
			// filename passes this check, but savePlaylist then reports a save error.
			boolean flag = (!"".equals(s3)) && (intent.getBooleanExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist2.playlistId);
				return;
			} else if (playlist2 != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(playlist2.playlistId, playlist2.title);
					if (expander != null) {
						// A resource id of 0 from a missing extra makes getStringArray throw
						// Resources.NotFoundException.
						String as[] = resources.getStringArray(i);
						String as1[] = resources.getStringArray(j);
						String as2[] = resources.getStringArray(k);
						String as3[] = resources.getStringArray(l1);
						expander.description = playlist2.description;
						expander.subtitle = playlist2.subtitle;
						expander.tag = playlist2.tag;
						expander.coverUrl = playlist2.coverUrl;
						playlist = expander.expand(as, as1, as2, as3).build();
					}
				}
			}
			if (expander != null) {
				boolean expanderCleanup = expander.isCancelled();
				if (expanderCleanup) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, s2);
					return;
				}
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, s2);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist becomes current before the broadcast, so receivers can
				// fetch it at once.
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
				sendBroadcast(broadcastIntent);
			}
			if (flag) {
				savePlaylist(playlist, s3);
			}
		} else if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.SAVE".equals(s)) {
			setStatus(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
			String s1 = intent.getStringExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, s1);
		} else if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.CANCEL".equals(s)) ;
	}

	public int onStartCommand(Intent intent, int i, int j)
	{
		// Cancel is handled when the intent arrives, not when it is dequeued, so it can stop work
		// that is already running on the worker thread.
		if (intent != null && "com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// The cancelled flag is never cleared, so every later request on this instance is
			// treated as cancelled.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}
}
