package com.elvovex.dj_feeling_good_remix_offline;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks X_KEY downloaded
 * with the file of X_PATH in X_AUDIO_CACHE_FILENAME, writes that file and replies SAVED, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.action.SET_DOWNLOADED";
	static final String BCAST_PREFIX = "com.elvovex.dj_feeling_good_remix_offline.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a reply.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(AudioCacheService.X_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(AudioCacheService.X_KEY);
		String path = intent.getStringExtra(AudioCacheService.X_PATH);
		String result = "ERROR";
		try {
			// The registered map, else the one in its file, else a new one
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					// A file that exists but can't be parsed goes to the outer catch and gives
					// ERROR, not a new map.
					cache = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the name is kept. filePath later rebuilds the path under the Music folder,
			// whatever directory X_PATH named.
			cache.setFileName(key, new File(path).getName());
			cache.setAvailable(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			// A map read from the file or newly made is written but never registered.
			AudioCacheSaver.write(this, filename, cache);
			result = "SAVED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		AudioCacheSaver.reply(this, BCAST_PREFIX + result, intent);
	}
}
