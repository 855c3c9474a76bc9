/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread,
 * one intent at a time, and reports each outcome through local broadcasts. onHandleIntent sends
 * LOAD, EXPAND and SAVE actions to loadPlaylist and savePlaylist, while CANCEL is caught earlier
 * in onStartCommand so it can reach a job that is already running. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, which the static
 * isLoading, isSaving and isExpanding helpers read. The last loaded or expanded playlist sits in a
 * static field, so EXPAND and SAVE depend on an earlier LOAD or setLoadedPlaylist.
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

public class Audio455307_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; broadcastError and the not-loaded broadcast copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and marked CANCELLED from the main thread by onStartCommand
     * and onDestroy while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set only by EXPAND; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a CANCEL in onStartCommand and checked by the LOAD and EXPAND branches; nothing in
     * this class resets it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with the static getter and
     * setter; LOAD and EXPAND overwrite it on success.
     */
    private static Playlist loadedPlaylist;
    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public Audio455307_PlaylistManager() {
        super("Audio455307_PlaylistManager");
    }
    /**
     * Sets MAX_AGE to 0, which turns off the staleness check in loadPlaylist; an intent without
     * that extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
       Intent intent = new Intent("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.LOAD", null, context, Audio455307_PlaylistManager.class);
       intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
       return intent;
    }
    /**
     * Returns the stored playlist, or null after setting a status that says why. Example with
     * maxAge 86,400,000: a file stamped 90,000,000 ms before the call gives age above maxAge, so
     * the result is STALE and null. A timestamp in the future gives a negative age and is also
     * STALE. When maxAge is 0 the age is ignored.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            Playlist playlist = null;

            try {
                // Read before the load, so the age is measured from the start of the call, not its
                // end.
                long now = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                // Returns without setting a status, so the caller's LOADING stays in place and
                // onHandleIntent sorts out cancellation from failure.
                if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                    return playlist;
                }

                long age = now - this.playlistStore.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.playlistStore.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent checks for cancellation, so it
                // can hear of a playlist that is never broadcast as loaded.
                AudioService.onPlaylistLoaded(playlist);

                return playlist;
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                // Falls through to the final return null.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    /**
     * Reads the status shared through preferences, so it reflects the last setStatus of any
     * instance. valueOf throws if the stored text is not an enum constant name; setStatus only
     * ever writes name(), so its own values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            return PlaylistStatus.valueOf(status);
        }
       return PlaylistStatus.UNKNOWN;
    }
    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use a
     * prefix without the Audio455307 part.
     */
    public static String getActionPrefix() {
        return "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.";
    }
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio455307_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    /**
     * Needs a non-null playlist and a non-empty filename. A null or empty input and a failed write
     * both end in ERROR_SAVING plus an error broadcast; only a successful write leads to SAVED and
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist to write it; it replaces any loader left by an
            // earlier load, so later cancellation reaches this one.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    playlistSaved.addCategory("android.intent.category.DEFAULT");
                    playlistSaved.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(playlistSaved);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    /**
     * commit() writes to disk before returning, so a status read straight after this call already
     * sees the new value. That is acceptable here because every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Takes its STATUS extra from the current field, so callers set the status first. The filename
     * and playlist id extras are left out when null, and receivers have to allow for either being
     * missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.ERROR");
        error.addCategory("android.intent.category.DEFAULT");
        error.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            error.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(error);
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    /**
     * EXPANDING also counts as loading and as saving in the two helpers below, since an expand may
     * end in a save.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is loading, or saving while the status is not SAVING, is marked cancelled;
        // a save whose status says SAVING is left untouched on destroy.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is still running or waiting is cancelled so it does not outlive the
        // service.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit defaults to one day; createLoadIntent always
                // sets 0 instead.
                long maxAge = intent.getLongExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation can come from three places: the service flag, the loader state
                    // or the expander state. Any one of them turns the outcome into
                    // CANCELLED_LOADING whatever the load returned.
                    if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            this.putLoadedPlaylist(playlist, filename);
                        } else {
                            // The STATUS extra tells receivers why nothing loaded: STALE,
                            // NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed without
                            // throwing.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoaded.addCategory("android.intent.category.DEFAULT");
                            notLoaded.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.STATUS", this.status.name());
                            notLoaded.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME", filename);
                            this.broadcastManager.sendBroadcast(notLoaded);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is reported as a loading error without touching
                    // storage.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expands the playlist left by an earlier LOAD, EXPAND or setLoadedPlaylist.
                Playlist playlist = getLoadedPlaylist();
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Kept before building so the error broadcasts below can name the source playlist
                // even when no built playlist comes out.
                String builderId = playlist.id;
                Playlist builtPlaylist = null;
                // A missing resource id extra gives 0, and that value is passed to getStringArray
                // unchanged, so callers supply all four array ids.
                int songsArrayRes = intent.getIntExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayRes = intent.getIntExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayRes = intent.getIntExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayRes = intent.getIntExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME");
                // Only an empty filename blocks saving here. A null filename with
                // SAVE_AFTER_EXPANDING true still sets save, and savePlaylist then reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.playlistExpander != null) {
                            String[] songs = resources.getStringArray(songsArrayRes);
                            String[] titles = resources.getStringArray(titlesArrayRes);
                            String[] descriptions = resources.getStringArray(descriptionsArrayRes);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
                            // The built playlist takes its metadata from the loaded one; only its
                            // tracks come from the resource arrays.
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.category = playlist.category;
                            this.playlistExpander.author = playlist.author;
                            this.playlistExpander.tags = playlist.tags;
                            builtPlaylist = this.playlistExpander.addTracks(songs, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A null expander counts as not cancelled, so a null getResources result leads to
                // ERROR_EXPANDING rather than a cancellation.
                if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                    if (builtPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(builtPlaylist);
                        Intent expanded = new Intent();
                        expanded.setAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expanded.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                        // works from it.
                        Audio455307_PlaylistManager.loadedPlaylist = builtPlaylist;
                        expanded.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
                        this.broadcastManager.sendBroadcast(expanded);
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            this.savePlaylist(builtPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, builderId);
                    }

                } else {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, builderId);
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and reports a missing playlist or filename as
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                String filename = intent.getStringExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.CANCEL".equals(action)) {

            }

        }
    }

    /**
     * Publishes the playlist through the static field before broadcasting, so receivers that call
     * getLoadedPlaylist get this one.
     */
    private void putLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory("android.intent.category.DEFAULT");
            Audio455307_PlaylistManager.loadedPlaylist = playlist;
            loaded.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.FILENAME", filename);
            loaded.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // IntentService handles queued intents one at a time on its worker, so a CANCEL
            // waiting in the queue would only run after the job it is meant to stop. Catching it
            // here, on the main thread, sets the flags and stops the loader and expander at once.
            // The intent is still passed to super and queued, where onHandleIntent does nothing
            // with it.
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.Audio455307.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Stops the service; onDestroy then cancels again whatever is still running.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
