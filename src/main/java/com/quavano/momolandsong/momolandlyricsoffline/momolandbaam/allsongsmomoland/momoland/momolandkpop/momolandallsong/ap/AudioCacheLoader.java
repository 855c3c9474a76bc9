/*
 * Loads an audio cache map from a named file on the IntentService worker thread and hands it to
 * AudioCacheService, then reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR as a local broadcast.
 * Every result broadcast copies the request intent's extras, so receivers can match the result to
 * their request. A CANCEL intent, handled on the main thread in onStartCommand, cancels the task
 * held in the volatile field and stops the service; onDestroy cancels it too.
 */
package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	private static final String EXTRA_FILENAME = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.extra.FILENAME";
	private static final String PREFIX = "com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap.AudioCacheLoader.";
	private static final String ACTION_CANCEL_CACHE_LOADING = PREFIX + "action.CANCEL";
	private static final String BROADCAST_CACHE_CANCELLED = PREFIX + "broadcast.CANCELLED";
	private static final String BROADCAST_CACHE_LOADED = PREFIX + "broadcast.LOADED";
	private static final String BROADCAST_CACHE_FILE_NOT_FOUND = PREFIX + "broadcast.FILE_NOT_FOUND";
	private static final String BROADCAST_CACHE_ERROR = PREFIX + "broadcast.ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy on the main
	 * thread cancel it.
	 */
	private volatile CacheTask cacheTask;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		if(cacheTask != null) {
			cacheTask.cancel();
			cacheTask = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);

		// A missing or empty filename is reported as ERROR without any load being attempted.
		if(filename == null || filename.length() <= 0) {
			Intent i = new Intent();
			i.setAction(BROADCAST_CACHE_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			if(intent != null && intent.getExtras() != null) {
				i.putExtras(intent.getExtras());
			}

			broadcastManager.sendBroadcast(i);
			return;
		}

		// Assigned before loading so a cancel intent handled on the main thread can reach it. The
		// worker keeps its own reference, since onDestroy clears the field.
		final CacheTask task = new CacheTaskImpl();
		cacheTask = task;

		try {
			final AudioCacheMap audioCache = new AudioCacheMap(null);
			audioCache.load(this, filename, task);

			// The task is checked after load returns; a cancelled map is never handed to
			// AudioCacheService, even if it finished loading.
			if(task.isCancelled()) {
				Intent i = new Intent();
				i.setAction(BROADCAST_CACHE_CANCELLED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				if(intent != null) {
					i.putExtras(intent.getExtras());
				}

				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}

			// The map is registered before the LOADED broadcast, so receivers can fetch it as soon
			// as they hear of it.
			AudioCacheService.putCacheMap(filename, audioCache);

			{
				Intent i = new Intent();
				i.setAction(BROADCAST_CACHE_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);

				if(intent != null) {
					i.putExtras(intent.getExtras());
				}

				broadcastManager.sendBroadcast(i);
			}
		}
		catch(FileNotFoundException fnf) {
			Intent i = new Intent();
			i.setAction(BROADCAST_CACHE_FILE_NOT_FOUND);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			if(intent != null) {
				i.putExtras(intent.getExtras());
			}

			broadcastManager.sendBroadcast(i);
		}
		catch(IOException ioe) {
			ioe.printStackTrace();

			Intent i = new Intent();
			i.setAction(BROADCAST_CACHE_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			if(intent != null) {
				i.putExtras(intent.getExtras());
			}

			broadcastManager.sendBroadcast(i);
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();

			// Cancelling here on the main thread reaches a load that the worker thread is running
			// right now.
			if(action != null && action.equals(ACTION_CANCEL_CACHE_LOADING)) {
				if(cacheTask != null) {
					cacheTask.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
