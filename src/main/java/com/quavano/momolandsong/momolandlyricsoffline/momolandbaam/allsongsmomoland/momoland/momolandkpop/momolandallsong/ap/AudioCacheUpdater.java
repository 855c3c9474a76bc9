package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file, else a new file), saves it, and broadcasts SAVED,
 * CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + "extra.KEY";
    private static final String EXTRA_PATH = PREFIX + "extra.PATH";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent sets it on the
     * worker thread.
     */
    private volatile CacheTask cacheTask;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it enters the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancelling the running load or save lets the worker stop early; it then broadcasts
        // CANCELLED.
        CacheTask task = this.cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        CacheTask task = new CacheTaskImpl();
        this.cacheTask = task;
        // Stays ERROR when the load or save throws an IOException, and the broadcast is still
        // sent.
        String outcome = "ERROR";
        try {
            // A map already registered under this file name is updated in place instead of being
            // read from disk.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    map.load(this, fileName, task);
                } catch (FileNotFoundException e) {
                    // The cache file does not exist yet: it is written with this one item.
                }
            }
            // A cancel during the load skips the write, so a partly read map is never saved over
            // the file.
            if (task.isCancelled()) {
                outcome = "CANCELLED";
            } else {
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setSaved(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // save returns false when the task was cancelled while writing.
                outcome = map.save(this, fileName, task) ? "SAVED" : "CANCELLED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.cacheTask = null;
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so that receivers can tell which KEY and PATH the reply
        // is for.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
