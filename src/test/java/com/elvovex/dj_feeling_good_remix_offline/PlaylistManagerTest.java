/*
 * Checks three manager services that share one protocol but differ in method names and extra
 * prefixes, so each static method is reached by name through call and each extra name is built by
 * x for the manager in m. Tests set m and then use the intent builders, run and status, all of
 * which read it; the receiver from setUp listens for all managers at once, and run clears got
 * first so it returns only the current request's broadcasts. Most tests go through startService,
 * while the cancel and status tests build the service themselves to hold or watch its worker
 * looper.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The LOAD, EXPAND, SAVE and CANCEL jobs of the three playlist managers, each its own copy of the
 * code, driven by one helper: an intent goes to context.startService, AndroidSystem runs it, and
 * the broadcasts come back as "ACTION/status/playlist id".
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	static final Class<?>[] MANAGERS = {Audioplayer_Service_PlaylistManager.class,
			Audioplayer_1585301733_1325b6843e_PlaylistManager.class,
			Audioplayer_1585301737_d58ea799bd_PlaylistManager.class};
	/**
	 * Names of public fields on both Playlist and its builder, set and read by reflection, so
	 * renaming one breaks the test.
	 */
	static final String[] META = {"description", "artwork", "author", "genre", "language",
			"copyright", "version", "category", "created"};
	static final long DAY = 86400000L;
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> got = new ArrayList<>();
	AndroidSystem system;
	/**
	 * Must be set before any helper that builds an intent, reads an extra name or calls a manager
	 * method.
	 */
	Class<?> m; // the manager being driven

	@Before
	public void setUp() {
		system = new AndroidSystem();
		IntentFilter filter = new IntentFilter();
		// Intents that carry the default category only match a filter that lists it too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (Class<?> c : MANAGERS)
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(call(c, "getActionPrefix") + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				String a = i.getAction();
				// E.g. a PLAYLIST_LOADED broadcast with no status and id p1 becomes
				// PLAYLIST_LOADED/null/p1; extras are read with the names of the manager in m.
				got.add(a.substring(a.lastIndexOf('.') + 1) + "/" + i.getStringExtra(x("STATUS")) + "/" + i.getStringExtra(x("PLAYLIST_ID")));
			}
		}, filter);
	}

	static Object call(Class<?> c, String name, Object... args) {
		try {
			// Takes the first declared method with that name whatever its parameters, and the
			// order of getDeclaredMethods is unspecified, so the name must not be overloaded; it
			// is invoked with no receiver, so it must be static, and reflective failures become an
			// AssertionError.
			for (Method k : c.getDeclaredMethods())
				if (k.getName().equals(name)) {
					k.setAccessible(true);
					return k.invoke(null, args);
				}
			throw new NoSuchMethodException(name);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	String x(String name) {
		// The extra prefix depends on the manager: one for the service manager, another for the
		// other two.
		return (m == Audioplayer_Service_PlaylistManager.class ? "com.sampledev" : "com.example") + ".dj_feeling_good_remix_offline.PlaylistManager.extra." + name;
	}

	Intent req(String action, String file) {
		// The action is the manager's prefix plus action. plus the name; file may be null, as for
		// CANCEL.
		return new Intent(app, m).setAction(call(m, "getActionPrefix") + "action." + action).putExtra(x("FILENAME"), file);
	}

	Intent load(String file) {
		return (Intent) call(m, "createLoadIntent", app, file);
	}

	Intent expand(String file, boolean save) {
		// Passes the resource ids of the four arrays; the save flag decides whether a
		// PLAYLIST_SAVED broadcast follows the expansion.
		return req("EXPAND", file).putExtra(x("FILES_RES_ID"), R.array.files).putExtra(x("TITLES_RES_ID"), R.array.titles)
				.putExtra(x("DESCRIPTIONS_RES_ID"), R.array.descriptions).putExtra(x("TRACK_TYPES_RES_ID"), R.array.track_types)
				.putExtra(x("SAVE_AFTER_EXPANDING"), save);
	}

	/** Runs the request to its end and gives the broadcasts it sent. */
	String run(Intent i) {
		got.clear();
		app.startService(i);
		system.drain();
		return String.join(",", got);
	}

	Playlist current() {
		return (Playlist) call(m, "getCurrentPlaylist");
	}

	void setCurrent(Playlist p) {
		call(m, "setCurrentPlaylist", p);
	}

	/** What readStatus (getStatus) and isLoading, isSaving, isExpanding give now, e.g. "SAVING -S-". */
	String status() {
		boolean s = m == Audioplayer_Service_PlaylistManager.class;
		// Boolean results are compared with equals(true); an expanding request counts as loading
		// and saving too, as in EXPANDING LSE.
		return call(m, s ? "getStatus" : "readStatus", app) + " " + (call(m, s ? "isLoadingOrExpanding" : "isLoading", app).equals(true) ? "L" : "-")
				+ (call(m, s ? "isSavingOrExpanding" : "isSaving", app).equals(true) ? "S" : "-") + (call(m, "isExpanding", app).equals(true) ? "E" : "-");
	}

	String[][] arrays() {
		Resources r = app.getResources();
		return new String[][] {r.getStringArray(R.array.files), r.getStringArray(R.array.titles),
				r.getStringArray(R.array.descriptions), r.getStringArray(R.array.track_types)};
	}

	String arrayTracks() {
		String[][] a = arrays();
		StringBuilder s = new StringBuilder();
		// Walks by the length of the files array, so the other three arrays need at least that
		// many entries.
		for (int i = 0; i < a[0].length; i++)
			s.append(a[0][i]).append('|').append(a[1][i]).append('|').append(a[2][i]).append('|').append(a[3][i]).append(';');
		return s.toString();
	}

	static String tracks(Playlist p) {
		StringBuilder s = new StringBuilder();
		for (AudioItem t : p.tracks)
			s.append(t.file).append('|').append(t.title).append('|').append(t.description).append('|').append(t.trackType).append(';');
		return s.toString();
	}

	/** Playlist "p1" with every metadata field set to its name + "!", and the arrays' tracks or none. */
	Playlist playlist(boolean withTracks) throws Exception {
		Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("p1", "Mix");
		for (String f : META)
			Playlist.PlaylistBuilder.class.getField(f).set(b, f + "!");
		String[][] a = withTracks ? arrays() : new String[4][0];
		return b.addTracks(a[0], a[1], a[2], a[3]).build();
	}

	void saveFile(String name, boolean withTracks) throws Exception {
		new Playlist.PlaylistLoader(playlist(withTracks)).save(app, name);
	}

	@SuppressWarnings("unchecked")
	ServiceController<? extends Service> direct() {
		// Only created, not started, so each request arrives through startCommand and runs on the
		// worker looper.
		return Robolectric.buildService((Class<? extends Service>) m).create();
	}

	static Looper worker(ServiceController<? extends Service> s) {
		// The looper is read from the service's mServiceLooper field by reflection.
		return ReflectionHelpers.getField(s.get(), "mServiceLooper");
	}

	void expandSaveLoad(Class<?> c, String... copied) throws Exception {
		m = c;
		// The current playlist has metadata but no tracks; expanding into file e adds the arrays'
		// tracks and, with saving on, writes them.
		setCurrent(playlist(false));
		// The saved broadcast carries no playlist id, unlike the expanded one.
		assertEquals("PLAYLIST_EXPANDED/null/p1,PLAYLIST_SAVED/null/null", run(expand("e", true)));
		Playlist p = current();
		assertEquals("p1 Mix", p.id + " " + p.name);
		for (String f : META)
			assertEquals(f, Arrays.asList(copied).contains(f) ? f + "!" : null, Playlist.class.getField(f).get(p));
		assertEquals(arrayTracks(), tracks(p));
		setCurrent(null);
		// Clearing the current playlist makes this load read the file written above; the loaded
		// playlist is also handed to AudioService.
		assertEquals("PLAYLIST_LOADED/null/p1", run(load("e")));
		assertEquals(arrayTracks(), tracks(current()));
		assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
	}

	@Test
	public void serviceManagerExpandsSavesAndLoads() throws Exception {
		expandSaveLoad(Audioplayer_Service_PlaylistManager.class, "description", "category", "author", "created");
	}

	@Test
	public void manager1325b6843eExpandsSavesAndLoads() throws Exception {
		expandSaveLoad(Audioplayer_1585301733_1325b6843e_PlaylistManager.class, "description", "artwork", "author", "genre");
	}

	@Test
	public void managerD58ea799bdExpandsSavesAndLoads() throws Exception {
		expandSaveLoad(Audioplayer_1585301737_d58ea799bd_PlaylistManager.class, "author", "language", "copyright", "version");
	}

	@Test
	public void loadReportsMissingAndStaleFiles() throws Exception {
		saveFile("new", true);
		saveFile("old", true);
		File old = app.getFileStreamPath("old");
		JSONObject o = new JSONObject(new String(Files.readAllBytes(old.toPath()), UTF_8));
		// savedAt is moved two days back, so a one-day limit rejects old while new, saved just
		// now, passes.
		Files.write(old.toPath(), o.put("savedAt", System.currentTimeMillis() - 2 * DAY).toString().getBytes(UTF_8));
		for (Class<?> c : MANAGERS) {
			m = c;
			assertEquals("PLAYLIST_NOT_LOADED/NOT_FOUND/null", run(load("missing")));
			assertEquals("PLAYLIST_NOT_LOADED/STALE/null", run(load("old").putExtra(x("MAX_AGE_MILLISECS"), DAY)));
			assertEquals("PLAYLIST_LOADED/null/p1", run(load("new").putExtra(x("MAX_AGE_MILLISECS"), DAY)));
			// createLoadIntent's max age 0 means no limit
			assertEquals("PLAYLIST_LOADED/null/p1", run(load("old")));
		}
	}

	@Test
	public void expandNeedsACurrentPlaylistAndStopsPlayingTheParent() throws Exception {
		saveFile("p", false);
		for (Class<?> c : MANAGERS) {
			m = c;
			setCurrent(null);
			// With no current playlist there is nothing to expand, so the request ends in an error
			// with no id.
			assertEquals("ERROR/ERROR_EXPANDING/null", run(expand("x", true)));
			assertEquals("PLAYLIST_LOADED/null/p1", run(load("p")));
			assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
			assertEquals("PLAYLIST_EXPANDED/null/p1", run(expand("x", false)));
			// Expanding clears the playlist AudioService was given by the load.
			assertNull(ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		}
	}

	@Test
	public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
		for (Class<?> c : MANAGERS) {
			m = c;
			String file = c.getSimpleName();
			setCurrent(playlist(true));
			assertEquals("PLAYLIST_SAVED/null/null", run(req("SAVE", file)));
			// An empty file name fails the save even with a playlist set.
			assertEquals("ERROR/ERROR_SAVING/null", run(req("SAVE", "")));
			setCurrent(null);
			assertEquals("ERROR/ERROR_SAVING/null", run(req("SAVE", "none")));
			assertEquals("PLAYLIST_LOADED/null/p1", run(load(file)));
			assertEquals(arrayTracks(), tracks(current()));
		}
	}

	@Test
	public void cancelEndsTheRequestInProgressAndLaterOnes() throws Exception {
		saveFile("c", true);
		for (Class<?> c : MANAGERS) {
			m = c;
			got.clear();
			setCurrent(playlist(false));
			ServiceController<? extends Service> s = direct();
			CountDownLatch gate = new CountDownLatch(1);
			// This task blocks the worker looper on the latch, so the load, the cancel and the
			// expand all queue before any of them runs.
			new Handler(worker(s)).post(() -> {
				try {
					gate.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			});
			s.withIntent(load("c")).startCommand(0, 1);
			// The cancel sits between the two; afterwards the load before it and the expand after
			// it both end as cancelled, the expand still naming p1 as the current playlist.
			s.withIntent(req("CANCEL", null)).startCommand(0, 2);
			s.withIntent(expand("c", true)).startCommand(0, 3);
			gate.countDown();
			// The worker runs the queued requests first; the main looper then delivers the
			// broadcasts, which LocalBroadcastManager posts there.
			shadowOf(worker(s)).idle();
			shadowMainLooper().idle();
			assertEquals("ERROR/CANCELLED_LOADING/null,ERROR/CANCELLED_EXPANDING/p1", String.join(",", got));
			// The status keeps the last cancellation and no request flags stay set.
			assertEquals("CANCELLED_EXPANDING ---", status());
			s.destroy();
		}
	}

	@Test
	public void statusTellsWhatTheRequestIsDoingAndWhatItLeft() throws Exception {
		saveFile("s", true);
		for (Class<?> c : MANAGERS) {
			m = c;
			setCurrent(null);
			List<String> seen = new ArrayList<>();
			ServiceController<? extends Service> s = direct();
			// The service's own context notes the status at each step of its work
			ReflectionHelpers.setField(s.get(), "mBase", new ContextWrapper(app) {
				@Override
				public FileInputStream openFileInput(String name) throws FileNotFoundException {
					seen.add(status());
					return super.openFileInput(name);
				}

				@Override
				public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
					seen.add(status());
					return super.openFileOutput(name, mode);
				}

				@Override
				public Resources getResources() {
					seen.add(status());
					return super.getResources();
				}
			});
			for (Intent i : new Intent[] {load("s"), expand("e", true)}) {
				// Each request runs to its end on the worker before the status after it is noted.
				s.withIntent(i).startCommand(0, 1);
				shadowOf(worker(s)).idle();
				seen.add(status());
			}
			// The load reads the file while loading, then leaves FRESH; the expand reads the array
			// resources, then opens the output file to save, then leaves SAVED.
			assertEquals("LOADING L--,FRESH ---,EXPANDING LSE,SAVING -S-,SAVED ---", String.join(",", seen));
			s.destroy();
		}
	}
}
