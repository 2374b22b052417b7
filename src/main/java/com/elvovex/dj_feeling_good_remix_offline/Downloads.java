package com.elvovex.dj_feeling_good_remix_offline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The screens' client of {@link AudioCacheService}: it binds to the service, keeps the index in one
 * cache file, and tells each download's listener how the download ended.
 */
public class Downloads implements ServiceConnection, StatusListener.StatusCallback {
	/**
	 * Name of the one cache file that every Downloads selects on the service as soon as it binds.
	 */
	static final String CACHE_FILE = "audio_cache.json";

	public interface DownloadListener {
		void onDownloadFinished(DownloadResult result);

		// -1 an error, -2 cancelled, -3 not started
		void onDownloadStatus(String url, int status);
	}

	private final Context context;
	/**
	 * One listener per URL: a second download of the same URL replaces the earlier listener, which
	 * then hears nothing.
	 */
	private final Map<String, DownloadListener> listeners = new HashMap<>();
	private AudioCacheService service;

	public Downloads(Context context) {
		this.context = context;
		context.bindService(new Intent(context, AudioCacheService.class), this,
				Context.BIND_AUTO_CREATE);
	}

	public void close() {
		// The callback is cleared before unbinding, so no status reaches this object after close.
		if (service != null)
			service.setStatusCallback(null);
		service = null;
		context.unbindService(this);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The service's binder is a ServiceBinder of itself; this cast relies on that.
		service = ((ServiceBinder<AudioCacheService>) binder).getService();
		service.select(CACHE_FILE);
		service.setStatusCallback(this);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	/**
	 * The downloaded file of the track, or null when it is not downloaded.
	 */
	public String getPath(String url) {
		return service != null && service.isDownloaded(url) ? service.getFilePath(url) : null;
	}

	public void download(String url, DownloadListener listener) {
		// Noted first: a track already in the cache answers during the call
		listeners.put(url, listener);
		// Before the service is bound, or when it refuses the download, the listener hears -3 at
		// once.
		if (service == null || !service.download(url, false, false, null))
			fail(url, -3);
	}

	private void fail(String url, int status) {
		// Removing first means each download ends at most once. The status comes before the
		// finished call, which carries a null path.
		DownloadListener listener = listeners.remove(url);
		if (listener != null) {
			listener.onDownloadStatus(url, status);
			listener.onDownloadFinished(new DownloadResult(url, null));
		}
	}

	@Override
	public void onStatusChanged(String key, CacheItem.Status status) {
		if (status == CacheItem.Status.ERROR) {
			fail(key, -1);
		} else if (status == CacheItem.Status.CANCELLED) {
			fail(key, -2);
		} else if (status == CacheItem.Status.DOWNLOADED || status == CacheItem.Status.READY) {
			DownloadListener listener = listeners.remove(key);
			if (listener != null)
				listener.onDownloadFinished(new DownloadResult(key, service.getFilePath(key)));
		}
	}
}
