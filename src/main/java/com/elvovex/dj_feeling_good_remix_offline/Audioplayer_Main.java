/*
 * The launcher activity, which lists the current playlist's tracks in a two-column grid. On
 * creation it registers for playlist broadcasts and asks the playlist service to load
 * PLAYLIST_FILE. If nothing loads, it installs an empty playlist and asks the service to expand it
 * from resource arrays, and any later loaded or expanded broadcast refills the grid. A tap passes
 * the track's URL to Downloads and plays the resulting path through AudioService. A long press
 * shows progress dialog 3, reads info from the downloaded file or falls back to the item's own
 * fields, and shows it in dialog 2.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the playlist's tracks. A tap downloads a track and plays it; a long
 * press shows its info.
 */
public class Audioplayer_Main extends Activity {
	static final String PLAYLIST_FILE = "playlist.json";

	// The track info that dialog 2 shows
	String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoFile;
	/**
	 * Set true once dialog 2's text has been built for a track, and set false by clearTrackInfo.
	 */
	boolean trackInfoReady;
	// The URL of the last download that failed
	String failedUrl;

	private String trackInfoText = "";
	private String trackInfoHeading = "";
	/**
	 * The adapter reads this list. It is refilled on each playlist broadcast and then followed by
	 * refreshViews.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private RecyclerView grid;
	Downloads downloads;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other registered action, loaded or expanded, copies the current playlist. A null
			// playlist leaves the grid empty.
			if (Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				expandBasePlaylist();
			} else {
				Playlist p = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
				tracks.clear();
				if (p != null)
					tracks.addAll(p.tracks);
				refreshViews();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		grid = new RecyclerView(this);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new TrackAdapter());
		setContentView(grid);

		downloads = new Downloads(this);
		IntentFilter filter = new IntentFilter(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_Service_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load request starts, so a quick reply broadcast is
		// not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_Service_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		downloads.close();
		super.onDestroy();
	}

	// No saved playlist: the base playlist is expanded with the app's tracks and saved
	private void expandBasePlaylist() {
		// The empty playlist, with its id and name taken from resources, is installed before the
		// expand request is sent.
		Audioplayer_Service_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(
				getString(R.string.playlist_id), getString(R.string.playlist_name)).build());
		Intent expand = new Intent(Audioplayer_Service_PlaylistManager.ACTION_EXPAND, null, this,
				Audioplayer_Service_PlaylistManager.class);
		expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files);
		expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles);
		expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions);
		expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
		expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		expand.putExtra(Audioplayer_Service_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expand);
	}

	// The callbacks of one track; a subclass makes its own
	Downloads.DownloadListener newDownloadListener(AudioItem item) {
		return new ItemDownloadListener(this, item);
	}

	TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new ItemTrackInfoListener(this, item);
	}

	Runnable newTrackInfoFallback(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	Runnable newTrackInfoFailure() {
		return new TrackInfoFailure(this);
	}

	void onTrackClick(AudioItem item) {
		// The result comes back through the listener's onDownloadFinished, which passes it to
		// handleDownloadResult.
		downloads.download(item.file, newDownloadListener(item));
	}

	void onTrackLongClick(AudioItem item) {
		// Every path below removes this progress dialog: the info listener, the failure runnable
		// and the fallback.
		showDialog(3);
		String path = downloads.getPath(item.file);
		// A null path means no downloaded file is known. The fallback then runs at once on this
		// thread, using only the item's fields.
		if (path != null)
			TrackInfo.read(this, path, newTrackInfoListener(item), newTrackInfoFailure());
		else
			newTrackInfoFallback(item).run();
	}

	/**
	 * A downloaded file is played; a failure is told with the URL that failed.
	 */
	void handleDownloadResult(AudioItem item, DownloadResult result) {
		// A failure with no recorded URL shows nothing. After a toast, failedUrl is cleared so the
		// next failure is not reported with a stale URL.
		if (result.path != null) {
			Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
			play.putExtra(AudioService.EXTRA_PATH, result.path);
			startService(play);
			refreshViews();
		} else if (failedUrl != null) {
			Toast.makeText(this, getString(R.string.download_failed, failedUrl), Toast.LENGTH_LONG).show();
			failedUrl = null;
		}
	}

	void clearTrackInfo() {
		infoTitle = infoArtist = infoAlbum = infoGenre = infoComment = infoFile = null;
		trackInfoReady = false;
	}

	void applyTrackInfo() {
		setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment,
				R.string.label_file, infoFile);
	}

	/**
	 * Sets what dialog 2 shows: the title as its heading, then each field that has a value.
	 */
	final void setTrackInfoText(String title, String artist, String album, String genre,
								String comment, int lastLabel, String last) {
		int[] labels = {R.string.label_artist, R.string.label_album, R.string.label_genre,
				R.string.label_comment, lastLabel};
		String[] values = {artist, album, genre, comment, last};
		StringBuilder text = new StringBuilder();
		// For example, with artist "A", empty album, genre and comment, and last "x.mp3", the text
		// has two lines: the artist label plus ": A", then lastLabel plus ": x.mp3".
		for (int i = 0; i < labels.length; i++)
			if (values[i] != null && values[i].length() > 0)
				text.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
		trackInfoHeading = title != null ? title : "";
		// trim drops the final newline. If every value is null or empty, the text is "".
		trackInfoText = text.toString().trim();
		// The activity keeps a managed dialog once it is created, so removing it makes the next
		// showDialog(2) call onCreateDialog again with the new heading and text.
		removeDialog(2);
	}

	void refreshViews() {
		grid.getAdapter().notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 3 is the indeterminate progress shown while info is read, and id 2 is the info alert.
		// Any other id goes to the superclass.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.reading_track_info));
			progress.setIndeterminate(true);
			return progress;
		} else if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(trackInfoHeading)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Download listener bound to one AudioItem; every result is handed back to the activity together
	 * with that item.
	 */
	static final class ItemDownloadListener implements Downloads.DownloadListener {
		
		final Audioplayer_Main outer;
		final AudioItem item;
		
		ItemDownloadListener(
				Audioplayer_Main outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onDownloadFinished(DownloadResult result) {
		
			outer.handleDownloadResult(item, result);
		}


		@Override
		public final void onDownloadStatus(String url, int error_code) {
			
			// Only statuses -1 and -3 are recorded
			if (error_code != -3 && error_code != -1)
			{
				return;
			}
			
			// This write goes to the base field that handleDownloadResult checks directly.
			outer.failedUrl = url;
			
		}
	}

	static final class ItemTrackInfoListener implements TrackInfoListener {
		
		final Audioplayer_Main outer;
		final AudioItem item;
		
		ItemTrackInfoListener(
				Audioplayer_Main outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
			
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			outer.removeDialog(3);
			
			outer.clearTrackInfo();
			outer.infoTitle = item.title;
			
			// When info is null, the fields get empty strings, which setTrackInfoText skips, so
			// only the heading and the URL line show.
			if (info != null)
			{
				outer.infoArtist = info.artist;
				outer.infoAlbum = info.album;
				outer.infoGenre = info.genre;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoFile = item.file;
			outer.applyTrackInfo();
			outer.trackInfoReady = true;
			
			outer.refreshViews();
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFallback implements Runnable {
		
		final Audioplayer_Main outer;
		final AudioItem item;
		
		TrackInfoFallback(
				Audioplayer_Main outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			
			outer.removeDialog(3);
			
			outer.clearTrackInfo();
			
			// The views refresh before the fields below are set, while trackInfoReady is still
			// false.
			outer.refreshViews();
			
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoFile = item.file;
			outer.applyTrackInfo();
			outer.trackInfoReady = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoFailure implements Runnable {
		
		final Audioplayer_Main outer;
		
		TrackInfoFailure(
				Audioplayer_Main outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			
			outer.removeDialog(3);
			
			Toast.makeText(
					outer,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}

	private class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView cell = new TextView(parent.getContext());
			// 16 dp is converted to pixels for this display, for example 32 px at a density of
			// 2.0.
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
					getResources().getDisplayMetrics());
			cell.setPadding(pad, pad, pad, pad);
			cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return new RecyclerView.ViewHolder(cell) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			AudioItem item = tracks.get(position);
			((TextView) holder.itemView).setText(item.title);
			// The listeners are set again on each bind and capture the item at this position, so a
			// recycled cell acts on the track it now shows.
			holder.itemView.setOnClickListener(v -> onTrackClick(item));
			holder.itemView.setOnLongClickListener(v -> {
				onTrackLongClick(item);
				return true;
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
