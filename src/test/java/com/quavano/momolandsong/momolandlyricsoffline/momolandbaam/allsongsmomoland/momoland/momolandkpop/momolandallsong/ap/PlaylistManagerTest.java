/*
 * Drives three playlist manager services by calling each one's intent handler directly with SAVE,
 * LOAD, EXPAND and CANCEL intents, then checks the local broadcasts sent, the static playlist slot
 * and the stored status. A Manager bundles one service class with lambdas for its handler, slot
 * setter, slot getter and status reader, and registers a receiver that appends its screen's
 * broadcasts to the shared received list. handle clears that list, runs the handler, idles the
 * main looper so queued broadcasts arrive, and returns a copy, which only turns into a short
 * string. The slots are static, so clearSlots empties all three after each test.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The three playlist managers, each driven by its intents as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for every extra key, built in handle and read in only as STATUS. It is the fixed
     * PlaylistManager.extra. name, not the per-screen prefix that actions and broadcasts use.
     */
    private static final String EXTRA = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by every Manager's receiver. handle clears it before each run, so it holds only the
     * broadcasts of the latest intent.
     */
    private final List<Intent> received = new ArrayList<>();

    /** One manager: a fresh instance's handler, its static playlist slot and its stored status. */
    private final class Manager {
        /**
         * App package plus screen plus ".PlaylistManager.". Actions are prefix + "action." + name
         * and broadcasts are prefix + "broadcast." + name. For example, screen Audio455307 gives
         * <package>.Audio455307.PlaylistManager.action.SAVE.
         */
        final String prefix;
        /**
         * Each call builds and creates a new service instance; the cancel test uses it to swap in
         * a fresh one.
         */
        final Supplier<IntentService> create;
        /**
         * Takes the service as an argument rather than binding one up front, so handle always runs
         * whichever instance service currently holds.
         */
        final Function<IntentService, Consumer<Intent>> handler;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Supplier<PlaylistStatus> status;
        /**
         * Not final so the cancel test can replace it; handle reads it on every call.
         */
        IntentService service;

        Manager(String screen, Class<? extends IntentService> type, Function<IntentService, Consumer<Intent>> handler,
                Consumer<Playlist> set, Supplier<Playlist> get, Supplier<PlaylistStatus> status) {
            this.prefix = app.getPackageName() + "." + screen + ".PlaylistManager.";
            this.create = () -> Robolectric.buildService(type).create().get();
            this.handler = handler;
            this.set = set;
            this.get = get;
            this.status = status;
            // The service exists before the first handle, and the receiver below is registered in
            // the same constructor.
            this.service = this.create.get();
            // Filtered by this screen's prefix, so only its five broadcast actions reach received.
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            }, filter(this.prefix));
        }

        /** Runs one intent on the manager's handler and returns the broadcasts it sent. */
        List<Intent> handle(String action, Object... extras) {
            // Extras come as name/value pairs, for example ("FILENAME", "list.json",
            // "MAX_AGE_MILLISECS", 0L) gives one String extra and one long extra. A value of any
            // other type is skipped.
            Intent intent = new Intent(this.prefix + "action." + action);
            for (int i = 0; i < extras.length; i += 2) {
                Object value = extras[i + 1];
                if (value instanceof String) intent.putExtra(EXTRA + extras[i], (String) value);
                // The casts unbox the value so the primitive putExtra overloads are chosen. The
                // resource ids passed as Object are boxed Integers and go in as int extras.
                if (value instanceof Long) intent.putExtra(EXTRA + extras[i], (long) (Long) value);
                if (value instanceof Integer) intent.putExtra(EXTRA + extras[i], (int) (Integer) value);
                if (value instanceof Boolean) intent.putExtra(EXTRA + extras[i], (boolean) (Boolean) value);
            }
            // Cleared before the run so the returned list holds only this intent's broadcasts.
            received.clear();
            // Called on the test thread, so the work is done when this returns; only broadcast
            // delivery is still queued.
            this.handler.apply(this.service).accept(intent);
            // LocalBroadcastManager.sendBroadcast delivers through the main looper, so idling it
            // runs the receivers before the copy is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // A copy, so the next handle's clear does not change what the caller holds.
            return new ArrayList<>(received);
        }

        /**
         * Joins each broadcast's name, with the prefix and "broadcast." stripped, plus "/" and its
         * STATUS extra when present, separated by spaces in arrival order. For example, one ERROR
         * with status ERROR_EXPANDING gives "ERROR/ERROR_EXPANDING", two plain broadcasts give
         * "PLAYLIST_EXPANDED PLAYLIST_SAVED", and an empty list gives "".
         */
        String only(List<Intent> broadcasts) {
            StringBuilder names = new StringBuilder();
            for (Intent intent : broadcasts) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                names.append(names.length() > 0 ? " " : "").append(intent.getAction().substring(this.prefix.length() + "broadcast.".length()))
                        .append(status != null ? "/" + status : "");
            }
            return names.toString();
        }
    }

    /**
     * Covers exactly the five broadcast names the tests expect. CATEGORY_DEFAULT is added because
     * an IntentFilter rejects an intent that carries a category the filter lacks.
     */
    private static IntentFilter filter(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * One Manager per screen, so each call creates three services and registers three receivers.
     * The first screen's slot methods are named Loaded and the other two Current.
     */
    private List<Manager> managers() {
        return Arrays.asList(
                new Manager("Audio455307", Audio455307_PlaylistManager.class, s -> ((Audio455307_PlaylistManager) s)::onHandleIntent,
                        Audio455307_PlaylistManager::setLoadedPlaylist, Audio455307_PlaylistManager::getLoadedPlaylist,
                        () -> Audio455307_PlaylistManager.readStatus(app)),
                new Manager("Audio455314", Audio455314_PlaylistManager.class, s -> ((Audio455314_PlaylistManager) s)::onHandleIntent,
                        Audio455314_PlaylistManager::setCurrentPlaylist, Audio455314_PlaylistManager::getCurrentPlaylist,
                        () -> Audio455314_PlaylistManager.readStatus(app)),
                new Manager("Audio455319", Audio455319_PlaylistManager.class, s -> ((Audio455319_PlaylistManager) s)::onHandleIntent,
                        Audio455319_PlaylistManager::setCurrentPlaylist, Audio455319_PlaylistManager::getCurrentPlaylist,
                        () -> Audio455319_PlaylistManager.readStatus(app)));
    }

    /**
     * The three bundled tracks from the Audio455307 resource arrays under key
     * "Audio455307/playlist"; every manager saves this same list.
     */
    private Playlist bundled() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.key = "Audio455307/playlist";
        return builder.withResources(app, R.array.Audio455307_track_files, R.array.Audio455307_track_titles,
                R.array.Audio455307_track_descriptions, R.array.Audio455307_track_types).build();
    }

    /**
     * Titles in list order via get(i), so two lists compare equal only with the same tracks in the
     * same order.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.get(i).title);
        }
        return titles;
    }

    /**
     * The slots are static, so a list left by one test would otherwise be seen by the next.
     */
    @After
    public void clearSlots() {
        Audio455307_PlaylistManager.setLoadedPlaylist(null);
        Audio455314_PlaylistManager.setCurrentPlaylist(null);
        Audio455319_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void saveThenLoadGivesTheSameTracksAndLoadReportsWhyItFailed() throws Exception {
        // An unclosed tracks array in the app's private files (mode 0), used below for the
        // ERROR_LOADING case.
        try (FileOutputStream out = app.openFileOutput("corrupt.json", 0)) {
            out.write("{\"timestamp\": 1, \"tracks\": [".getBytes());
        }
        for (Manager manager : managers()) {
            Playlist saved = bundled();
            manager.set.accept(saved);
            // A successful SAVE sends only PLAYLIST_SAVED, without a status extra.
            assertEquals("PLAYLIST_SAVED", manager.only(manager.handle("SAVE", "FILENAME", "list.json")));
            assertEquals(PlaylistStatus.SAVED, manager.status.get());

            // Emptying the slot makes the LOAD below read the file instead of returning the held
            // list.
            manager.set.accept(null);
            // With a max age of 0 the just-written file loads as FRESH; the STALE case needs a
            // positive age.
            assertEquals("PLAYLIST_LOADED", manager.only(manager.handle("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 0L)));
            assertEquals(PlaylistStatus.FRESH, manager.status.get());
            Playlist loaded = manager.get.get();
            assertEquals(titles(saved), titles(loaded));
            assertEquals("Audio455307", loaded.folder);
            assertEquals(AudioItem.Source.FILE, loaded.get(0).source);

            // Each failed LOAD sends PLAYLIST_NOT_LOADED with a status naming the reason:
            // NOT_FOUND, STALE or ERROR_LOADING.
            assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND", manager.only(manager.handle("LOAD", "FILENAME", "missing.json", "MAX_AGE_MILLISECS", 0L)));
            // Makes list.json at least 5 ms old, so the 1 ms limit on the next LOAD is exceeded.
            Thread.sleep(5);
            assertEquals("PLAYLIST_NOT_LOADED/STALE", manager.only(manager.handle("LOAD", "FILENAME", "list.json", "MAX_AGE_MILLISECS", 1L)));
            assertEquals("PLAYLIST_NOT_LOADED/ERROR_LOADING", manager.only(manager.handle("LOAD", "FILENAME", "corrupt.json", "MAX_AGE_MILLISECS", 0L)));
        }
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesOrReportsAnError() throws IOException {
        AppStart.registerBundledTracks(app);
        // One AudioService is shared by all three managers' rounds; each round gives it a new seed
        // list.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (Manager manager : managers()) {
            // SAVE_AFTER_EXPANDING makes EXPAND also write expanded.json, which the final LOAD of
            // each round reads back.
            Object[] arrays = {"FILES_RES_ID", R.array.Audio455307_track_files, "TITLES_RES_ID", R.array.Audio455307_track_titles,
                    "DESCRIPTIONS_RES_ID", R.array.Audio455307_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio455307_track_types,
                    "FILENAME", "expanded.json", "SAVE_AFTER_EXPANDING", true};
            manager.set.accept(null);
            // With an empty slot there is nothing to expand, so a single ERROR with status
            // ERROR_EXPANDING is sent.
            assertEquals("ERROR/ERROR_EXPANDING", manager.only(manager.handle("EXPAND", arrays)));

            // A one-track seed, "Night Tone", under the same key as the bundled list, is given to
            // the player and started, and the slot then holds the player's own list object.
            Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
            seed.key = "Audio455307/playlist";
            seed.addTracks(new String[]{"night_tone.wav"}, new String[]{"Night Tone"}, new String[]{""}, new String[]{"file"});
            player.setPlaylist(seed.build());
            player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
            manager.set.accept(player.getPlaylist());
            // Expanding sends PLAYLIST_EXPANDED first, then PLAYLIST_SAVED.
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", manager.only(manager.handle("EXPAND", arrays)));
            // The service playing a track of the seed goes on in the expanded list.
            assertSame(manager.get.get(), player.getPlaylist());
            assertEquals(PlaylistStatus.SAVED, manager.status.get());
            // Three titles, so the seed's Night Tone is not listed twice alongside the bundled
            // one.
            assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone"), titles(manager.get.get()));
            // The expanded list keeps the seed's key as its id.
            assertEquals("Audio455307/playlist", manager.get.get().id);

            manager.set.accept(null);
            // A LOAD without a MAX_AGE_MILLISECS extra still reads the saved expansion.
            assertEquals("PLAYLIST_LOADED", manager.only(manager.handle("LOAD", "FILENAME", "expanded.json")));
        }
    }

    @Test
    public void cancelTurnsALoadOrAnExpandIntoOneCancelledError() {
        for (Manager manager : managers()) {
            manager.set.accept(bundled());
            // Saving first means a LOAD would otherwise find list.json.
            manager.handle("SAVE", "FILENAME", "list.json");
            // On the fresh instance, CANCEL goes through onStartCommand rather than handle, and
            // that one cancel turns both the following LOAD and the following EXPAND into a single
            // ERROR each, with the matching status.
            manager.service = manager.create.get();
            Intent cancel = new Intent(manager.prefix + "action.CANCEL");
            manager.service.onStartCommand(cancel, 0, 1);
            assertEquals("ERROR/CANCELLED_LOADING", manager.only(manager.handle("LOAD", "FILENAME", "list.json")));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.get());
            manager.set.accept(bundled());
            assertEquals("ERROR/CANCELLED_EXPANDING", manager.only(manager.handle("EXPAND")));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.get());
        }
    }
}
