/*
 * Serves the track folder on port 18080, builds the launcher activity, waits for its grid to show
 * rows, prints each row's text and renders the whole window into a PNG. The grid is taken as the
 * first child of the content view and each row is cast to TextView, so any other layout fails with
 * a ClassCastException.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: serves the tracks, starts the launcher, prints the titles that its grid shows and
 * writes a screenshot to target/launch.png. Run with: mvn -B -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		try (TrackServer server = new TrackServer(TrackServer.TRACKS, 18080)) {
			AndroidSystem system = new AndroidSystem();
			Audioplayer_Main main = Robolectric.buildActivity(Audioplayer_Main.class).setup().get();
			ViewGroup content = main.findViewById(android.R.id.content);
			RecyclerView grid = (RecyclerView) content.getChildAt(0);
			system.until(() -> {
				// Each check moves the main looper on by 50 ms so queued work and layout run
				// before the child count is read.
				shadowMainLooper().idleFor(Duration.ofMillis(50));
				return grid.getChildCount() > 0;
			});
			system.drain();
			shadowMainLooper().idleFor(Duration.ofMillis(100));
			for (int i = 0; i < grid.getChildCount(); i++)
				System.out.println(((TextView) grid.getChildAt(i)).getText());

			View screen = main.getWindow().getDecorView();
			// Sized to the decor view's laid-out bounds; the class's NATIVE graphics mode makes
			// draw fill real pixels.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// Relative to the working directory; the target folder must already exist or opening
			// the stream fails.
			File file = new File("target/launch.png");
			try (OutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + file.getAbsolutePath());
		}
	}
}
