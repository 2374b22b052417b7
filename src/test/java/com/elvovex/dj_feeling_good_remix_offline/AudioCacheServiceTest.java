/*
 * Checks AudioCacheService end to end under Robolectric. AndroidSystem runs the services the cache
 * starts, a TrackServer serves track files over HTTP, and FileDownloader fetches them. Each test
 * records status changes through the service's callback and local broadcasts through a receiver.
 * It then checks the order of statuses, the last broadcast of an action and the files left on
 * disk. drain runs every pending start and worker request to completion; until polls a condition
 * without waiting on workers, for downloads that block or results that arrive later.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import static com.elvovex.dj_feeling_good_remix_offline.AudioCacheService.*;
import static com.elvovex.dj_feeling_good_remix_offline.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String INTRO = "feeling_good_intro.wav";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<CacheItem.Status> statuses = new CopyOnWriteArrayList<>();
	private final List<Intent> received = new ArrayList<>();
	private AndroidSystem system;
	private AudioCacheService service;
	private TrackServer server;

	@Before
	public void setUp() throws Exception {
		server = new TrackServer(TrackServer.TRACKS, 0);
		// AndroidSystem clears the static cache registry and broadcast manager and creates the
		// service, so it must come before anything that uses service.
		system = new AndroidSystem();
		service = system.cacheService;
		service.setStatusCallback((key, status) -> statuses.add(status));
		listen();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void listen() {
		IntentFilter filter = new IntentFilter();
		for (String a : new String[]{BCAST_SAVED, BCAST_LOADED, BCAST_ERROR, BCAST_DOWNLOADED,
				BCAST_DELETED, BCAST_ALREADY_IN_CACHE})
			filter.addAction(a);
		// An intent matches only when every category it carries is in the filter, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/**
	 * This returns the latest matching broadcast, or null. received keeps growing, so tests that
	 * run several cases clear it between them.
	 */
	private Intent got(String action) {
		Intent last = null;
		for (Intent i : received)
			if (action.equals(i.getAction()))
				last = i;
		return last;
	}

	private void start(String action, String extra, String value) {
		app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value));
	}

	/**
	 * The path is returned even when the download failed, so callers can check that no file was
	 * left.
	 */
	private String fetch(String url) {
		assertTrue(service.downloadIfAbsent(url));
		system.drain();
		return service.getFilePath(url);
	}

	@Test
	public void downloadFetchesTrackIntoCache() throws Exception {
		String url = server.url(INTRO);
		start(ACTION_DOWNLOAD, X_FROM_URI, url);
		// Only the pending start runs here, so the service's foreground notification can be
		// checked while the download is still queued.
		system.startPending();
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		system.drain();

		assertEquals(Arrays.asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses);
		assertNull(shadowOf(service).getLastForegroundNotification());
		String path = got(BCAST_DOWNLOADED).getStringExtra(X_TO_PATH);
		assertEquals(service.getFilePath(url), path);
		assertTrue(path.startsWith(service.getCacheDirectory()));
		assertArrayEquals(Files.readAllBytes(new File(TrackServer.TRACKS, INTRO).toPath()),
				Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isDownloaded(url));

		// A second request for a cached URL is answered with ALREADY_IN_CACHE for the same path,
		// and no foreground notification stays up.
		assertTrue(service.downloadIfAbsent(url));
		system.drain();
		assertEquals(path, got(BCAST_ALREADY_IN_CACHE).getStringExtra(X_TO_PATH));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void downloadOfMissingFileOrHtmlEndsInError() throws Exception {
		Files.write(tmp.newFile("page.html").toPath(), "<html></html>".getBytes());
		try (TrackServer pages = new TrackServer(tmp.getRoot(), 0)) {
			// Each case pairs a URL with text its error must contain: a missing file gives 404,
			// and a page served as text/html is refused by content type.
			String[][] cases = {{server.url("missing.wav"), "404"}, {pages.url("page.html"), "text/html"}};
			for (String[] c : cases) {
				received.clear();
				String path = fetch(c[0]);
				assertEquals(ERROR, service.getCacheItem(c[0]).status);
				assertTrue(got(BCAST_ERROR).getStringExtra(X_ERROR_MESSAGE).contains(c[1]));
				assertNull(got(BCAST_DOWNLOADED));
				assertFalse(new File(path).exists());
			}
		}
	}

	@Test
	public void cancelStopsRunningDownloadAndDropsPartFile() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		// The handler sends half of the 2048 bytes and then blocks on the latch, so the download
		// stays DOWNLOADING while the worker waits in read.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 2048);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[1024]);
			out.flush();
			try {
				latch.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			out.write(new byte[1024]);
			out.close();
		});
		slow.start();
		try {
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.wav";
			assertTrue(service.download(url, false, false, null));
			system.startPending();
			// until is used instead of drain because draining would idle the worker, which stays
			// blocked in read until the latch opens.
			system.until(() -> service.getCacheItem(url).status == DOWNLOADING);
			service.cancelDownload(url);
			// The cancel's start runs first, so FileDownloader records the URI before the latch
			// opens. The next read then returns the remaining 1024 bytes, and the loop stops
			// before writing them.
			system.startPending();
			latch.countDown();
			system.drain();

			String path = service.getFilePath(url);
			assertEquals(CANCELLED, service.getCacheItem(url).status);
			assertEquals(CANCELLED, statuses.get(statuses.size() - 1));
			assertFalse(new File(path + ".part").exists());
			assertFalse(new File(path).exists());
			assertNull(got(BCAST_DOWNLOADED));
		} finally {
			// The latch is released again, so a failed assertion doesn't leave the handler thread
			// waiting; counting down an open latch does nothing.
			latch.countDown();
			slow.stop(0);
		}
	}

	@Test
	public void deleteRemovesDownloadedFile() {
		String url = server.url(INTRO);
		String path = fetch(url);
		assertTrue(new File(path).exists());
		start(ACTION_DELETE, X_FROM_URI, url);
		// The test polls for the DELETED broadcast instead of draining.
		system.until(() -> got(BCAST_DELETED) != null);

		assertEquals(path, got(BCAST_DELETED).getStringExtra(X_TO_PATH));
		assertFalse(new File(path).exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void savedCacheFileIsLoadedByNewService() {
		String url = server.url(INTRO);
		service.select("a.json");
		service.setAvailable(url, true);
		service.setStatus(url, DOWNLOADED);
		// The test expects an empty file name to save the selected file, a.json.
		start(ACTION_SAVE_CACHE, X_FILENAME, "");
		system.drain();
		assertEquals("a.json", got(BCAST_SAVED).getStringExtra(X_FILENAME));
		assertTrue(app.getFileStreamPath("a.json").exists());

		// A new process: no registered caches, a new broadcast manager
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		received.clear();
		// The receiver was registered with the old broadcast manager, so it is registered again
		// with the new one.
		listen();
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		String unnamed = server.url("feeling_good_outro.wav");
		// This item is set before select, and after the load the test still finds it, so loading
		// merges into the items in memory instead of replacing them.
		other.setStatus(unnamed, READY);
		other.select("a.json");
		// The load is only started here and has not run yet; drain completes it.
		assertFalse(other.isDownloaded(url));
		system.drain();
		assertEquals("a.json", got(BCAST_LOADED).getStringExtra(X_FILENAME));
		assertTrue(other.isDownloaded(url));
		assertTrue(other.hasItem(unnamed));
		assertEquals(DOWNLOADED, other.getCacheItem(url).status);
	}

	@Test
	public void preloadMergesOtherFileAndDeletesIt() throws Exception {
		String mine = server.url(INTRO), theirs = server.url("feeling_good_outro.wav");
		// A map that holds up to 8 items and has no deletion callback; it is written as another
		// cache file for preload to merge.
		AudioCacheMap b = new AudioCacheMap(8, null);
		b.setAvailable(theirs, true);
		AudioCacheSaver.write(app, "b.json", b);
		service.select("a.json");
		service.setStatus(mine, READY);

		service.preload("b.json");
		system.drain();
		File bFile = app.getFileStreamPath("b.json");
		// b.json is deleted after the merge, so the test waits until it is gone.
		system.until(() -> !bFile.exists());
		assertEquals("b.json", got(BCAST_LOADED).getStringExtra(X_FILENAME));
		assertTrue(service.isDownloaded(theirs));
		assertTrue(service.hasItem(mine));
		assertTrue(AudioCacheService.getCache("a.json").isDownloaded(theirs));
		assertNull(AudioCacheService.getCache("b.json"));

		AudioCacheSaver.write(app, "b.json", b);
		// A preload of a name that was already preloaded starts no service.
		service.preload("b.json");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = server.url(INTRO);
		service.select("a.json");
		system.drain();
		assertTrue(service.downloadIfAbsent(url));
		// The cache file is switched before the download runs, so the result must go to a.json on
		// disk and not into b.json's items.
		service.select("b.json");
		system.drain();

		assertFalse(service.hasItem(url));
		String path = got(BCAST_DOWNLOADED).getStringExtra(X_TO_PATH);
		assertTrue(new File(path).exists());
		AudioCacheMap a = AudioCacheLoader.read(app, "a.json");
		assertTrue(a.isDownloaded(url));
		assertEquals(DOWNLOADED, a.getStatus(url));
		assertEquals(new File(path).getName(), a.getFileName(url));
	}

	@Test
	public void missingCacheFileIsAnsweredByLoadAndPreload() {
		start(ACTION_LOAD_CACHE, X_FILENAME, "none.json");
		system.drain();
		assertNotNull(got(BCAST_ERROR));

		received.clear();
		// Unlike an explicit load, a preload of a missing file broadcasts no error, and a repeat
		// starts nothing.
		service.preload("gone.json");
		system.drain();
		assertNull(got(BCAST_ERROR));
		service.preload("gone.json");
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void harmlessMistakesDoNothing() {
		String url = server.url(INTRO);
		// An empty URL is refused without going foreground. Deleting or cancelling a URL that
		// isn't cached starts no service and adds no item.
		assertFalse(service.download("", false, false, null));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(service.deleteDownload(url));
		service.cancelDownload(url);
		assertNull(shadowOf(app).peekNextStartedService());
		assertFalse(service.hasItem(url));
	}

	@Test
	public void mapDropsLeastRecentlyUsedItemWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// A map that holds at most two items; the callback records each evicted key with its file
		// path and whether the delete succeeded.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
		File dir = new File(map.getDirectory());
		dir.mkdirs();
		for (String key : new String[]{"a", "b"}) {
			assertTrue(new File(dir, key).createNewFile());
			map.setFileName(key, key);
			map.setAvailable(key, true);
		}
		// Reading a makes it the most recently used, so adding c evicts b and deletes b's file,
		// while a's file stays.
		map.get("a");
		map.setStatus("c", READY);
		assertFalse(map.contains("b"));
		assertFalse(new File(dir, "b").exists());
		assertTrue(new File(dir, "a").exists());
		assertEquals(Arrays.asList("b " + new File(dir, "b").getPath() + " true"), deleted);

		map.get("a");
		// c had a status but no file, so evicting it adds nothing to the list, which still holds
		// only b.
		map.setStatus("d", READY);
		assertFalse(map.contains("c"));
		assertEquals(1, deleted.size());
	}

	@Test
	public void mapTellsEveryStatusSetEvenWhenSame() {
		AudioCacheMap map = new AudioCacheMap(4, null);
		List<String> seen = new ArrayList<>();
		map.statusCallback = (key, status) -> seen.add(key + status);
		map.setStatus("a", READY);
		map.setStatus("a", READY);
		map.setProgress("a", 5, DOWNLOADING);
		map.setProgress("a", 6);
		// Every setStatus is reported, even a repeat of the same status. setProgress reports only
		// when it is given a status.
		assertEquals(Arrays.asList("aREADY", "aREADY", "aDOWNLOADING"), seen);
	}
}
