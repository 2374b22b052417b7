/*
 * Drives the launcher activity, and one subclass of it, through Robolectric against a local track
 * server. Each test starts the screen, waits for the grid, then taps or long-presses cells found
 * by their title and checks the toast, notification, dialog, downloaded file or the player held
 * statically by AudioService. Cells are looked up by index among the grid's attached children, so
 * a title that is not laid out gives index -1, getChildAt returns null and the click throws.
 * Closing the server before a tap is how the server-down cases are made.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player screens, tried as a new user would, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Titles as the grid shows them; they locate cells and also begin the expected dialog text
	 * before the pipe.
	 */
	static final String INTRO = "Feeling Good (Intro)", REMIX = "Feeling Good (Remix)", OUTRO = "Feeling Good (Outro)";
	/**
	 * Track URLs are this prefix plus a name such as remix.wav; the port matches the one each
	 * TrackServer here is given.
	 */
	static final String URL = "http://127.0.0.1:18080/feeling_good_";
	AndroidSystem system;

	@Before
	public void setUp() {
		system = new AndroidSystem();
		// The current playlist and AudioService's playlist and player are static, so they outlive
		// each activity and are cleared here to keep one test's download and playback from
		// reaching the next.
		Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
		AudioService.onPlaylistLoaded(null);
		ReflectionHelpers.setStaticField(AudioService.class, "player", null);
	}

	/** Starts the screen and waits until its grid shows the playlist. */
	<T extends Audioplayer_Main> T start(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		system.until(() -> {
			// Each check advances the main looper 50 ms, giving posted work and layout time before
			// the child count is read.
			shadowMainLooper().idleFor(Duration.ofMillis(50));
			return grid(a).getChildCount() > 0;
		});
		// After the grid fills, system.drain and a further 100 ms of main-looper time let
		// remaining work finish before the caller inspects the screen.
		system.drain();
		shadowMainLooper().idleFor(Duration.ofMillis(100));
		return a;
	}

	static RecyclerView grid(Activity a) {
		// The grid must be the content view's first child; anything else fails the cast.
		return (RecyclerView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	static List<String> titles(Activity a) {
		List<String> t = new ArrayList<>();
		for (int i = 0; i < grid(a).getChildCount(); i++)
			t.add(((TextView) grid(a).getChildAt(i)).getText().toString());
		return t;
	}

	static View cell(Activity a, String title) {
		return grid(a).getChildAt(titles(a).indexOf(title));
	}

	void tap(Activity a, String title) {
		cell(a, title).performClick();
		// Draining after the click lets the download and playback finish before the test asserts.
		system.drain();
	}

	/** Long-presses the track; once dialog 3 is removed, "title|message" of dialog 2, or null. */
	String longPress(Activity a, String title) {
		cell(a, title).performLongClick();
		return info(a);
	}

	String info(Activity a) {
		// Dialog 3 is the progress dialog shown while tags are read; waiting for it to go means
		// the read has ended, whether or not it worked.
		system.until(() -> shadowOf(a).getDialogById(3) == null);
		Dialog d = ShadowDialog.getLatestDialog();
		// If no alert followed, the latest dialog is still the ProgressDialog and null is
		// returned, as in the unreadable-tags cases.
		return d instanceof ProgressDialog ? null
				: shadowOf((AlertDialog) d).getTitle() + "|" + shadowOf((AlertDialog) d).getMessage();
	}

	@Test
	public void playlistIsExpandedAndSavedOnFirstStartThenLoadedFromItsFile() throws Exception {
		Audioplayer_Main a = start(Audioplayer_Main.class);
		assertEquals(List.of(INTRO, REMIX, OUTRO), titles(a));
		View first = cell(a, INTRO), second = cell(a, REMIX);
		// Same top, and the first cell's right edge on the second's left, show two columns side by
		// side.
		assertEquals(first.getTop(), second.getTop());
		assertEquals(first.getRight(), second.getLeft());
		Path file = a.getFileStreamPath(Audioplayer_Main.PLAYLIST_FILE).toPath();
		// Only the saved file gets the new title; clearing the in-memory playlist next forces the
		// second start to read it back from that file.
		Files.writeString(file, Files.readString(file).replace(INTRO, "Saved intro"));
		Audioplayer_Service_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(List.of("Saved intro", REMIX, OUTRO), titles(start(Audioplayer_Main.class)));
	}

	@Test
	public void onLargeScreensColumnsAreSizedToTheScreenWidth() {
		// Default qualifiers leave the requested two spans in place whatever the grid's width.
		assertEquals(2, spansOfGridTwiceTheScreenWide());
		RuntimeEnvironment.setQualifiers("xlarge-land");
		// Columns of half the screen: four in a grid twice its width, two in the player's grid
		assertEquals(4, spansOfGridTwiceTheScreenWide());
		Audioplayer_Main a = start(Audioplayer_Main.class);
		assertEquals(2, ((GridLayoutManager) grid(a).getLayoutManager()).getSpanCount());
		assertEquals(DisplayUtils.getScreenWidth(a) / 2, cell(a, INTRO).getWidth());
	}

	static int spansOfGridTwiceTheScreenWide() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView rv = new RecyclerView(a);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(a, 2);
		rv.setLayoutManager(layout);
		// The grid is made twice the screen width while height -1 is MATCH_PARENT, so only the
		// column rule decides the span count, read after 100 ms of idling lets a layout pass run.
		a.setContentView(rv, new ViewGroup.LayoutParams(2 * DisplayUtils.getScreenWidth(a), -1));
		shadowMainLooper().idleFor(Duration.ofMillis(100));
		return layout.getSpanCount();
	}

	@Test
	public void tapDownloadsTheTrackWithProgressAndPlaysIt() throws Exception {
		try (TrackServer server = new TrackServer(TrackServer.TRACKS, 18080)) {
			Audioplayer_Main a = start(Audioplayer_Main.class);
			// Clicked without draining, so the progress notification can be checked while the
			// download is still under way.
			cell(a, REMIX).performClick();
			Notification progress = shadowOf(a.getSystemService(NotificationManager.class))
					.getNotification(R.id.audio_download_notification);
			assertEquals("Downloading", progress.extras.getString(Notification.EXTRA_TITLE));
			system.drain();
			String path = a.downloads.getPath(URL + "remix.wav");
			assertArrayEquals(Files.readAllBytes(new File(TrackServer.TRACKS, "feeling_good_remix.wav").toPath()),
					Files.readAllBytes(new File(path).toPath()));
			MediaPlayer player = ReflectionHelpers.getStaticField(AudioService.class, "player");
			assertTrue(player.isPlaying());
			// Playback comes from the local path the download stored, not from the URL.
			assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		}
	}

	@Test
	public void failedDownloadToastsTheTrackUrl() throws Exception {
		Audioplayer_Main a = start(Audioplayer_Main.class);
		try (TrackServer server = new TrackServer(TrackServer.TRACKS.getParentFile(), 18080)) {
			tap(a, INTRO); // missing on the server
			assertEquals("Download failed: " + URL + "intro.wav", ShadowToast.getTextOfLatestToast());
		}
		tap(a, REMIX); // server down
		assertEquals("Download failed: " + URL + "remix.wav", ShadowToast.getTextOfLatestToast());
		// Neither failure started a player or recorded a local path for the track.
		assertNull(ReflectionHelpers.getStaticField(AudioService.class, "player"));
		assertNull(a.downloads.getPath(URL + "remix.wav"));
	}

	@Test
	public void longPressOnDownloadedTrackShowsDialog3ThenItsTags() throws Exception {
		try (TrackServer server = new TrackServer(TrackServer.TRACKS, 18080)) {
			Audioplayer_Main a = start(Audioplayer_Main.class);
			tap(a, REMIX);
			String path = a.downloads.getPath(URL + "remix.wav");
			// Tags are keyed by the local path, which exists only after the tap has downloaded the
			// track.
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nina");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remixes");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Soul");
			cell(a, REMIX).performLongClick();
			// Long-pressed without info so the progress dialog can be seen while it is still
			// showing.
			ProgressDialog reading = (ProgressDialog) shadowOf(a).getDialogById(3);
			assertTrue(reading.isShowing());
			assertEquals("Reading the track info…", shadowOf(reading).getMessage());
			assertEquals(REMIX + "|Artist: Nina\nAlbum: Remixes\nGenre: Soul\nFile: " + URL + "remix.wav", info(a));
		}
	}

	@Test
	public void longPressLeavesOutEmptyFieldsAndToastsWhenTagsAreUnreadable() throws Exception {
		try (TrackServer server = new TrackServer(TrackServer.TRACKS, 18080)) {
			Audioplayer_Main a = start(Audioplayer_Main.class);
			tap(a, REMIX);
			ShadowMediaMetadataRetriever.addMetadata(a.downloads.getPath(URL + "remix.wav"),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nina");
			// Only tags that are set get a line; the File line carries the track's URL rather than
			// its local path.
			assertEquals(REMIX + "|Artist: Nina\nFile: " + URL + "remix.wav", longPress(a, REMIX));
			// Not downloaded: the fields of the track before are not kept
			assertEquals(INTRO + "|File: " + URL + "intro.wav", longPress(a, INTRO));
			tap(a, OUTRO);
			// Registering an exception for the outro's data source makes the tag read throw, so no
			// alert appears and a toast is shown instead.
			ShadowMediaMetadataRetriever.addException(
					DataSource.toDataSource(a.downloads.getPath(URL + "outro.wav")), new IllegalArgumentException());
			assertNull(longPress(a, OUTRO));
			assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void otherScreenDownloadsAndShowsTheDescriptionInPlaceOfTheFile() throws Exception {
		// Declared outside the try so the same screen is used after the server closes.
		Audioplayer_1585301737_b5f6a1c020 a;
		try (TrackServer server = new TrackServer(TrackServer.TRACKS, 18080)) {
			a = start(Audioplayer_1585301737_b5f6a1c020.class);
			tap(a, REMIX);
			assertTrue(((MediaPlayer) ReflectionHelpers.getStaticField(AudioService.class, "player")).isPlaying());
			ShadowMediaMetadataRetriever.addMetadata(a.downloads.getPath(URL + "remix.wav"),
					MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nina");
			// This screen ends with the track's description from the playlist where the launcher
			// shows the File line.
			assertEquals(REMIX + "|Artist: Nina\nDescription: The remix", longPress(a, REMIX));
		}
		tap(a, INTRO);
		assertEquals("Download failed: " + URL + "intro.wav", ShadowToast.getTextOfLatestToast());
		assertEquals(INTRO + "|Description: A short intro", longPress(a, INTRO));
		ShadowMediaMetadataRetriever.addException(
				DataSource.toDataSource(a.downloads.getPath(URL + "remix.wav")), new IllegalArgumentException());
		assertNull(longPress(a, REMIX));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
