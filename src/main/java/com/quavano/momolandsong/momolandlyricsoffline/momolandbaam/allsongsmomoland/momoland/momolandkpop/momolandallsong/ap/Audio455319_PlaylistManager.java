/*
 * Runs as a background service that loads a playlist from a file, expands the current playlist
 * with tracks taken from string-array resources, and saves a playlist, reporting each outcome as a
 * local broadcast. LOAD, EXPAND and SAVE intents are handled one at a time on the IntentService
 * worker thread. A CANCEL intent is acted on at once in onStartCommand on the main thread: it sets
 * volatile flags and changes the loader and builder state, which the worker checks after each
 * step. The loaded or expanded playlist is kept in a static field that outlives any one service
 * instance, so EXPAND and SAVE work on whatever the last successful LOAD or EXPAND produced. Each
 * status change is also written to private shared preferences, so the static helpers can report
 * progress without holding an instance.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455319_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus a suffix, so callers and receivers match
	 * them as plain strings.
	 */
	public static final String ACTION_PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455319.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// extras use a prefix without the "Audio455319." part
	private static final String EXTRA_PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.";
	/**
	 * Read as input by LOAD, EXPAND and SAVE, and also written into the LOADED, NOT_LOADED, SAVED
	 * and error broadcasts.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * This preferences file holds a single "STATUS" key with a PlaylistStatus name, written by
	 * setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455319.PlaylistManager";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it survives between intents and service instances; a successful LOAD or EXPAND
	 * sets it, as does setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD branch checks it after loading and
	 * the EXPAND branch checks it before building.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds whichever loader or saver was created most recently, so a cancel on the main thread
	 * reaches the operation that is under way.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Audio455319_PlaylistManager() {
		super("Audio455319_PlaylistManager");
	}

	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio455319_PlaylistManager.class);
		i.putExtra(Audio455319_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist. Without this extra,
		// onHandleIntent would default to one day.
		i.putExtra(Audio455319_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the playlist on success and null otherwise, with the status showing why: STALE,
	 * NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader reports cancelled or failed
	 * without throwing. The loader goes into the field before loading starts so that a concurrent
	 * cancel can change its state.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist.PlaylistLoader playlistLoader = this.playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			Playlist playlist = null;

			try {
				long loadTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				}

				// The load start time is compared with the stored timestamp. Example:
				// loadTimeMillis 10000 and timestamp 4000 give an age of 6000, which is fresh when
				// maxAge is one day.
				long age = (loadTimeMillis - playlistLoader.timestamp);

				// A negative age means the stored timestamp is in the future, and it is treated as
				// stale too. Example: maxAge 1000 and age 1500 gives STALE.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller sets currentPlaylist and sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load still in progress is cancelled unless the status is SAVING, which leaves a running
	 * save to finish; a running or pending expansion is always cancelled.
	 */
	@Override public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			final Playlist.PlaylistLoader playlistLoader = this.playlistLoader;

			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		final Playlist.PlaylistBuilder playlistExpander = this.playlistExpander;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each branch sets its status first, so the static isLoading/isExpanding/isSaving helpers see
	 * the operation while it runs.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				String filename = null;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Audio455319_PlaylistManager.EXTRA_FILENAME);
				// If an intent was not built with buildLoadIntent, this defaults to one day, so a
				// file older than 24 hours comes back as STALE.
				long maxAge = intent.getLongExtra(Audio455319_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after the load returns and takes precedence, so even
					// a playlist that loaded completely is reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						return;
					}

					//playlist could not be loaded, report the status
					Intent i = new Intent();
					// EXTRA_STATUS carries the reason left by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING when the loader failed without throwing.
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
				else {
					// Reached when the filename extra is missing or empty; no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// All four ids are passed to getStringArray below, so the caller must supply
					// each of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag to be true and the filename to be non-empty; a null
					// filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(expandedPlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						final Resources res = getResources();

						if (res != null) {
							// The builder is stored in the field before tracks are added, so a
							// CANCEL can stop it mid-build; it keeps the source playlist's id,
							// name and metadata.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
								playlistExpander.category = playlistToExpand.category;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Builder cancellation is checked after build and wins over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later SAVE writes the expanded
							// playlist rather than the loaded one.
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs in the same intent after the EXPANDED broadcast, so
						// receivers get EXPANDED before SAVED or the error broadcast.
						if (saveExpandedPlaylist) {
							savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
						return;
					}
				}

				// Reached when there is no current playlist or when the build yields null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current; if there is none, or the filename is
				// empty, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The playlist is wrapped in a new loader that is stored in playlistLoader so a cancel can
	 * reach it. Success sets SAVED and broadcasts the filename. A failed precondition or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist.PlaylistLoader playlistSaver = playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistSaver != null) {
				try {
					playlistSaver.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect at once instead of
	 * waiting behind queued work. The CANCEL intent is still passed to super and queued, where
	 * onHandleIntent ignores it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the stored status is up to date before the next
				// step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell causes apart by EXTRA_STATUS, for example CANCELLED_LOADING versus
	 * ERROR_SAVING; the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than an instance, so they work when no
	 * service is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio455319_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio455319_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio455319_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
