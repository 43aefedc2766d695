/*
 * Runs each page class from LaunchPages.PAGES through the same scenarios: first open and reopen,
 * tapping a track, track info, and the cache entries of the context menu. open() binds the cache
 * through a fresh Host and waits until the list has filled and the activity holds its cache
 * service. Helpers read the page's resource arrays by name, read the stored status, long-press a
 * row, and fake a fully downloaded track.
 */
package com.nordeto.musicofalbumtpain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** Each album page, launched as Android starts it, with its cache service bound. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PagesTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> pages() {
		// One parameter row per page class; the test name shows that class.
		return LaunchPages.PAGES.stream().map(page -> new Object[] { page }).collect(Collectors.toList());
	}

	private final Class<? extends AudioActivity> page;
	private Host host;
	private AudioCacheService cache;
	private ActivityController<? extends AudioActivity> controller;
	private AudioActivity activity;
	private ListView list;

	public PagesTest(Class<? extends AudioActivity> page) {
		this.page = page;
	}

	@Before
	public void open() {
		// Every media source reports a duration of 1000 ms and no preparation delay, so a player
		// reaches STARTED within one Host round.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		host = new Host();
		cache = host.bindCacheService();
		controller = Robolectric.buildActivity(page).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.tracks);
		// Both conditions are needed: the list comes from the playlist, and cacheService is set
		// only when the binding connects.
		host.until(() -> list.getCount() > 0 && activity.cacheService != null);
	}

	private String[] array(String kind) {
		// For example, Audio471013 and "files" look up R.array.audio471013_files, the same arrays
		// PlaylistManagerTest names.
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(
				page.getSimpleName().toLowerCase() + "_" + kind, "array", activity.getPackageName()));
	}

	private List<Object> shown(ListView view) {
		List<Object> titles = new ArrayList<>();
		for (int i = 0; i < view.getCount(); i++) {
			titles.add(view.getItemAtPosition(i));
		}
		return titles;
	}

	private String status() {
		String prefix = activity.getActionPrefix();
		// The preferences file is the action prefix without its final character, the same file the
		// managers store STATUS in; "" means none is stored.
		return activity.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0)
				.getString("STATUS", "");
	}

	/** Long-presses a track and picks an entry of its context menu, as a user would. */
	private void choose(int position, int entry) {
		// getChildAt returns null until the row has been laid out, so this waits for it.
		host.until(() -> list.getChildCount() > position);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		// A condition that is already true runs exactly one round, which shows the menu dialog.
		host.until(() -> true);
		// Entries as the tests below use them: 0 track info, 1 download, 2 delete, 3 cancel.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	private String cacheTrack(int position) throws Exception {
		String url = array("files")[position];
		File file = new File(activity.getFilesDir(), "track" + position);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// One byte is enough for the file to exist, both for the metadata lookup and for the
			// later check that it was deleted.
			out.write(1);
		}
		cache.cache.setFilePath(url, file.getPath());
		// Marking the item complete makes the loader play, and read info from, this path rather
		// than the url.
		cache.setItemComplete(url, true);
		return file.getPath();
	}

	@Test
	public void opensWithItsArraysThenWithItsSavedPlaylist() {
		// Before any saved playlist exists, the rows are the titles array in its order.
		assertEquals(Arrays.asList((Object[]) array("titles")), shown(list));
		assertEquals(activity.getTitle(), activity.getCurrentPlaylist().title);
		// On its first open the page saves its playlist; settled means the manager has finished
		// and been destroyed.
		host.until(() -> "SAVED".equals(status()) && host.settled());

		controller.pause().stop().destroy();
		host.until(host::settled);
		// A new instance of the same page must load the saved file: its status is FRESH and its
		// rows are identical.
		activity = Robolectric.buildActivity(page).setup().get();
		ListView again = activity.findViewById(R.id.tracks);
		host.until(() -> again.getCount() > 0);
		assertEquals("FRESH", status());
		assertEquals(shown(list), shown(again));
	}

	@Test
	public void tapPlaysTheTrackOrTellsWhyNot() throws Exception {
		// Position 1, not 0, so a page that always played its first track would fail.
		list.performItemClick(null, 1, 1);
		AudioService audio = host.service(AudioService.class);
		// The player field stays null until the service has handled the start, so it is read only
		// after it appears.
		host.until(() -> ReflectionHelpers.getField(audio, "player") != null);
		MediaPlayer player = ReflectionHelpers.getField(audio, "player");
		host.until(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
		// The track isn't cached, so the source is its url.
		assertEquals(DataSource.toDataSource(array("files")[1]), shadowOf(player).getDataSource());
		Notification notification = shadowOf(audio).getLastForegroundNotification();
		assertEquals(activity.getTitle(), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(array("titles")[1], notification.extras.getString(Notification.EXTRA_TEXT));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Track 0 isn't cached either, so with no network the page shows the not_connected message
		// as a toast.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		list.performItemClick(null, 0, 0);
		assertEquals(activity.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTagsFallbackOrError() throws Exception {
		String path = cacheTrack(0);
		// Tags are keyed by the cached file's path, since a complete item is read from its file.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
		choose(0, 0);
		host.until(() -> activity.trackInfoReady);
		ShadowAlertDialog info = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(array("titles")[0], info.getTitle());
		assertTrue(info.getMessage().toString().contains("Artist A"));
		assertTrue(info.getMessage().toString().contains("Album B"));

		choose(1, 0);
		// trackInfoReady may still be true from track 0, so this also waits for the new title.
		host.until(() -> activity.trackInfoReady && array("titles")[1].equals(activity.infoTitle));
		String fallback = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertFalse(fallback.contains("Artist A"));
		// With no tags, the message falls back to the description or the url.
		assertTrue(fallback.contains(array("descriptions")[1]) || fallback.contains(array("files")[1]));

		String unreadable = cacheTrack(1);
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
				new IllegalArgumentException("not audio"));
		// The reset makes the wait below see only the toast this attempt brings.
		ShadowToast.reset();
		choose(1, 0);
		host.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuReachesTheCacheService() throws Exception {
		String url = array("files")[0];
		choose(0, 1);
		// The item is QUEUED as soon as the entry is clicked, before any round has run.
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(url).status);
		// No round has run since the click, so the next started service is the download request
		// itself.
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(url, download.getStringExtra("com.nordeto.musicofalbumtpain.extra.FROM_URI"));

		choose(0, 3);
		Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

		String path = cacheTrack(1);
		choose(1, 2);
		// Delete works through the service's rounds: the file goes away and the item is no longer
		// complete.
		host.until(() -> !new File(path).exists() && !cache.isComplete(array("files")[1]));
	}
}
