package com.elvovex.dj_feeling_good_remix_offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache registered under X_FILENAME to the app's private file of that name, and replies
 * SAVED, or ERROR when no cache is registered under that name or the write fails.
 */
public class AudioCacheSaver extends IntentService {
	static final String BCAST_PREFIX = "com.elvovex.dj_feeling_good_remix_offline.AudioCacheSaver.broadcast.";
	/**
	 * AudioCacheUpdater uses the same ID, so the two services share one notification slot.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The plain notification that the cache's writers show while they run in the foreground.
	 */
	static Notification foregroundNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	/**
	 * Writes the cache to the app's private file of the given name.
	 */
	static void write(Context context, String filename, AudioCacheMap cache)
			throws IOException, JSONException {
		// MODE_PRIVATE replaces the file's contents rather than appending; the writer closes the
		// stream on every path.
		try (Writer writer = new OutputStreamWriter(
				context.openFileOutput(filename, MODE_PRIVATE), StandardCharsets.UTF_8)) {
			cache.write(writer);
		}
	}

	/**
	 * Broadcasts the reply with every extra of the request.
	 */
	static void reply(Context context, String action, Intent request) {
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// All the request's extras, X_FILENAME among them, are copied, so receivers can match the
		// reply to its request.
		reply.putExtras(request);
		// A local broadcast reaches only receivers in this process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Foreground for the service's whole life. IntentService stops itself when its queue is
		// empty, and the notification goes with it.
		startForeground(NOTIFICATION_ID, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.X_FILENAME);
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// Stays ERROR when no cache is registered under filename, or when the write throws.
		String result = "ERROR";
		if (cache != null) {
			try {
				write(this, filename, cache);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		reply(this, BCAST_PREFIX + result, intent);
	}
}
