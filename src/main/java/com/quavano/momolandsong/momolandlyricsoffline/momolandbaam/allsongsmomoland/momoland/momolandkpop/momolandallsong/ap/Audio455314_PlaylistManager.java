package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued Intent one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance.
 */
public class Audio455314_PlaylistManager extends IntentService {

	static private final String SHARED_PREFS = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455314.PlaylistManager";
	static private final String SHARED_PREF_STATUS_KEY = "STATUS";
	static private final String PACKAGE_PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455314.PlaylistManager.";
	static private final String EXTRA_PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.";

	/**
	 * Shared by every instance and caller; set after a successful load or expand, and read as the
	 * base for EXPAND and the source for SAVE.
	 */
	static private Playlist currentPlaylist = null;

	// Status = loading/expanding/loaded/expanded/saved/error etc.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Tools for using the local broadcast service.
	private LocalBroadcastManager broadcastManager;

	// Tools for loading playlists.
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private volatile boolean cancelled;

	/*
	 * Constructs a new Audio455314_PlaylistManager and names the worker thread "Audio455314_PlaylistManager".
	 */
	public Audio455314_PlaylistManager() {
		super("Audio455314_PlaylistManager");
	}

	/**
	 * Static helper method to construct an Intent which will cause the PlaylistManager to load a playlist from file.
	 * 
	 * @param context Context used for constructing the Intent. Commonly represents the calling Activity.
	 * @param filename String containing the filename of the playlist to load.
	 * @return Instance of Intent which the caller can use to start the Audio455314_PlaylistManager service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent();
		load.setAction(PACKAGE_PREFIX + "action.LOAD");
		load.setClass(context, Audio455314_PlaylistManager.class);
		load.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns the age check off, so intents built here always accept the file
		// however old it is.
		load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * Loads a Playlist from a file with a given name.
	 * 
	 * @param filename String containing the file name to load.
	 * @param maxAge Long containing a maximum age for the file; if the file is older than <code>maxAge</code> milliseconds, null will be returned.
	 * If you don't need to use the maxAge logic, set this to 0.
	 * @return The loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playList = null;

		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {

			// Load playlist.
			long time = System.currentTimeMillis();
			loader.load(this, filename);

			// Error or cancellation happened; exit.
			if (loader.isCancelled() || loader.isFailed()) {
				return null;
			}

			// See if the playlist is not too old.
			long age = time - loader.timestamp;
			// A negative age means the file's timestamp is in the future and is treated as stale
			// too; with maxAge 2000 and age 2500 the load returns null with status STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			// Load the playlist.
			playList = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// Status is set to FRESH before the service is told, so anything reading the shared
			// preferences during that call already sees FRESH.
			AudioService.onPlaylistLoaded(playList);

		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playList;
	}

	/**
	 * Status is read from shared preferences rather than the field, so other components see the
	 * worker's last state; an unrecognised stored name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS_KEY, status.name());
				// commit writes synchronously, so the new status is on disk before the next step
				// or broadcast.
				editor.commit();
			}
		}
	}

	static public String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as saving as well, because an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	private void savePlaylist(Playlist playList, String filename) {
		if (playList == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playList);

		if (loader == null) {
			return;
		}

		try {

			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent notify = new Intent();
			notify.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
			notify.addCategory(Intent.CATEGORY_DEFAULT);
			notify.putExtra(EXTRA_PREFIX + "FILENAME", filename);
			broadcastManager.sendBroadcast(notify);

		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void broadcastError(String filename, String playListId) {
		Intent notify = new Intent();
		notify.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent along, so callers must set the error status before calling
		// this.
		notify.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			notify.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playListId != null) {
			notify.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playListId);
		}
		broadcastManager.sendBroadcast(notify);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Start listening to local events.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {

		// Cancel loading/saving whenever we're being shut down,
		// except during saving, when this check is skipped to allow the 
		// process to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel expanding in any case.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles Intents sent from other components of the app.
	 * <p>NOTE: if an action is currently in progress and another action is asked to start (i.e. two LOAD actions in short succession),
	 * the second will not be run until the first is finished. 
	 * 
	 * @param intent Intent sent by another component of the app.
	 */

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// LOAD
		if ((PACKAGE_PREFIX + "action.LOAD").equals(action)) {

			// Set status to loading.
			setStatus(PlaylistStatus.LOADING);

			// Get extras.
			final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// When the extra is absent the file may be at most one day old; createLoadIntent
			// always sets 0, which disables the check.
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load playlist.
			Playlist loaded = loadPlaylist(filename, maxAge);

			// If success, status is PlaylistStatus.FRESH; if the file is too old, PlaylistStatus.STALE.
			// If there has been an error, status will be either PlaylistStatus.ERROR_LOADING or PlaylistStatus.NOT_FOUND.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Loaded successfully.
			else if (loaded != null) {
				Intent notify = new Intent();
				notify.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = loaded;
				notify.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				notify.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loaded.id);
				broadcastManager.sendBroadcast(notify);
			}
			// Couldn't load from file.
			else {
				Intent notify = new Intent();
				notify.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				notify.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(notify);
			}
		}
		// EXPAND
		else if ((PACKAGE_PREFIX + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist base = currentPlaylist;
			if (base == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = base.id;
			Playlist expanded = null;

			// Get ResIds.
			int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// A null filename still allows save to be true; savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

			// The cancelled flag is never reset in this instance, so after one CANCEL every later
			// EXPAND in the same instance fails this way.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, base.id);
				return;
			}
			else if (base == null) {
				// Broadcasting error handled later.
			}
			else {

				// Append the resources specified by the ResIds from the base playlist.
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(base.id, base.name);
					if (expander != null) {

						// Get resources and append.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The new playlist copies some general information from the base playlist.
						expander.description = base.description;
						expander.category = base.category;
						expander.author = base.author;
						expander.imageUrl = base.imageUrl;

						// Append the new playlist.
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			else if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expanded);

				if (expanded != null) {

					// Inform other components of success.
					Intent notify = new Intent();
					notify.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist get the expanded list.
					currentPlaylist = expanded;
					notify.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
					broadcastManager.sendBroadcast(notify);
				}

				// Save to file as well?
				if (save) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}

		}
		// SAVE
		else if ((PACKAGE_PREFIX + "action.SAVE").equals(action)) {

			// Set status.
			setStatus(PlaylistStatus.SAVING);

			// Get extras.
			Playlist playList = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

			// Save to file.
			savePlaylist(playList, filename);

		}
		// CANCEL
		else if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL
			if ((PACKAGE_PREFIX + "action.CANCEL").equals(action)) {
				// Sets flags the worker thread polls; stopSelf then ends the service once the
				// queued work is done.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
