/*
 * Exercises AudioCacheService against a local HTTP server (TestHttp), recording the action suffix
 * of every cache broadcast in events. Services the code starts are not run by Robolectric on their
 * own. runStartedServices therefore pulls each intent off the application's queue:
 * AudioCacheService intents go to the one bound instance, and every other service gets a fresh
 * instance whose onHandleIntent runs on the test thread. Some tests instead run FileDownloader or
 * AudioCacheLoader by hand to control timing. State that survives a new service instance is
 * whatever the code keeps outside it, such as the static cache map and saved files.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix from which every action and extra name below is built.
     */
    private static final String Q = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.";

    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the part after "AudioCache.broadcast.", so events read like "DOWNLOADED".
            events.add(intent.getAction().substring((Q + "AudioCache.broadcast.").length()));
        }
    };
    private Application app;
    private TestHttp http;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Set before startService creates the service, and applied to every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        this.app = RuntimeEnvironment.getApplication();
        this.http = new TestHttp();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(Q + "AudioCache.broadcast." + event);
        }
        // A filter rejects any intent carrying a category the filter lacks, so the default
        // category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.recorder, filter);
        startService();
    }

    @After
    public void tearDown() {
        // The server is closed last, after the service and receiver are gone.
        this.controller.destroy();
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.recorder);
        this.http.close();
    }

    /** A new cache service instance, reached through its binder as the activity reaches it. */
    private void startService() {
        this.controller = Robolectric.buildService(AudioCacheService.class).create();
        // The instance comes from LocalBinder.serviceReference, so the tests act on the object a
        // bound client would get.
        this.service = (AudioCacheService) ((LocalBinder<?>) this.controller.get().onBind(new Intent())).serviceReference.get();
    }

    private static Intent cacheAction(String action, String url) {
        // The URL goes in the FROM_URI extra.
        return new Intent(Q + "AudioCache.action." + action).putExtra(Q + "extra.FROM_URI", url);
    }

    /** Runs the services the app started, each as Android would, until none is left. */
    private void runStartedServices() throws Exception {
        // idle() always returns true; it sits in the loop condition so the main looper drains
        // before each queue check, which lets work the last service posted start further services.
        // The loop ends when the queue is empty.
        for (Intent next; idle() && (next = shadowOf(this.app).getNextStartedService()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            // The cache service's state lives in the bound instance, so its intents go there, with
            // flags 0 and startId 1, instead of to a new instance.
            if (type == AudioCacheService.class) {
                this.service.onStartCommand(next, 0, 1);
                continue;
            }
            // Other services are created, given onHandleIntent synchronously through reflection,
            // and then destroyed. getDeclaredMethod only finds the method if the service class
            // itself declares it.
            ServiceController<? extends Service> started = Robolectric.buildService(type, next).create();
            Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(started.get(), next);
            started.destroy();
        }
    }

    private static boolean idle() {
        // Runs every task that is due on the main looper; returning true lets it sit inside loop
        // conditions.
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** Waits for work done on other threads (the file delete task) and its main-thread reply. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, draining the looper each round so results
        // posted back to the main thread get to run. If the condition is still false at the end,
        // the test fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void download(String url) throws Exception {
        this.service.onStartCommand(cacheAction("DOWNLOAD", url), 0, 1);
        runStartedServices();
    }

    private static byte[] audio(int size) {
        byte[] body = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes, and bodies of 5000
        // and 70000 bytes differ.
        new Random(size).nextBytes(body);
        return body;
    }

    @Test
    public void downloadKeepsTheFileOnceAndRefusesPagesAndMissingFiles() throws Exception {
        // The whole 70000-byte body must reach the cached file byte for byte.
        byte[] body = audio(70000);
        String url = this.http.serve("/song.mp3", 200, "audio/mpeg", body);
        download(url);
        CacheItem item = this.service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(this.service.isCached(url));
        assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(List.of("DOWNLOADED"), this.events);

        // Downloading a cached URL again starts no service, reports ALREADY_IN_CACHE only after an
        // idle, and leaves no download notification.
        this.service.onStartCommand(cacheAction("DOWNLOAD", url), 0, 1);
        assertNull(shadowOf(this.app).getNextStartedService());
        idle();
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE"), this.events);
        NotificationManager notifications = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // page is served as text/html even though its path ends in .mp3, and missing was never
        // registered with the server. Both must end in ERROR, with no file left at getPath.
        String page = this.http.serve("/page.mp3", "text/html", "<html>login</html>");
        String missing = this.http.url("/missing.mp3");
        for (String bad : new String[]{page, missing}) {
            this.events.clear();
            download(bad);
            assertEquals(List.of("ERROR"), this.events);
            assertEquals(CacheItem.CacheState.ERROR, this.service.getItem(bad).state);
            assertFalse(this.service.isCached(bad));
            assertFalse(new File(this.service.getPath(bad)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = this.http.serve("/song.mp3", 200, "audio/mpeg", audio(5000));
        download(url);
        File file = new File(this.service.getPath(url));
        assertTrue(file.exists());

        // The delete runs off the main thread, hence the wait for DELETED. The entry stays in the
        // map, returned to READY.
        this.service.onStartCommand(cacheAction("DELETE", url), 0, 1);
        await(() -> this.events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(this.service.isCached(url));
        assertEquals(CacheItem.CacheState.READY, this.service.getItem(url).state);
    }

    @Test
    public void savedCacheIsLoadedBackByANewServiceInstance() throws Exception {
        String url = this.http.serve("/song.mp3", 200, "audio/mpeg", audio(5000));
        // setCurrent names the cache file and starts a service, which runStartedServices then
        // runs.
        this.service.setCurrent("audio_cache.dat");
        runStartedServices();
        download(url);
        this.events.clear();
        // SAVE_CACHE writes the map to the app's private files under the current name.
        this.service.onStartCommand(new Intent(Q + "AudioCache.action.SAVE_CACHE"), 0, 1);
        runStartedServices();
        assertEquals(List.of("SAVED"), this.events);
        assertTrue(this.app.getFileStreamPath("audio_cache.dat").exists());

        // A new process: the old instance is gone and no map is left in memory.
        this.controller.destroy();
        // Runs any services the destroyed instance started on its way out.
        runStartedServices();
        // Drops the in-memory map kept under this name, so the new instance can only learn of the
        // URL by reading the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startService();
        // Before setCurrent loads the file, the new instance knows nothing of the URL.
        assertFalse(this.service.isCached(url));
        this.service.setCurrent("audio_cache.dat");
        runStartedServices();
        assertTrue(this.events.contains("LOADED"));
        assertTrue(this.service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, this.service.getItem(url).state);
        assertTrue(new File(this.service.getPath(url)).exists());
    }

    @Test
    public void preloadMergesAnotherCacheFileAndDeletesIt() throws Exception {
        // An entry in the current map, which must survive the merge.
        this.service.setSaved("http://a/current.mp3", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("http://a/other.mp3", "/other.mp3");
        other.setState("http://a/other.mp3", CacheItem.CacheState.DOWNLOADED);
        // Writes the other map to the app's files under Audio455307_cache.dat, the name preload
        // reads.
        assertTrue(other.save(this.app, "Audio455307_cache.dat", new CacheTaskImpl()));
        File file = this.app.getFileStreamPath("Audio455307_cache.dat");

        // preload merges the file into the current map and then deletes it on another thread,
        // hence the wait. Exactly one LOADED is expected.
        this.service.preload("Audio455307_cache.dat");
        runStartedServices();
        await(() -> !file.exists());
        assertEquals(List.of("LOADED"), this.events);
        assertTrue(this.service.isCached("http://a/current.mp3"));
        assertEquals("/other.mp3", this.service.getItem("http://a/other.mp3").path);
        assertTrue(this.service.isCached("http://a/other.mp3"));

        // A name preloaded once is not loaded again, even though its file is now gone.
        this.service.preload("Audio455307_cache.dat");
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void missingPreloadFileIsNotAskedForAgain() throws Exception {
        // Even a missing file starts a loader the first time; peek leaves that intent queued for
        // runStartedServices.
        this.service.preload("gone.dat");
        assertNotNull(shadowOf(this.app).peekNextStartedService());
        runStartedServices();
        this.service.preload("gone.dat");
        assertNull(shadowOf(this.app).getNextStartedService());
    }

    @Test
    public void loaderAnswersItsCancelIntentAndALoadStoppedByDestroy() throws Exception {
        // The loader reports its own errors under an AudioCacheLoader action prefix, separate from
        // the cache broadcasts.
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Q + "AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getAction());
            }
        }, filter);
        // The cancel intent, without extras, is queued for the handler as well.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent(Q + "AudioCacheLoader.action.CANCEL"));
        // After the looper drains, the cancel intent must have produced exactly one loader error.
        idle();
        assertEquals(1, errors.size());

        // setCurrent queues a load intent, which is taken off the queue here and run by hand
        // below.
        this.service.setCurrent("loading.dat");
        Intent load = shadowOf(this.app).getNextStartedService();
        File pipe = this.app.getFileStreamPath("loading.dat");
        // A named pipe made with the host's mkfifo keeps the loader blocked until the test writes,
        // which lets destroy land in the middle of the load.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class).create();
        List<Throwable> failures = new ArrayList<>();
        // The loader blocks on the pipe, so it runs on its own thread. Exceptions are collected,
        // because a throw on that thread would not fail the test.
        Thread worker = new Thread(() -> {
            try {
                loader.get().onHandleIntent(load);
            } catch (RuntimeException e) {
                failures.add(e);
            }
        });
        worker.start();
        // Opening the pipe waits until the loader has opened it; the loader is destroyed mid-load.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            // Destroys the loader while it is reading; the 4 bytes and the close then let the
            // blocked read finish. The load must end without an exception and broadcast CANCELLED.
            loader.destroy();
            out.write(new byte[4]);
        }
        worker.join();
        idle();
        assertEquals(List.of(), failures);
        assertEquals(List.of("CANCELLED"), this.events);
    }

    @Test
    public void cancelledDownloadsEndAndTheLastOneTakesTheNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) this.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] urls = {this.http.serve("/a.mp3", 200, "audio/mpeg", audio(5000)),
                this.http.serve("/b.mp3", 200, "audio/mpeg", audio(5000))};
        List<Intent> requests = new ArrayList<>();
        for (String url : urls) {
            // Each DOWNLOAD queues a request, which is kept aside so the downloader can handle it
            // after the cancel.
            this.service.onStartCommand(cacheAction("DOWNLOAD", url), 0, 1);
            requests.add(shadowOf(this.app).getNextStartedService());
        }
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        for (int i = 0; i < urls.length; i++) {
            // The download notification stays up while any download is still pending.
            assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
            this.service.cancelDownload(urls[i]);
            // cancelDownload queues an intent, which goes to the downloader's onStartCommand with
            // startId i+1 before the matching request is handled, so the request ends CANCELLED
            // and leaves no file.
            downloader.withIntent(shadowOf(this.app).getNextStartedService()).startCommand(0, i + 1);
            downloader.get().onHandleIntent(requests.get(i));
            idle();
            assertEquals(CacheItem.CacheState.CANCELLED, this.service.getItem(urls[i]).state);
            assertFalse(new File(this.service.getPath(urls[i])).exists());
        }
        // Once the last download has ended, the notification is removed.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        downloader.destroy();
    }
}
