package com.elvovex.dj_feeling_good_remix_offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the file that it is started with and stops itself at the end.
 */
public class AudioService extends Service {
	public static final String ACTION_PLAY = "com.elvovex.dj_feeling_good_remix_offline.AudioService.action.PLAY";
	public static final String EXTRA_PATH = "com.elvovex.dj_feeling_good_remix_offline.AudioService.extra.PATH";

	// The playlist being played from, and the player that plays it
	private static Playlist playlist;
	/**
	 * Static, so onPlaylistExpanded can stop playback without an instance; always accessed under
	 * the class lock.
	 */
	private static MediaPlayer player;

	static synchronized void onPlaylistLoaded(Playlist p) {
		playlist = p;
	}

	/**
	 * p's tracks are being replaced by an expanded copy: playing from p stops.
	 */
	static synchronized void onPlaylistExpanded(Playlist p) {
		// Identity check: only the exact instance that is playing stops playback.
		if (p != null && p == playlist) {
			playlist = null;
			stopPlayer();
		}
	}

	private static synchronized void stopPlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// The previous player is released first, so at most one plays.
			stopPlayer();
			MediaPlayer mp = new MediaPlayer();
			// On completion the whole service stops, not just this player.
			mp.setOnCompletionListener(done -> {
				stopPlayer();
				stopSelf();
			});
			try {
				mp.setDataSource(intent.getStringExtra(EXTRA_PATH));
				// prepare is synchronous and blocks the main thread, where onStartCommand runs.
				mp.prepare();
				mp.start();
				synchronized (AudioService.class) {
					// Stored only after start succeeds; a player that throws is released below and
					// never stored.
					player = mp;
				}
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				mp.release();
				stopSelf();
			}
		}
		// Not restarted by the system after being killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
