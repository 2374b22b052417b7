/*
 * Builds immutable playlists and keeps each one as a UTF-8 JSON object holding savedAt and
 * playlist in the app's private files. A PlaylistBuilder collects metadata and tracks and hands
 * itself to the private constructor. fromJson rebuilds a playlist through a new builder, so read
 * and written playlists take the same path. PlaylistLoader does the file I/O and records progress
 * in a volatile public state that another thread may set to CANCELLED. PlaylistStore owns one
 * loader and keeps its own state, leaving LOADING only on its own, so a RESET set meanwhile
 * survives.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is made by a {@link PlaylistBuilder} and kept in the app's private
 * files by a {@link PlaylistLoader} or a {@link PlaylistStore}, which share one file format.
 */
public class Playlist {
	public final String id, name;
	public final String description, artwork, author, genre, language, copyright, version,
			category, created;
	public final List<AudioItem> tracks;

	private Playlist(PlaylistBuilder b) {
		id = b.id;
		name = b.name;
		description = b.description;
		artwork = b.artwork;
		author = b.author;
		genre = b.genre;
		language = b.language;
		copyright = b.copyright;
		version = b.version;
		category = b.category;
		created = b.created;
		// The builder's list is copied, so tracks added to the builder later don't reach this
		// playlist, and the copy is read-only.
		tracks = Collections.unmodifiableList(new ArrayList<>(b.tracks));
	}

	/**
	 * Putting a null value removes the key in org.json, so unset fields are absent from the file,
	 * and fromJson's optString with a null default turns them back into null.
	 */
	private JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject().put("id", id).put("name", name)
				.put("description", description).put("artwork", artwork).put("author", author)
				.put("genre", genre).put("language", language).put("copyright", copyright)
				.put("version", version).put("category", category).put("created", created);
		JSONArray items = new JSONArray();
		for (AudioItem t : tracks)
			items.put(new JSONObject().put("file", t.file).put("title", t.title)
					.put("description", t.description).put("trackType", t.trackType));
		return o.put("tracks", items);
	}

	private static Playlist fromJson(JSONObject o) throws JSONException {
		// id and the tracks array are required: a missing one throws JSONException, which open
		// turns into FAILED. Every other field may be absent.
		PlaylistBuilder b = new PlaylistBuilder(o.getString("id"), o.optString("name", null));
		b.description = o.optString("description", null);
		b.artwork = o.optString("artwork", null);
		b.author = o.optString("author", null);
		b.genre = o.optString("genre", null);
		b.language = o.optString("language", null);
		b.copyright = o.optString("copyright", null);
		b.version = o.optString("version", null);
		b.category = o.optString("category", null);
		b.created = o.optString("created", null);
		JSONArray items = o.getJSONArray("tracks");
		for (int i = 0; i < items.length(); i++) {
			JSONObject t = items.getJSONObject(i);
			b.tracks.add(new AudioItem(t.optString("file", null), t.optString("title", null),
					t.optString("description", null), t.optString("trackType", null)));
		}
		// The builder is new and never cancelled, so build returns a playlist here and never null.
		return b.build();
	}

	/**
	 * Makes a playlist: the metadata fields are set directly, the tracks come from string arrays.
	 * Once cancelled it builds nothing.
	 */
	public static class PlaylistBuilder {
		public final String id, name;
		public String description, artwork, author, genre, language, copyright, version,
				category, created;
		private final List<AudioItem> tracks = new ArrayList<>();
		/**
		 * These flags are volatile because cancel may be called from another thread while
		 * addTracks runs, and the loop reads cancelled before each track.
		 */
		private volatile boolean started, running, done, cancelled;

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track for each file, with the title, description and type of the same index.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
										 String[] trackTypes) {
			started = true;
			running = true;
			// The count comes from files, so the other three arrays must be at least as long, or
			// an ArrayIndexOutOfBoundsException is thrown. Tracks added before a cancel stay in
			// the builder.
			for (int i = 0; i < files.length && !cancelled; i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			running = false;
			return this;
		}

		/**
		 * The playlist, or null once cancel() was called.
		 */
		public Playlist build() {
			// done is set even when cancelled, so isStarted turns false after any build call.
			done = true;
			return cancelled ? null : new Playlist(this);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isPending() {
			// Pending means nothing has happened yet: no addTracks, no build, no cancel.
			return !started && !done && !cancelled;
		}

		public boolean isStarted() {
			return started && !done;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads and writes one playlist file of the app's private files; state tells how far it came.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Nothing in this class sets CANCELLED; a caller writes it, and open checks it before
		 * reading, between chunks and before parsing.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch */
		public long savedAt;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when it is missing.
		 */
		public void open(Context context, String fileName) throws IOException {
			// A cancelled loader doesn't touch the file and keeps its CANCELLED state.
			if (state == LoaderState.CANCELLED)
				return;
			state = LoaderState.READING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0 && state != LoaderState.CANCELLED)
					bytes.write(buffer, 0, n);
				// On a cancel during reading, open returns without an exception and without
				// parsing, and the state stays CANCELLED.
				if (state == LoaderState.CANCELLED)
					return;
				// The whole file is decoded as UTF-8, the charset that save writes with.
				JSONObject o = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
				// A file without savedAt fails here, and the held playlist is left unchanged.
				savedAt = o.getLong("savedAt");
				playlist = fromJson(o.getJSONObject("playlist"));
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				// Callers handle only IOException. A FileNotFoundException from openFileInput
				// passes through as it is, and a JSONException becomes the cause of a new
				// IOException.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/**
		 * The playlist that open() read, or null when it was cancelled.
		 */
		public Playlist read(Context context) {
			// Before a successful open, this is the playlist given to the constructor, or null for
			// the no-argument loader.
			return state == LoaderState.CANCELLED ? null : playlist;
		}

		/**
		 * Writes the playlist, saved now.
		 */
		public void save(Context context, String fileName) throws IOException {
			// save doesn't check CANCELLED and overwrites any state. The playlist must be set, by
			// the constructor or by a successful open.
			state = LoaderState.WRITING;
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				savedAt = System.currentTimeMillis();
				JSONObject o = new JSONObject().put("savedAt", savedAt)
						.put("playlist", playlist.toJson());
				out.write(o.toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isRunning() {
			return isReading() || isWriting();
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Loads and saves a playlist through a {@link PlaylistLoader}; a RESET state stops a load.
	 */
	public static class PlaylistStore {
		public enum LoadState { RESET, PENDING, LOADING, LOADED, SAVING, SAVED, FAILED }

		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch */
		public long timestamp;
		private PlaylistLoader loader;

		public PlaylistStore() {
			loader = new PlaylistLoader();
		}

		public PlaylistStore(Playlist playlist) {
			loader = new PlaylistLoader(playlist);
		}

		public void load(Context context, String fileName) throws IOException {
			// RESET is set from outside through the public state and blocks a load before it
			// starts.
			if (state == LoadState.RESET)
				return;
			state = LoadState.LOADING;
			try {
				loader.open(context, fileName);
			} catch (IOException e) {
				// The state changes only if it is still LOADING, so a RESET set while the loader
				// was reading is kept.
				if (state == LoadState.LOADING)
					state = LoadState.FAILED;
				throw e;
			}
			// When the loader was cancelled, open returned normally and savedAt keeps its earlier
			// value.
			timestamp = loader.savedAt;
			if (state == LoadState.LOADING)
				state = LoadState.LOADED;
		}

		public Playlist getPlaylist(Context context) {
			// After a RESET this returns null whatever the loader holds. Otherwise it defers to
			// the loader, which returns null when cancelled.
			return state == LoadState.RESET ? null : loader.read(context);
		}

		public void save(Context context, String fileName) throws IOException {
			// Unlike load, save runs even after a RESET and moves the store out of it.
			state = LoadState.SAVING;
			try {
				loader.save(context, fileName);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
			timestamp = loader.savedAt;
			state = LoadState.SAVED;
		}

		public boolean isReset() {
			return state == LoadState.RESET;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}
	}
}
