/*
 * Runs an Android service that keeps one current audio cache map, named by a file name, and drives
 * separate loader, saver, updater and downloader services by intents while listening for their
 * local broadcasts. Calls such as setCurrent, download, deleteCache and preload change the current
 * map and start the matching helper service. The receivers then fold each result back into the map
 * and rebroadcast it as an AudioCache event. Maps pass between services through a static registry
 * keyed by file name, and the names being saved and loaded stop the same job from starting twice.
 * Every state change stamps a time that decides whether the cache needs saving, and a count of
 * downloads in flight keeps the service in the foreground until the last one ends. onCreate must
 * run first, since it sets up the broadcast manager, notification channel and receivers the rest
 * relies on.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so bound clients can call its public methods directly through the
 * LocalBinder returned by onBind. The same download, delete, save and load operations can also be
 * requested by intent through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Name of the private preferences file that holds one "notfound_" flag per cache file name.
     * markNotFound sets a flag and preload reads it to skip names already known to be absent.
     */
    private final static String SHARED_PREFERENCES_NAME = "AudioCacheService";

    /**
     * Registry of maps by file name. It is static, so it outlives this service instance, and
     * helper services that receive only a file name in their intent can find the map by that name.
     * putCacheMap creates it lazily, so it stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache in use; empty until setCurrent. download() stamps it into each downloader
     * intent, and the downloader receiver compares the name that comes back with it to tell
     * whether a result belongs to this cache.
     */
    private String currentName = "";
    private String pendingName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the save in progress, or empty. startSave refuses a second save of the same name,
     * and the saver receiver ignores results for any other name, so only the most recently started
     * save is tracked.
     */
    private String savingName;
    /**
     * Name of the load in progress, or empty. loadCache skips a name equal to it. It is cleared
     * when the loader reports that name as cancelled, failed or not found, or as loaded while it
     * is still the current name.
     */
    private String loadingName;
    /**
     * URIs with a download started by download() or reported as downloading by the downloader. It
     * is null rather than empty when nothing is tracked, so every reader checks for null first.
     */
    private Set<String> downloadingFiles;
    /**
     * Downloads started by download() and not yet finished. It is raised once per started download
     * and lowered by finishDownload, which saves and leaves the foreground when it reaches zero.
     */
    private int pendingDownloads;

    /**
     * Set in onCreate. Every send method and every receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused. Each download start and progress event
     * changes its text and progress before building a new notification from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * When non-null, it receives each state change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheBinding.Callback externalCallback;
    /**
     * AudioCacheMap calls this with the outcome of a file deletion it ran. Success becomes a
     * DELETED broadcast. Failure becomes an ERROR broadcast whose message names the path and whose
     * FILE extra carries the URI.
     */
    private AudioCacheMap.Listener mapListener = (uri, path, success) -> {
        if (success) {
            sendDeleted(uri, path);
        } else {
            sendError(uri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starts as an empty map so calls that arrive before setCurrent have somewhere to record
     * state. onCreate gives it stateCallback, and switchTo later replaces it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Runs on every item state change in the current map. Stamping lastChangeMillis first is what
     * makes hasChanged report unsaved work, so a later saveIfChanged, or a save requested with
     * ONLY_IF_CHANGED, writes the map out.
     */
    private CacheBinding.Callback stateCallback = (uri, state) -> {
        lastChangeMillis = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.STATUS",
                state.name());
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILE",
                uri);
        broadcastManager.sendBroadcast(intent);
        if (externalCallback != null) {
            externalCallback.onStateChanged(uri, state);
        }
    };
    /**
     * When the saver reports SAVED, this is set to the start time of that save rather than its
     * end. Example: a change at 1000 ms, a save starting at 1200 ms, another change at 1300 ms,
     * SAVED at 1500 ms. lastSaveMillis becomes 1200, which is below 1300, so hasChanged stays true
     * and the later change is not lost.
     */
    private long lastSaveMillis;
    /**
     * Time of the last item state change, load or merge. hasChanged compares it against
     * lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Recorded by startSave just before it starts the saver, then copied into lastSaveMillis when
     * that save succeeds.
     */
    private long saveStartMillis;

    /**
     * All three values must be non-empty, otherwise nothing is started. The download broadcast's
     * extras are copied first, so the explicit filename, key and path put afterwards win over any
     * extras with the same names.
     */
    private void startSetDownloaded(String audioCacheFileName, String key, String path, Intent downloadedBroadcast) {
        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloadedBroadcast != null) {
                        // Copying first gives the updater extras such as AUTOPLAY and
                        // AUTOPLAY_INTENT that came with the download result.
                        intent.putExtras(downloadedBroadcast.getExtras());
                    }
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUDIO_CACHE_FILENAME",
                            audioCacheFileName);
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.KEY",
                            key);
                    intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PATH",
                            path);
                    // On Android O and later this starts the updater as a foreground service,
                    // which must then call startForeground itself. On older versions ContextCompat
                    // falls back to a plain startService.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Registers map under fileName, or removes the entry when map is null. A null or empty name is
     * ignored.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // The registry is created on first use only.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(fileName, map);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was ever registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Saves under currentName only, and only when a change is newer than the last completed save.
     * With an empty currentName, startSave returns without doing anything.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentName, cacheMap);
        }
    }

    /**
     * Writes a true "notfound_" flag for the name. apply puts the change into the in-memory
     * preferences at once and writes it to disk in the background, so a later preload sees the
     * flag straight away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                MODE_PRIVATE
        );
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Starts the saver for fileName with the given map. It returns without action for an empty
     * name, a null map, or a name already being saved. saveStartMillis is taken just before the
     * start, so every change from then on counts as unsaved.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMap == null) {
            return;
        }
        if (fileName.equals(savingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // Registration must come before the start, because the saver intent carries only the file
        // name.
        putCacheMap(fileName, cacheMap);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME",
                fileName);
        savingName = fileName;
        saveStartMillis = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Makes fileName the current cache. If no map is registered under the name, a fresh empty map
     * is registered and a load is started. If one is registered, it takes over this service's
     * listener and callback. When mergePrevious is true, the entries of the previous map are
     * merged into it.
     */
    private void switchTo(String fileName, boolean mergePrevious) {
        AudioCacheMap loadedCache = getCacheMap(fileName);
        if (loadedCache == null) {
            // With no map registered yet, an empty map takes over at once and the loader is
            // started to fill the name. When the loader reports LOADED for the current name,
            // switchTo runs again with mergePrevious true. If the registry then holds a different
            // map object, the entries gathered in the meantime are merged into it.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.callback = stateCallback;
            putCacheMap(fileName, cacheMap);
            loadCache(fileName);
        } else {
            // Rewiring the listener and callback makes a registered map report its state changes
            // and deletion results through this service, whoever registered it.
            loadedCache.listener = mapListener;
            loadedCache.callback = stateCallback;
            // The merge runs only when mergePrevious is true and the two maps are different objects.
            // setCurrent passes false when a named previous cache was just saved, so those entries
            // stay with their own file instead of being merged.
            if (mergePrevious && cacheMap != null && loadedCache != cacheMap) {
                loadedCache.mergeFrom(cacheMap);
            }
            // The found map replaces the current one whether or not a merge ran.
            cacheMap = loadedCache;
        }
        currentName = fileName;
    }

    /**
     * Uses strictly later, so a change stamped in the same millisecond the save started counts as
     * saved.
     */
    private boolean hasChanged() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Folds a preloaded cache into the current one, then retires its file. Returns false for an
     * empty name, the current name, or a name with no registered map. Otherwise it merges the
     * current map's entries into the registered one and makes that map current under currentName.
     * It then deletes the file, marks the name not found, drops its registry entry and returns
     * true.
     */
    private boolean mergeCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentName)) {
            return false;
        }
        AudioCacheMap loadedCache = getCacheMap(fileName);
        if (loadedCache != null) {
            if (loadedCache != null) {
                loadedCache.listener = mapListener;
                loadedCache.callback = stateCallback;
                // mergeFrom is skipped when both are the same object, so a map is never merged
                // into itself.
                if (loadedCache != cacheMap && cacheMap != null) {
                    loadedCache.mergeFrom(cacheMap);
                }
                cacheMap = loadedCache;
                // Putting it under currentName means the next save of the current name writes the
                // merged entries.
                putCacheMap(currentName, cacheMap);
            }
            // Delete merged into file.
            File file = getFileStreamPath(fileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(success -> {
                    // Don't care if it succeeded or not.
                }).execute(path);
            }
            // The flag makes later preload calls for this name return early instead of loading a
            // file that has just been deleted.
            markNotFound(this, fileName);
            // Removing the entry leaves the merged map reachable only under currentName.
            if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(fileName);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the loader for fileName with a plain startService. It ignores an empty name and a
     * name already loading. loadingName is set before the start, so a repeated request during the
     * load is dropped.
     */
    final void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME",
                fileName);
        loadingName = fileName;
        startService(intent);
        if (fileName.equals(pendingName)) {
            pendingName = "";
        }
    }

    /**
     * Saves the current map under fileName, which may differ from currentName. The SAVE_CACHE
     * action uses this to write the cache under another name.
     */
    private void saveTo(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Tells listeners the named cache was loaded or merged in. Callers send it only after the map
     * has been switched or merged.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME",
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load of the named cache.
     */
    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME",
                fileName);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Sends an ERROR broadcast with a message and, as FILE, whatever identifier the caller passes;
     * the callers here pass a URI.
     */
    final void sendError(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.ERROR_MESSAGE",
                errorMessage);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILE",
                fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no ERROR_MESSAGE extra. It is used where the
     * failing helper gave nothing more specific.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILE",
                "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the user from swiping the notification away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING broadcast for a URI that download() already
     * tracked adds nothing.
     */
    private void trackDownloading(String uri) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(uri);
    }

    /**
     * The set becomes null once it empties, which isDownloading and trackDownloading treat as the
     * empty state.
     */
    private void removeDownloading(String uri) {
        if (downloadingFiles != null) {
            downloadingFiles.remove(uri);
            if (downloadingFiles.isEmpty()) {
                downloadingFiles = null;
            }
        }
    }

    /**
     * Lowers the in-flight count. On reaching zero it saves any unsaved changes and leaves the
     * foreground, which removes the notification. The clamp stops extra finish events from driving
     * the count negative. With one download pending, two finish events give 0 and then -1, which
     * is reset to 0, and each of them runs the save check.
     */
    private void finishDownload() {
        pendingDownloads--;
        if (pendingDownloads <= 0) {
            pendingDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns the last path component, so "/music/a/song.mp3" gives "song.mp3". A backslash is
     * looked for only when there is no forward slash, so "C:\\x\\y.mp3" gives "y.mp3". A name
     * without separators comes back unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int slashPos = path.lastIndexOf('/');
        if (slashPos < 0) {
            slashPos = path.lastIndexOf('\\');
        }
        if (slashPos >= 0) {
            path = path.substring(slashPos + 1);
        }
        return path;
    }

    /**
     * Reports a finished download from uri to path to local listeners.
     */
    final void sendDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                uri);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a removed cache file. Both deleteCache and the map listener send it.
     */
    final void sendDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                uri);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH",
                path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null uri or when nothing is tracked, so callers need no null checks of
     * their own.
     */
    final boolean isDownloading(String uri) {
        return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
    }

    /**
     * Turns the saver's results into AudioCache broadcasts. Each branch ignores a result whose
     * name is not savingName; otherwise it clears savingName, so a later save of the same name can
     * start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                // This drops results for an earlier save whose name savingName no longer holds.
                if (fileName == null || !fileName.equals(savingName)) {
                    return;
                }
                // The save counts from its start, so a change made while it ran keeps hasChanged
                // true.
                lastSaveMillis = saveStartMillis;
                Intent savedIntent = new Intent();
                savedIntent.setAction(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME",
                        fileName);
                broadcastManager.sendBroadcast(savedIntent);
                savingName = "";
                // load pending cache when saving completes
                if (pendingName != null && pendingName.length() > 0) {
                    loadCache(pendingName);
                    pendingName = "";
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                final String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingName)) {
                    return;
                }
                // Cancellation leaves lastSaveMillis unchanged, so the changes still count as
                // unsaved.
                sendCancelled(fileName);
                savingName = "";
                // load pending cache when saving completes
                if (pendingName != null && pendingName.length() > 0) {
                    loadCache(pendingName);
                    pendingName = "";
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingName)) {
                    return;
                }
                // Failure also leaves lastSaveMillis alone, and the generic error carries no file
                // name.
                sendError();
                savingName = "";
                // load pending cache when saving completes
                if (pendingName != null && pendingName.length() > 0) {
                    loadCache(pendingName);
                    pendingName = "";
                }
            }
        }
    }

    /**
     * Handles the loader's results for both plain loads and the merge-and-delete loads started by
     * preload. The MERGE_AND_DELETE extra tells them apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.MERGE_AND_DELETE",
                        false);
                // A preloaded cache is merged into the current one. The change stamp afterwards
                // makes the merged contents count as unsaved, and LOADED is sent only when a map
                // was actually merged.
                if (mergeAndDelete) {
                    if (mergeCache(fileName)) {
                        lastChangeMillis = System.currentTimeMillis();
                        sendLoaded(fileName);
                    }
                } else {
                    // A load for a name that is no longer current is not applied. For the current
                    // name, switchTo with true carries over the entries recorded on the temporary
                    // map it set up while the load ran.
                    if (fileName.equals(currentName)) {
                        // Loaded cache becomes the current cache.
                        switchTo(fileName, true);
                        if (fileName.equals(pendingName)) {
                            pendingName = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        sendLoaded(fileName);
                        loadingName = "";
                    }
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                // Only the load being tracked is reported and cleared.
                if (fileName != null && fileName.equals(loadingName)) {
                    sendCancelled(fileName);
                    loadingName = "";
                }

            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.MERGE_AND_DELETE",
                        false);
                // Failed preloads end quietly, since loadingName never tracked them.
                if (mergeAndDelete) {
                    return;
                }
                String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingName)) {
                    sendError();
                    loadingName = "";
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.MERGE_AND_DELETE",
                        false);
                // A missing preload file is flagged, so preload will not ask for it again. A
                // missing file for a tracked load is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingName)) {
                        sendError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater that startSetDownloaded starts for downloads belonging to
     * another cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PATH");
                // Autoplay fires before the download is reported. A PendingIntent that was
                // cancelled in the meantime is ignored.
                if (intent.getBooleanExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY",
                        false)) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // fail silently
                        }
                    }
                }
                // The count is lowered only for keys this service tracks. An untracked key is
                // still reported as downloaded.
                if (isDownloading(key)) {
                    removeDownloading(key);
                    sendDownloaded(key, path);
                    finishDownload();
                } else {
                    sendDownloaded(key, path);
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.KEY");
                // Cancelled or failed updates release the count only for tracked keys and send no
                // broadcast of their own.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    finishDownload();
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String key = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    removeDownloading(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. sameCache is true when the download was started for the
     * cache that is current now, because download() stamps currentName into the intent. Results
     * for other caches are still applied when the current map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUDIO_CACHE_FILENAME");
            boolean sameCache = audioCacheFileName != null && audioCacheFileName.equals(currentName);
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
                // DOWNLOADING, PROGRESS, CANCELLED and ERROR all ignore a URI that belongs to
                // another cache and is not in the current map.
                if (uri == null || uri.length() <= 0 || (!sameCache && !cacheMap.contains(uri))) {
                    return;
                }
                String path = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH");
                // The URI is tracked here too. For one that download() already tracked, the set
                // keeps a single entry.
                cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                trackDownloading(uri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                        uri);
                downloadingIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH",
                        path);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            // A separate if is enough here, since one action string matches at most one branch.
            if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                // Unlike the other actions, DOWNLOADED for a foreign URI is not dropped, since it
                // still has to reach the updater further down.
                if (sameCache || cacheMap.contains(uri)) {
                    String path = intent.getStringExtra(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH");
                    // The item is recorded as saved and DOWNLOADED before any autoplay or
                    // broadcast.
                    cacheMap.setSaved(uri, true);
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY",
                            false)) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra(
                                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // fail silently
                            }
                        }
                    }
                    // finishing is computed before removeDownloading. Once the URI is removed,
                    // isDownloading would report false and the count would never be lowered.
                    boolean finishing = sameCache || isDownloading(uri);
                    removeDownloading(uri);
                    sendDownloaded(uri, path);
                    if (finishing) {
                        finishDownload();
                    }
                }
                // A result for another cache, or one with no cache name, goes to the updater.
                // startSetDownloaded starts it only when the cache name, URI and path are all
                // non-empty.
                if (!sameCache) {
                    String path = intent.getStringExtra(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH");
                    startSetDownloaded(audioCacheFileName, uri, path, intent);
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!sameCache && !cacheMap.contains(uri))) {
                    return;
                }
                long progressBytes = intent.getLongExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.PROGRESS_BYTES",
                        0L);
                long totalBytes = intent.getLongExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TOTAL_BYTES",
                        0L);
                String path = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH");
                // Only the file name is shown, not the full path.
                String text = path != null ? fileNameOf(path) : "";
                // The byte counts are narrowed to int for setProgress, so sizes above
                // Integer.MAX_VALUE, about 2 GiB, wrap. Because the notification id is shared with
                // startForeground, this replaces the foreground notification rather than adding a
                // new one.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!sameCache && !cacheMap.contains(uri))) {
                    return;
                }
                // The state becomes CANCELLED for any matching URI, but the count is lowered only
                // for the current cache or a tracked URI.
                cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                if (sameCache || isDownloading(uri)) {
                    removeDownloading(uri);
                    finishDownload();
                }
            } else if ("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String uri = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!sameCache && !cacheMap.contains(uri))) {
                    return;
                }
                // With a message, an ERROR broadcast carrying it is built here. Without one, the
                // generic error is sent. Either way the count is released under the same rule as
                // cancellation.
                cacheMap.setState(uri, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.ERROR_MESSAGE");
                if (message == null || message.length() <= 0) {
                    sendError();
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILE",
                            message);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                if (sameCache || isDownloading(uri)) {
                    removeDownloading(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Returns CacheItem.empty() when there is no map, which is the case after onDestroy sets it to
     * null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * False without a map.
     */
    public final boolean isCached(String uri) {
        if (cacheMap != null) {
            return cacheMap.isCached(uri);
        }
        return false;
    }

    /**
     * Returns "" without a map.
     */
    public final String getPath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getPath(uri);
        }
        return "";
    }

    /**
     * Reports whether the current map has any entry for uri, cached or not; false without a map.
     */
    public final boolean isTracked(String uri) {
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    /**
     * These setters do nothing without a map. With one, the map's callback reports each state
     * change.
     */
    public final void setState(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setSaved(String uri, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(uri, saved);
        }
    }

    /**
     * Makes fileName the current cache, and a repeated name does nothing. When a named cache was
     * current, it is re-registered and saved under its own name, and the new one is taken without
     * merging. When the current map had no name yet, its entries are merged into the new one.
     * Example: items recorded before any name, then setCurrent("a"), merges them into "a". A later
     * setCurrent("b") saves "a" and switches to "b" without merging.
     */
    public final void setCurrent(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        boolean replacingPrevious;
        if (cacheMap != null) {
            if (fileName.equals(currentName)) {
                return;
            }
            replacingPrevious = currentName != null && currentName.length() > 0;
            if (replacingPrevious) {
                putCacheMap(currentName, cacheMap);
                saveTo(currentName);
            }
        } else {
            // Without a map there is nothing to carry over. The merge in switchTo also needs a
            // non-null map.
            replacingPrevious = false;
        }
        switchTo(fileName, !replacingPrevious);
    }

    /**
     * Starts a merge-and-delete load for fileName. It returns early for an empty name, a name
     * flagged not found, or the current name. The loader's result later goes through mergeCache,
     * which folds the file into the current cache and deletes it.
     */
    public final void preload(final String fileName) {
        boolean notFound;
        if (fileName.length() > 0) {
            SharedPreferences prefs =
                    fileName.length() > 0
                            ? getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE)
                            : null;
            notFound = prefs != null && prefs.getBoolean("notfound_" + fileName, false);
        } else {
            return;
        }
        if (notFound || fileName.equals(currentName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME",
                fileName);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.MERGE_AND_DELETE",
                true);

        startService(intent);
    }

    /**
     * Returns false when nothing is removed: no map, an empty URI, caching not allowed, or an item
     * that is not cached. Returns true when the deletion is done or has been started.
     */
    public final boolean deleteCache(String uri) {
        if (
                cacheMap == null ||
                        uri == null || uri.length() <= 0 ||
                        !CachePreferences.isAllowed() ||
                        !cacheMap.isCached(uri)) {
            return false;
        }
        String path = cacheMap.getPath(uri);
        // An item with no path counts as deleted, and its state does not change.
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        // A file that is already gone is reset at once, without a DELETED broadcast.
        if (!file.exists()) {
            cacheMap.setSaved(uri, false);
            cacheMap.setState(uri, CacheItem.CacheState.READY);
            return true;
        }
        // The item is reset only after the delete reports success. A failure leaves it marked
        // saved and sends an error naming the path.
        new FileDeleteTask(success -> {
            if (success) {
                cacheMap.setSaved(uri, false);
                cacheMap.setState(uri, CacheItem.CacheState.READY);
                sendDeleted(uri, path);
            } else {
                sendError(uri, getString(R.string.unable_to_delete_file, path));
            }
        }).execute(path);
        return true;
    }

    /**
     * Downloads with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Starts a download of uri into the current cache. Returns true when the URI is already
     * tracked, when the file is already cached, or when a new download starts. Returns false for
     * no map, an empty URI, or caching not allowed.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isDownloading(uri)) {
            return true;
        }
        // The notification is built before the argument checks, but it is posted only if a
        // download really starts.
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();

        if (cacheMap == null ||
                uri == null ||
                uri.length() <= 0
        ) {
            return false;
        }
        // With overwrite false, a cached item whose file still exists is set READY and reported as
        // ALREADY_IN_CACHE instead of being downloaded again. If the file has gone, the download
        // goes ahead.
        if (!overwrite &&
                cacheMap.isCached(uri)
        ) {
            String path = cacheMap.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setState(uri, CacheItem.CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction(
                        "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                        uri);
                cachedIntent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH",
                        path);
                broadcastManager.sendBroadcast(cachedIntent);
                return true;
            } else {
                // proceed with download
            }
        }
        if (!CachePreferences.isAllowed()) {
            return false;
        }
        // The count is raised and the service moved to the foreground only after the checks
        // above, so each raise is brought back down by the downloader's finish event.
        pendingDownloads++;

        // startForeground runs on every download that is started, reusing one notification id.
        // Repeated downloads update the same notification rather than stacking new ones.
        startForeground(R.id.audio_download_notification, notification);

        // Create the media files directory.
        cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
        // The directory is created before the path is made and handed to the downloader. mkdirs
        // returns false when the directory already exists, and that result is ignored.
        File fileDirectory = new File(cacheMap.getDirectory());
        //noinspection ResultOfMethodCallIgnored
        fileDirectory.mkdirs();
        // The new path is stored in the map, so the downloader's TO_PATH and later getPath calls
        // agree.
        String path = cacheMap.makePath(uri);
        cacheMap.setPath(uri, path);

        // The extras tell the downloader to accept audio, reject HTML, and which cache and time
        // the request belongs to. The cache name comes back in the downloader's broadcasts and
        // drives the sameCache test.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                uri);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TO_PATH",
                cacheMap.getPath(uri));
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.ACCEPT_HEADER",
                "audio/*");
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY",
                autoplay);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUDIO_CACHE_FILENAME",
                currentName);
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TIMESTAMP",
                System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
            intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY_INTENT",
                    autoplayPendingIntent);
        }
        intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.OVERWRITE",
                false);
        // Reject HTML responses.
        ArrayList<String> rejectMime = new ArrayList<>();
        rejectMime.add("text/html");
        intent.putStringArrayListExtra(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.UNACCEPTABLE_MIME_TYPES",
                rejectMime);
        startService(intent);

        // Tracking makes repeated calls for the same URI return early until the download ends.
        trackDownloading(uri);

        return true;
    }

    /**
     * Sends a cancel request to the downloader only for an item that is QUEUED or DOWNLOADING. The
     * CANCELLED broadcast handled by FileDownloaderReceiver then sets the state and releases the
     * count.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null ||
                uri == null ||
                uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI",
                    uri);
            intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.TIMESTAMP",
                    System.currentTimeMillis());
            intent.putExtra("com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUDIO_CACHE_FILENAME",
                    currentName);
            startService(intent);
        }
    }

    /**
     * Each bind returns a new LocalBinder around this service, through which clients use the
     * CacheBinding methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Order matters here. broadcastManager and notificationManager come first because the channel
     * setup and receiver registration use them. The channel is created only on Android O and
     * later, where notifications on "audio_cache" need it. It has low importance, is hidden on the
     * lock screen, and shows no badge, lights or vibration.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW
                    );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // An empty placeholder map is replaced with a map owned by this service, which then gets
        // stateCallback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.callback = stateCallback;

        // Each receiver is registered once, guarded by its field, and removed again in onDestroy.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clearing the names starts the service with no save or load in progress.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters every receiver, saves unsaved changes while cacheMap is still set, then detaches
     * the map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is nulled, since the save reads it.
        saveIfChanged();
        // The map can stay in the static registry after the service is gone. Its callback and
        // listener are cleared so it stops calling into this instance.
        if (cacheMap != null) {
            cacheMap.callback = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches intent actions. START only starts the service. SAVE_CACHE and LOAD_CACHE fall
     * back to currentName when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only
     * unsaved changes. DOWNLOAD and DELETE forward to download and deleteCache, and SET_ITEM does
     * nothing here. START_NOT_STICKY means the system does not recreate the service after killing
     * it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.START")) {
        } else if (action.equals(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentName != null && currentName.length() > 0
            ) {
                // Save under the name of the current cache
                fileName = currentName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.ONLY_IF_CHANGED",
                    false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || hasChanged()) {
                saveTo(fileName);
            }

        } else if (action.equals(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.LOAD_CACHE")
        ) {
            String fileName = intent.getStringExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentName != null && currentName.length() > 0
            ) {
                // Load under the name of the current cache
                fileName = currentName;
            }
            loadCache(fileName);
        } else if (action.equals(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.SET_ITEM")) {
        } else if (action.equals(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY",
                    false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra(
                            "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals(
                "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra(
                    "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FROM_URI");
            deleteCache(uri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
