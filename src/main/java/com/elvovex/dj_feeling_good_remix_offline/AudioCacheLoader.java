package com.elvovex.dj_feeling_good_remix_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the app's private cache file X_FILENAME into a new map, registers it and replies LOADED;
 * FILE_NOT_FOUND for a missing file and ERROR for one that can't be read.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * The reply action is this prefix plus LOADED, FILE_NOT_FOUND or ERROR; a receiver has to
	 * register every full name it wants.
	 */
	static final String BCAST_PREFIX = "com.elvovex.dj_feeling_good_remix_offline.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the app's private cache file of the given name.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
		// Try-with-resources closes the reader and the file stream under it, even when parsing
		// throws.
		try (Reader reader = new InputStreamReader(context.openFileInput(filename),
				StandardCharsets.UTF_8)) {
			return AudioCacheMap.read(reader, AudioCacheService.getDefaultCacheSize());
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.X_FILENAME);
		String result;
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// A reply goes out on every path. It carries the request's extras, so the receiver can
		// tell which file it is about.
		AudioCacheSaver.reply(this, BCAST_PREFIX + result, intent);
	}
}
