/*
 * Opens every page in PAGES as Android would, with the cache service bound through Host. It waits
 * until the page's track list has filled, then prints the title and the rows. It draws the decor
 * view into a bitmap and saves a PNG for each page. Nothing is asserted beyond the list filling
 * within Host's timeout.
 */
package com.nordeto.musicofalbumtpain;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches each album page as Android would, lets its playlist arrive, prints its title
 * and tracks and writes a picture of it to target/screens/<Page>.png.
 * Run with: mvn -B -ntp test -Dtest=LaunchPages
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchPages {

	/**
	 * PagesTest builds its parameters from this list, so a page added here is covered by both.
	 */
	static final java.util.List<Class<? extends AudioActivity>> PAGES = java.util.Arrays.asList( Audio471013.class, Audio472452.class, Audio472455.class,
			Audio472457.class, Audio472459.class, Audio472461.class);

	@Test
	public void launchEveryPage() throws Exception {
		Host host = new Host();
		// This must come before any activity is built, so the page's bind is answered.
		host.bindCacheService();
		File screens = new File("target/screens");
		screens.mkdirs();
		for (Class<? extends AudioActivity> page : PAGES) {
			AudioActivity activity = Robolectric.buildActivity(page).setup().get();
			ListView tracks = activity.findViewById(R.id.tracks);
			// The list fills only once Host has delivered the playlist work the page started.
			host.until(() -> tracks.getCount() > 0);
			// A final idle runs whatever the filled list posted, before the view is read and
			// drawn.
			shadowOf(Looper.getMainLooper()).idle();

			System.out.println(page.getSimpleName() + ": " + activity.getTitle());
			for (int i = 0; i < tracks.getCount(); i++) {
				System.out.println("  " + tracks.getItemAtPosition(i));
			}
			View window = activity.getWindow().getDecorView();
			// The size comes from the layout that setup ran; NATIVE graphics mode makes draw
			// produce real pixels.
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
					Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream(new File(screens, page.getSimpleName() + ".png"))) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
