package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered in AudioCacheService under FILENAME to that file, then broadcasts
 * SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String BROADCAST = PREFIX + "AudioCacheSaver.broadcast.";

    private volatile CacheTask cacheTask;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a cache worker (saver or updater) in the foreground with a quiet notification in the
     * channel AudioCacheService creates, under an id of the worker's own.
     */
    static void enterForeground(Service service) {
        // The id comes from the class name, so the saver and the updater each keep their own
        // notification. A repeat start updates the same one.
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /** Started with startForegroundService, so it enters the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super on every start, so the service is in the foreground in time after
        // startForegroundService.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save still running when the service is destroyed sees the cancel and returns false.
        CacheTask task = this.cacheTask;
        if (task != null) {
            task.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // The outcome stays ERROR when no map is registered under the name or the save throws.
        String outcome = "ERROR";
        if (map != null) {
            CacheTask task = new CacheTaskImpl();
            this.cacheTask = task;
            try {
                outcome = map.save(this, fileName, task) ? "SAVED" : "CANCELLED";
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared so a later onDestroy does not cancel a task that has finished.
            this.cacheTask = null;
        }
        // For example, a successful save sends the action PREFIX +
        // "AudioCacheSaver.broadcast.SAVED".
        Intent result = new Intent(BROADCAST + outcome);
        // An intent's categories must all be in the receiver's filter, so receivers must list
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
