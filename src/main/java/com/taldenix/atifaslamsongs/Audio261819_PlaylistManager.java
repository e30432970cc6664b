/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in answer to
 * LOAD, EXPAND and SAVE intents, and shares the result through a static current playlist. LOAD
 * sets that playlist. EXPAND reads it, builds a larger one from string-array resources and
 * replaces it, saving it if asked. SAVE writes it to a private file. Each step records a status in
 * a field and in private SharedPreferences, which the static query methods read, and reports its
 * outcome by broadcast. CANCEL is caught in onStartCommand on the main thread, where it sets flags
 * that the worker checks after each step.
 */
package com.taldenix.atifaslamsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio261819_PlaylistManager extends IntentService
{

	/**
	 * broadcastError reads this field, so setStatus must run before any error broadcast.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * loader and expander are volatile because the main thread (onStartCommand, onDestroy) marks
	 * them cancelled while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance and is shared by everything in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Returns null on a stale, failed, stopped or missing file. When the loader is stopped or ends
	 * FAILED without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now;
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// load. Example: with the default one-day max age, a file written 2 hours earlier
				// has an age of 7,200,000 ms, which is at most 86,400,000, so it is FRESH. A
				// loadedAt in the future gives a negative age and is treated as STALE.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isStopped()) {
					boolean hasError = (loader.state == Playlist.PlaylistLoader.LoadState.FAILED);
					if (!hasError) {
						long age = now - loader.loadedAt;
						// a non-positive max age accepts a playlist of any age
						if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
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

	/**
	 * Reads the same preferences file as setStatus, so any component can query progress; a missing
	 * key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		SharedPreferences preferences = contextwrapper.getSharedPreferences("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains("STATUS")))
			return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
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

	/**
	 * A null playlist or a null or empty name goes straight to ERROR_SAVING plus an error
	 * broadcast. An IOException from writing, flushing or closing reaches the outer catch and
	 * takes the same path.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
			setStatus(PlaylistStatus.SAVING);
			loader = (new Playlist.PlaylistLoader(playlist));
			try {
				if (loader == null) {
					return;
				}
				loader.state = Playlist.PlaylistLoader.LoadState.WRITING;
				DataOutputStream dataoutputstream = null;
				try {
					dataoutputstream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
					loader.write(dataoutputstream);
					loader.state = Playlist.PlaylistLoader.LoadState.WRITTEN;
				} catch (IOException e) {
					// The loader is marked FAILED before rethrowing, so its state shows the
					// failure even though the exception is handled further out.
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
				intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * commit writes synchronously, so readers of the preferences see the new status before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extras carry the current status, plus the filename and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return (getStatus(contextwrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * isLoading and isSaving both also report true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
		return ((playliststatus == PlaylistStatus.LOADING) || (playliststatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = getStatus(contextwrapper);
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
		// A loader is not cancelled while a save is in progress; any other read or write still
		// running is marked CANCELLED.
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

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME");
			// The max age defaults to one day.
			long maxAgeMillis = intent.getLongExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playlist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked three ways in turn: the flag, a stopped loader, and an
			// expander left cancelled by an earlier expand.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A loader stopped by a cancel ends the load as cancelled.
			if ((loader != null) && loader.isStopped()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
			}
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);
			}
		} else if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = getCurrentPlaylist();
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.playlistId;
			int filesResId = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFileName = intent.getStringExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME");
			// A missing filename passes this test, because "".equals(null) is false; savePlaylist
			// then takes its error path.
			boolean saveAfterExpanding = (!"".equals(saveFileName)) && (intent.getBooleanExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.playlistId);
				return;
			} else if (current != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder starts from the current playlist's id and title, copies its
					// metadata, and then expands it from the four parallel resource arrays.
					expander = new Playlist.PlaylistBuilder(current.playlistId, current.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.description = current.description;
						expander.subtitle = current.subtitle;
						expander.tag = current.tag;
						expander.coverUrl = current.coverUrl;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during expansion is only seen here, after build returns.
			if (expander != null) {
				if (expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// EXPANDED is broadcast first; an optional save then moves the status on to SAVING and
			// SAVED, or to ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			if (playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(playlist);
				broadcastIntent.putExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
				sendBroadcast(broadcastIntent);
			}
			if (saveAfterExpanding) {
				savePlaylist(playlist, saveFileName);
			}
		} else if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			playlist = getCurrentPlaylist();
			String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, fileName);
		} else if ("com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.CANCEL".equals(action)) ;
	}

	/**
	 * Runs on the main thread, so a CANCEL reaches a job that is already running on the worker.
	 */
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.taldenix.atifaslamsongs.Audio261819.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super queues the intent, including a CANCEL, for onHandleIntent, which takes no action
		// on CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
