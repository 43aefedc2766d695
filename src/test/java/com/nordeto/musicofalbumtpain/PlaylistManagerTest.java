/*
 * Runs the same tests over six playlist manager classes. Each row passes static method references
 * because the managers name their accessors differently: Audio472457 has getNamePrefix, and
 * Audio472459 has buildLoadIntent and getStatus. A test starts intents with app.startService, and
 * Host delivers them. The receiver turns each local broadcast into a short string in got, and
 * run() compares the strings a single intent produced. setUp clears both the manager's static
 * playlist and AudioService's, so no test inherits a playlist from another.
 */
package com.nordeto.musicofalbumtpain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The six playlist managers' jobs, each run as its page starts them (intents in, local broadcasts
 * and files out), then the rules those jobs rest on. Each test runs over all six managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The extras of the job intents and of the broadcasts share this key prefix.
	 */
	private static final String X = "com.nordeto.musicofalbumtpain.PlaylistManager.extra.";
	private static final String TITLE = "Album 1";
	/**
	 * HOUR is 3,600,000 ms, so DAY is 86,400,000 ms.
	 */
	private static final long HOUR = 3_600_000L, DAY = 24 * HOUR;

	@Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The arrays in each row come in a fixed order (files, titles, descriptions, types);
		// expand() and tracks() index them that way.
		return Arrays.asList(
				row(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::getActionPrefix,
						Audio471013_PlaylistManager::createLoadIntent, Audio471013_PlaylistManager::getCurrentPlaylist,
						Audio471013_PlaylistManager::setCurrentPlaylist, Audio471013_PlaylistManager::readStatus,
						Audio471013_PlaylistManager::isExpanding, Audio471013_PlaylistManager::isLoadingOrExpanding,
						Audio471013_PlaylistManager::isSavingOrExpanding, R.array.audio471013_files,
						R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_types),
				row(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::getActionPrefix,
						Audio472452_PlaylistManager::createLoadIntent, Audio472452_PlaylistManager::getCurrentPlaylist,
						Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::readStatus,
						Audio472452_PlaylistManager::isExpanding, Audio472452_PlaylistManager::isLoadingOrExpanding,
						Audio472452_PlaylistManager::isSavingOrExpanding, R.array.audio472452_files,
						R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_types),
				row(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::getActionPrefix,
						Audio472455_PlaylistManager::createLoadIntent, Audio472455_PlaylistManager::getCurrentPlaylist,
						Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::readStatus,
						Audio472455_PlaylistManager::isExpanding, Audio472455_PlaylistManager::isLoadingOrExpanding,
						Audio472455_PlaylistManager::isSavingOrExpanding, R.array.audio472455_files,
						R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_types),
				row(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::getNamePrefix,
						Audio472457_PlaylistManager::createLoadIntent, Audio472457_PlaylistManager::getCurrentPlaylist,
						Audio472457_PlaylistManager::setCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
						Audio472457_PlaylistManager::isExpanding, Audio472457_PlaylistManager::isLoadingOrExpanding,
						Audio472457_PlaylistManager::isSavingOrExpanding, R.array.audio472457_files,
						R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_types),
				row(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::getActionPrefix,
						Audio472459_PlaylistManager::buildLoadIntent, Audio472459_PlaylistManager::getCurrentPlaylist,
						Audio472459_PlaylistManager::setCurrentPlaylist, Audio472459_PlaylistManager::getStatus,
						Audio472459_PlaylistManager::isExpanding, Audio472459_PlaylistManager::isLoadingOrExpanding,
						Audio472459_PlaylistManager::isSavingOrExpanding, R.array.audio472459_files,
						R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_types),
				row(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::getActionPrefix,
						Audio472461_PlaylistManager::createLoadIntent, Audio472461_PlaylistManager::getCurrentPlaylist,
						Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::readStatus,
						Audio472461_PlaylistManager::isExpanding, Audio472461_PlaylistManager::isLoadingOrExpanding,
						Audio472461_PlaylistManager::isSavingOrExpanding, R.array.audio472461_files,
						R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_types));
	}

	/**
	 * The first element is the class's simple name without its suffix: Audio471013_PlaylistManager
	 * gives Audio471013. It serves as the test name, the playlist id and the file name stem.
	 */
	static Object[] row(Class<? extends Service> cls, Supplier<String> prefix,
			BiFunction<Context, String, Intent> load, Supplier<Playlist> get, Consumer<Playlist> set,
			Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
			Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, int... arrays) {
		return new Object[] { cls.getSimpleName().replace("_PlaylistManager", ""), cls, prefix, load,
				get, set, status, expanding, loading, saving, arrays };
	}

	/**
	 * Each index must match the element's position in row's array.
	 */
	@Parameter(0) public String page;
	@Parameter(1) public Class<? extends Service> cls;
	@Parameter(2) public Supplier<String> prefix;
	@Parameter(3) public BiFunction<Context, String, Intent> load;
	@Parameter(4) public Supplier<Playlist> get;
	@Parameter(5) public Consumer<Playlist> set;
	@Parameter(6) public Function<ContextWrapper, PlaylistStatus> status;
	@Parameter(7) public Predicate<ContextWrapper> expanding;
	@Parameter(8) public Predicate<ContextWrapper> loading;
	@Parameter(9) public Predicate<ContextWrapper> saving;
	@Parameter(10) public int[] arrays;

	private Application app;
	private Host host;
	/** Each broadcast received: its action after "broadcast.", then its status, file and playlist id. */
	private final List<String> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Skips the prefix and the ten characters of "broadcast.". With a prefix "a.",
			// "a.broadcast.ERROR" becomes "ERROR".
			StringBuilder event = new StringBuilder(intent.getAction().substring(prefix.get().length() + 10));
			// Extras are appended in this fixed order, and only when present, so a missing file
			// name or id simply leaves that entry out.
			for (String extra : new String[] { "STATUS", "FILENAME", "PLAYLIST_ID" }) {
				if (intent.hasExtra(X + extra)) {
					event.append(' ').append(intent.getStringExtra(X + extra));
				}
			}
			got.add(event.toString());
		}
	};

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		host = new Host();
		// The manager keeps its current playlist in a static, which would otherwise carry over
		// from the previous test.
		set.accept(null);
		ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
		// Gives AudioService's player in audioServiceTitle some media info for its source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(prefix.get() + "broadcast." + name);
		}
		// A filter with no categories matches only intents with none; adding DEFAULT also lets
		// broadcasts that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Host's constructor just reset the broadcast manager, so this registers on a fresh
		// instance.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void jobsRunAsAPageStartsThem() {
		String file = page + ".playlist";
		// On a fresh device the file is missing, so the result is NOT_FOUND, and that status is
		// stored.
		run(load.apply(app, file), "PLAYLIST_NOT_LOADED NOT_FOUND " + file);
		assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

		set.accept(new Playlist(page, TITLE));
		// SAVE_AFTER_EXPANDING makes one intent produce two broadcasts, in this order.
		run(expand(file), "PLAYLIST_EXPANDED " + page, "PLAYLIST_SAVED " + file);
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		assertEquals(tracks(), tracks(get.get()));
		// Expansion hands this same Playlist object, not a copy, to AudioService.
		assertSame(get.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
		assertEquals(TITLE, audioServiceTitle());

		// Both statics are cleared so the load alone has to restore them.
		set.accept(null);
		ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
		run(load.apply(app, file), "PLAYLIST_LOADED " + file + " " + page);
		// After a load, the stored status is FRESH rather than SAVED.
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		assertEquals(tracks(), tracks(get.get()));
		assertEquals(TITLE, audioServiceTitle());

		// Saving under a second name and loading that copy shows the file written by SAVE is
		// readable on its own.
		run(save("copy"), "PLAYLIST_SAVED copy");
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		set.accept(null);
		run(load.apply(app, "copy"), "PLAYLIST_LOADED copy " + page);
		assertEquals(tracks(), tracks(get.get()));
	}

	/** MAX_AGE_MILLISECS: 0 takes any age, absent means one day; an age past it or below 0 is STALE. */
	@Test
	public void loadTakesOnlyAFreshReadableFile() throws Exception {
		set.accept(new Playlist(page, TITLE));
		run(save("p"), "PLAYLIST_SAVED p");
		// The saved JSON is kept so that each case below can rewrite only its timestamp.
		JSONObject saved = new JSONObject(new String(
				java.nio.file.Files.readAllBytes(app.getFileStreamPath("p").toPath()), StandardCharsets.UTF_8));
		Playlist kept = new Playlist("kept", "Kept");
		// A different playlist is made current, so that each failed load can be shown to leave it
		// in place.
		set.accept(kept);

		// Two days old, with no max age given, exceeds the one-day default.
		write(saved.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString());
		run(loadWithMaxAge(null), "PLAYLIST_NOT_LOADED STALE p");
		// An hour in the future gives a negative age, which is STALE even under a one-day limit.
		write(saved.put("timestamp", System.currentTimeMillis() + HOUR).toString());
		run(loadWithMaxAge(DAY), "PLAYLIST_NOT_LOADED STALE p");
		// Content that won't parse gives ERROR_LOADING, even with max age 0.
		write("not a playlist");
		run(loadWithMaxAge(0L), "PLAYLIST_NOT_LOADED ERROR_LOADING p");
		assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));
		// A null file name gives a plain ERROR broadcast carrying no file name.
		run(load.apply(app, null), "ERROR ERROR_LOADING");
		// None of the failures replaced the current playlist.
		assertSame(kept, get.get());

		write(saved.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString());
		// Max age 0 accepts the two-day-old file.
		run(loadWithMaxAge(0L), "PLAYLIST_LOADED p " + page);
		// kept is restored so that the next success is seen to replace it.
		set.accept(kept);
		write(saved.put("timestamp", System.currentTimeMillis() - HOUR).toString());
		// One hour old is within the one-day default.
		run(loadWithMaxAge(null), "PLAYLIST_LOADED p " + page);
		assertEquals(page, get.get().id);
	}

	@Test
	public void jobsWithoutTheirInputFail() {
		// With no current playlist, expansion fails without an id, and saving fails but still
		// names its file.
		run(expand(page), "ERROR ERROR_EXPANDING");
		run(save("p"), "ERROR ERROR_SAVING p");
		set.accept(new Playlist(page, TITLE));
		// With an empty file name, only the expansion broadcast is expected, even though
		// SAVE_AFTER_EXPANDING is set.
		run(expand(""), "PLAYLIST_EXPANDED " + page);
		// A SAVE with no FILENAME extra fails and names no file.
		run(new Intent(prefix.get() + "action.SAVE", null, app, cls), "ERROR ERROR_SAVING");
		assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
		// None of these jobs left a file behind.
		assertEquals(Arrays.asList(), Arrays.asList(app.fileList()));
	}

	/** A CANCEL that reaches the manager before its work: nothing is published or saved. */
	@Test
	public void cancelStopsLoadAndExpansion() {
		Playlist kept = new Playlist(page, TITLE);
		set.accept(kept);
		run(save("p"), "PLAYLIST_SAVED p");

		// The CANCEL is pending before the load, and deliver takes them in start order, so the
		// manager handles it first.
		app.startService(new Intent(prefix.get() + "action.CANCEL", null, app, cls));
		run(load.apply(app, "p"), "ERROR CANCELLED_LOADING p");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
		// A cancelled load leaves the current playlist as it was.
		assertSame(kept, get.get());

		app.startService(new Intent(prefix.get() + "action.CANCEL", null, app, cls));
		run(expand("q"), "ERROR CANCELLED_EXPANDING " + page);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.apply(app));
		assertSame(kept, get.get());
		// The cancelled expansion saved nothing, so only "p" exists.
		assertEquals(Arrays.asList("p"), Arrays.asList(app.fileList()));
	}

	/** The status a manager stored is what readStatus and the busy tests report, with or without a running manager. */
	@Test
	public void storedStatusIsReported() {
		// Nothing has been stored yet, so the status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, status.apply(app));
		SharedPreferences prefs = app.getSharedPreferences(
				prefix.get().substring(0, prefix.get().length() - 1), Context.MODE_PRIVATE);
		for (PlaylistStatus s : PlaylistStatus.values()) {
			// commit writes synchronously, so the read just below sees the value.
			prefs.edit().putString("STATUS", s.name()).commit();
			assertEquals(s, status.apply(app));
			// The status name is the assert message, so a failure shows which stored value broke
			// the rule.
			assertEquals(s.name(), s == PlaylistStatus.EXPANDING, expanding.test(app));
			assertEquals(s.name(), s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING, loading.test(app));
			assertEquals(s.name(), s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING, saving.test(app));
		}
	}

	/** Starts the intent as a page does and checks the broadcasts it brings. */
	private void run(Intent intent, String... events) {
		// Broadcasts that arrived before this intent are not part of the comparison.
		int from = got.size();
		app.startService(intent);
		// The wait ends at the expected count, but the comparison takes every broadcast received,
		// so any extra one that came in the same round fails the test.
		host.until(() -> got.size() >= from + events.length);
		assertEquals(Arrays.asList(events), new ArrayList<>(got.subList(from, got.size())));
	}

	private Intent expand(String file) {
		// Resource ids come from arrays in row order.
		return new Intent(prefix.get() + "action.EXPAND", null, app, cls)
				.putExtra(X + "FILES_RES_ID", arrays[0])
				.putExtra(X + "TITLES_RES_ID", arrays[1])
				.putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2])
				.putExtra(X + "TRACK_TYPES_RES_ID", arrays[3])
				.putExtra(X + "FILENAME", file)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent save(String file) {
		return new Intent(prefix.get() + "action.SAVE", null, app, cls).putExtra(X + "FILENAME", file);
	}

	/** The page's load intent for file "p", with the given max age or, for null, none. */
	private Intent loadWithMaxAge(Long maxAge) {
		Intent intent = load.apply(app, "p");
		// Removing the extra first means a null argument tests the default age, not whatever value
		// the page put there.
		intent.removeExtra(X + "MAX_AGE_MILLISECS");
		return maxAge == null ? intent : intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
	}

	private void write(String content) throws Exception {
		// Writing to "p" in MODE_PRIVATE replaces the whole file.
		try (OutputStream out = app.openFileOutput("p", Context.MODE_PRIVATE)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The page's tracks from its four arrays, one "url|title|description|type" each. */
	private List<String> tracks() {
		List<String> tracks = new ArrayList<>();
		String[][] a = new String[4][];
		for (int i = 0; i < 4; i++) {
			a[i] = app.getResources().getStringArray(arrays[i]);
		}
		for (int i = 0; i < a[0].length; i++) {
			// The four arrays are joined by index, so they must all be the same length.
			tracks.add(a[0][i] + "|" + a[1][i] + "|" + a[2][i] + "|" + a[3][i]);
		}
		// More than one track is needed for a wrong order or a truncated list to show.
		assertTrue(tracks.size() > 1);
		return tracks;
	}

	private List<String> tracks(Playlist playlist) {
		// The playlist's id and title are checked along with its tracks.
		assertEquals(page + "|" + TITLE, playlist.id + "|" + playlist.title);
		List<String> tracks = new ArrayList<>();
		for (AudioItem t : playlist.tracks) {
			tracks.add(t.url + "|" + t.title + "|" + t.description + "|" + t.type);
		}
		return tracks;
	}

	/** The title AudioService gives its notification when it plays: the playlist it was last told of. */
	private String audioServiceTitle() {
		// A separate AudioService is built with a play request for a local url, and the title is
		// read from its foreground notification. It is not in Host's map, so it is destroyed here.
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class,
				new Intent(AudioService.ACTION_PLAY, Uri.parse("http://localhost:8080/t.mp3"))).create().startCommand(0, 1);
		Notification notification = Shadows.shadowOf(controller.get()).getLastForegroundNotification();
		controller.destroy();
		// String.valueOf turns a missing title into "null", so the assert fails instead of
		// throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
	}
}
