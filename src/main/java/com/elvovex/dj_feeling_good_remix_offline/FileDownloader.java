/*
 * The cancelled set is the only state shared between the main thread, where onStartCommand adds
 * source URIs, and the worker thread, where onHandleIntent removes them before a request starts
 * and after each read. A request passes its checks in order (pending cancel, existing target, HTTP
 * status, content type) before any byte is written. Each outcome goes out through
 * AudioCacheSaver.reply with the request's own extras, so the receiver can tell which request it
 * answers.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches X_FROM_URI into X_TO_PATH, one request at a time, through a temporary file beside it.
 * Replies DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 * A CANCEL is acted on in onStartCommand, so that it reaches a queued or running download.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.elvovex.dj_feeling_good_remix_offline.FileDownloader.action.CANCEL";
	static final String BCAST_PREFIX = "com.elvovex.dj_feeling_good_remix_offline.FileDownloader.broadcast.";
	/**
	 * A PROGRESS reply goes out once at least this many bytes have been written since the last
	 * one; with 8192-byte reads that is about every eighth read, at 65536, 131072 and so on.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	/**
	 * It is concurrent because it is filled on the main thread and drained on the worker thread.
	 * An entry stays until a request for the same URI removes it, either before starting or during
	 * the read loop.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The URI is recorded before super queues the intent, so a running download sees it at its
		// next read. The cancel intent itself still reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(AudioCacheService.X_FROM_URI);
			if (fromUri != null)
				cancelled.add(fromUri);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void reply(String result, Intent request) {
		AudioCacheSaver.reply(this, BCAST_PREFIX + result, request);
	}

	/**
	 * Copying the request puts the message on the copy and keeps the caller's intent unchanged.
	 */
	private void replyError(String message, Intent request) {
		AudioCacheSaver.reply(this, BCAST_PREFIX + "ERROR",
				new Intent(request).putExtra(AudioCacheService.X_ERROR_MESSAGE, message));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;
		String fromUri = intent.getStringExtra(AudioCacheService.X_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.X_TO_PATH);
		// A cancel that arrived while this request was still queued ends it here without opening a
		// connection.
		if (cancelled.remove(fromUri)) {
			reply("CANCELLED", intent);
			return;
		}
		File target = new File(toPath);
		// Without X_OVERWRITE, an existing target counts as done and no network request is made.
		if (!intent.getBooleanExtra(AudioCacheService.X_OVERWRITE, false) && target.exists()) {
			reply("DOWNLOADED", intent);
			return;
		}
		// Bytes go to toPath plus ".part" and are renamed only when complete, so the target path
		// never holds a partial file.
		File temp = new File(toPath + ".part");
		HttpURLConnection connection = null;
		boolean stopped = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.X_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code >= 400) {
				replyError("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri, intent);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.X_UNACCEPTABLE_MIME_TYPES);
			// Only the media type is compared, without parameters and lowercased: "Text/HTML;
			// charset=utf-8" becomes "text/html". The list entries must therefore be lowercase to
			// match.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				replyError("Unacceptable content type " + type + ": " + fromUri, intent);
				return;
			}
			// This is -1 when the server sends no length, and it is passed on as is in
			// X_TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			reply("DOWNLOADING", intent);
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				long done = 0, reported = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					// The check comes after a read returns and before the bytes are written. A
					// cancel made while read is blocked takes effect only when the next chunk or
					// end of stream arrives.
					if (cancelled.remove(fromUri)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= PROGRESS_STEP) {
						reported = done;
						AudioCacheSaver.reply(this, BCAST_PREFIX + "PROGRESS", new Intent(intent)
								.putExtra(AudioCacheService.X_PROGRESS_BYTES, done)
								.putExtra(AudioCacheService.X_TOTAL_BYTES, total));
					}
				}
			}
			if (stopped) {
				temp.delete();
				reply("CANCELLED", intent);
			} else if (temp.renameTo(target)) {
				reply("DOWNLOADED", intent);
			} else {
				// Throwing here sends a failed rename through the same catch as other I/O errors,
				// which deletes the part file and replies ERROR.
				throw new IOException("Unable to write " + toPath);
			}
		} catch (IOException e) {
			temp.delete();
			replyError(e.toString(), intent);
		} finally {
			// This runs on every path, including the early returns after an HTTP error or a
			// refused content type.
			if (connection != null)
				connection.disconnect();
		}
	}
}
