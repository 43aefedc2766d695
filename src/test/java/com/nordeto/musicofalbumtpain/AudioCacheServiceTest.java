/*
 * Exercises AudioCacheService end to end under Robolectric. Each test opens a cache file, drives
 * downloads, deletes, reloads and switches, then checks the events collected from local
 * broadcasts, the service's in-memory answers, the files on disk and the download notification. A
 * loopback server on a free port sends 100000 bytes of a known pattern, and the path shapes the
 * answer: an html type, a 404, or a slow body held back by a latch. Events are tied to a request
 * by whichever of FROM_URI, FILE or FILENAME they carry.
 */
package com.nordeto.musicofalbumtpain;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The jobs of AudioCacheService, started as a page starts them (START, bind, setCurrentFile, then
 * its binder) or with the service's intents, with the services it starts run by Host and a
 * loopback HTTP server serving the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String X = "com.nordeto.musicofalbumtpain.extra.";
	private static final String CACHE = "com.nordeto.musicofalbumtpain.AudioCache.";
	private static final int NOTIFICATION = R.id.audio_download_notification;
	/**
	 * setUp fills each byte with the low byte of its index, so a truncated or shifted copy fails
	 * assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[100_000];

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> events = new ArrayList<>();
	/**
	 * One countdown lets every slow response finish. tearDown counts it down too, so no server
	 * thread is left waiting.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts HTTP requests, so a test can show that a repeated download was answered from the
	 * cache.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private final ExecutorService serverThreads = Executors.newCachedThreadPool();
	/**
	 * Volatile because a server thread writes it and the test thread reads it.
	 */
	private volatile String accept;
	private HttpServer server;
	private Host host;
	private AudioCacheService bound;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < AUDIO.length; i++) {
			AUDIO[i] = (byte) i;
		}
		// Port 0 picks a free port, and url reads the port back from the bound address.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(serverThreads);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			String path = exchange.getRequestURI().getPath();
			// Content-Type is set before the status, so even the 404 carries one. The html type
			// comes with parameters that the downloader's type check strips.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			if (path.startsWith("/missing")) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// A slow path sends 1000 bytes and then waits up to 10 seconds for the latch;
				// after a timeout the body stays shorter than the declared length.
				int first = path.startsWith("/slow") ? 1000 : AUDIO.length;
				out.write(AUDIO, 0, first);
				out.flush();
				// a slow answer holds the rest back until the test releases it
				if (first < AUDIO.length && release.await(10, SECONDS)) {
					out.write(AUDIO, first, AUDIO.length - first);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		host = new Host();
		IntentFilter filter = new IntentFilter();
		// Every event of these kinds is added to events in the order it arrives.
		for (String event : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED STATUS_CHANGE SAVED LOADED".split(" ")) {
			filter.addAction(CACHE + "broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				events.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
		serverThreads.shutdownNow();
	}

	/** Starts and binds the service as a page does, opens the cache file and lets it load. */
	private AudioCacheService open(String cacheFile) {
		host.bindCacheService();
		app.startService(new Intent(CACHE + "action.START", null, app, AudioCacheService.class));
		app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound = ((LocalBinder<AudioCacheService>) binder).getService();
				bound.setCurrentFile(cacheFile);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		host.until(() -> has("LOADED", cacheFile) || has("ERROR", ""));
		return bound;
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private Intent request(String action, String url) {
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
	}

	private static String key(Intent event) {
		// Extras are tried in this order, so an event that carries both FROM_URI and FILENAME is
		// keyed by its uri.
		for (String name : new String[] { "FROM_URI", "FILE", "FILENAME" }) {
			if (event.hasExtra(X + name)) {
				return event.getStringExtra(X + name);
			}
		}
		return null;
	}

	private Intent event(String event, String key) {
		// Only the first matching event is returned, so a repeat of the same event for the same
		// key is never seen by event or has.
		return events.stream().filter(e -> e.getAction().equals(CACHE + "broadcast." + event) && key.equals(key(e)))
				.findFirst().orElse(null);
	}

	private boolean has(String event, String key) {
		return event(event, key) != null;
	}

	private Notification downloadNotification() {
		return shadowOf((NotificationManager) bound.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION);
	}

	private PendingIntent autoplay() {
		// A broadcast PendingIntent; played detects its firing among the intents the application
		// has broadcast.
		return PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
	}

	private boolean played() {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction()));
	}

	/** Writes a cache file: key, path, complete, ... */
	private void writeCache(String name, Object... items) throws IOException {
		// Items come in threes, and the complete flag is set only when the third value is true.
		AudioCacheMap map = new AudioCacheMap(null);
		for (int i = 0; i < items.length; i += 3) {
			map.setFilePath((String) items[i], (String) items[i + 1]);
			if ((Boolean) items[i + 2]) {
				map.setItemComplete((String) items[i], true);
			}
		}
		map.write(app.getFileStreamPath(name));
	}

	private AudioCacheMap readCache(String name) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		map.read(app.getFileStreamPath(name));
		return map;
	}

	@Test
	public void enqueueDownloadFetchesTheFileMarksItCompleteAndSavesTheCache() throws Exception {
		AudioCacheService cache = open("page.cache");
		String url = url("/track.mp3");
		// true means the download was accepted, and the service runs in the foreground with a
		// downloading title while it works.
		assertTrue(cache.enqueueDownload(url));
		assertEquals(app.getString(R.string.status_downloading),
				shadowOf(cache).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

		host.until(() -> has("DOWNLOADED", url) && has("SAVED", "page.cache"));
		assertEquals("audio/*", accept);
		assertTrue(cache.isCached(url) && cache.isComplete(url));
		assertEquals(cache.getFilePath(url), event("DOWNLOADED", url).getStringExtra(X + "TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
		// Exactly these three statuses arrive for this url, in this order.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events.stream()
				.filter(e -> e.getAction().endsWith("STATUS_CHANGE") && url.equals(key(e)))
				.map(e -> e.getStringExtra(X + "STATUS")).collect(Collectors.toList()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
		assertTrue(readCache("page.cache").isComplete(url));
		// Once the only download is done, the foreground ends and the download notification is
		// gone.
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertNull(downloadNotification());

		// Progress set before a status change survives it, and the READY status is the last event
		// broadcast.
		cache.setItemProgress(url, 42);
		cache.setItemStatus(url, CacheItem.Status.READY);
		host.until(() -> "READY".equals(events.get(events.size() - 1).getStringExtra(X + "STATUS")));
		assertEquals(42, cache.getCacheItem(url).progress);
	}

	@Test
	public void downloadIntentAutoplaysWhenDownAndAFileOnDiskIsAlreadyInCache() {
		AudioCacheService cache = open("again.cache");
		String url = url("/again.mp3");
		app.startService(request("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()));
		host.until(this::played);
		assertTrue(cache.isComplete(url) && new File(cache.getFilePath(url)).length() == AUDIO.length);
		assertNull(downloadNotification());

		// A second request for a complete url answers ALREADY_IN_CACHE with the same path, and the
		// server still counts one request.
		app.startService(request("DOWNLOAD", url));
		host.until(() -> has("ALREADY_IN_CACHE", url));
		assertEquals(cache.getFilePath(url), event("ALREADY_IN_CACHE", url).getStringExtra(X + "TO_PATH"));
		assertEquals(1, requests.get());
		assertNull(downloadNotification());
	}

	@Test
	public void cancelDownloadStopsARunningDownload() {
		AudioCacheService cache = open("cancel.cache");
		String url = url("/slow.mp3");
		assertTrue(cache.enqueueDownload(url));
		// The first 1000 bytes of a slow response give a progress above 0 against a maximum of
		// 100000.
		host.until(() -> downloadNotification() != null && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		File file = new File(cache.getFilePath(url));
		Notification progress = downloadNotification();
		assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The notification text is the target file's name.
		assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		cache.cancelDownload(url);
		host.until(() -> true); // the cancel reaches the running FileDownloader
		// Releasing the held bytes lets the read loop run again; it sees the cancel and removes
		// the partial file.
		release.countDown();
		host.until(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
		assertFalse(cache.isComplete(url));
		// Neither the target nor its .part file remains.
		assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
		assertNull(downloadNotification());
	}

	@Test
	public void deleteAndMarkingIncompleteRemoveTheFile() {
		AudioCacheService cache = open("delete.cache");
		String one = url("/one.mp3");
		String two = url("/two.mp3");
		assertTrue(cache.enqueueDownload(one) && cache.enqueueDownload(two));
		host.until(() -> cache.isComplete(one) && cache.isComplete(two));
		File first = new File(cache.getFilePath(one));
		File second = new File(cache.getFilePath(two));
		assertTrue(first.exists() && second.exists());

		// With no active network, the delete still goes through.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.startService(request("DELETE", one));
		// Marking an item incomplete deletes its file, just as an explicit DELETE request does.
		cache.setItemComplete(two, false);
		host.until(() -> has("DELETED", one) && has("DELETED", two));
		assertFalse(first.exists() || second.exists());
		assertFalse(cache.isComplete(one) || cache.isComplete(two));
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(one).status);
	}

	@Test
	public void cacheFilesAreLoadedSavedAndSwitched() throws Exception {
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		String c = url("/c.mp3");
		// The path /files/a is never read, because only the cache's records are checked.
		writeCache("A.cache", a, "/files/a", true);
		AudioCacheService cache = open("A.cache");
		assertTrue(cache.isComplete(a));
		assertEquals("/files/a", cache.getFilePath(a));

		// A LOAD_CACHE request rereads the current file, which now holds only b.
		writeCache("A.cache", b, "/files/b", true);
		app.startService(new Intent(CACHE + "action.LOAD_CACHE", null, app, AudioCacheService.class));
		host.until(() -> cache.isComplete(b));

		writeCache("B.cache", c, "/files/c", true);
		// Switching files saves the old cache first; afterwards only what B.cache holds is known.
		cache.setCurrentFile("B.cache");
		host.until(() -> has("SAVED", "A.cache") && cache.isComplete(c));
		assertFalse(cache.isComplete(a) || cache.isCached(b));
		AudioCacheMap savedA = readCache("A.cache");
		// The saved A holds both a and b, so the reload added b to memory without dropping a.
		assertTrue(savedA.isComplete(a) && savedA.isComplete(b));

		// A SAVE_CACHE request writes the current cache even after its file has been deleted.
		app.getFileStreamPath("B.cache").delete();
		app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, app, AudioCacheService.class));
		host.until(() -> has("SAVED", "B.cache"));
		assertTrue(readCache("B.cache").isComplete(c));
	}

	@Test
	public void preloadMergesAnOlderCacheFileAndDeletesIt() throws IOException {
		String own = url("/own.mp3");
		String newer = url("/newer.mp3");
		String older = url("/older.mp3");
		String old = url("/old.mp3");
		writeCache("current.cache", own, "/own", true, newer, "/newer", true, older, "/older", false);
		writeCache("old.cache", newer, "/newer-old", false, older, "/older-old", true, old, "/old", true);
		AudioCacheService cache = open("current.cache");

		// Where the two files differ, the complete side wins: newer keeps /newer, older takes
		// /older-old, and old is added.
		cache.preload("old.cache");
		host.until(() -> has("LOADED", "old.cache") && !app.getFileStreamPath("old.cache").exists());
		assertTrue(cache.isComplete(own) && cache.isComplete(old));
		assertEquals("/newer", cache.getFilePath(newer));
		assertEquals("/older-old", cache.getFilePath(older));
		assertTrue(cache.isComplete(older));
		// After the merge the old file is deleted, and no cache is registered under its name.
		assertNull(AudioCacheService.getCache("old.cache"));

		writeCache("old.cache", own, "/own-old", true);
		// A second preload of the same name starts no service.
		cache.preload("old.cache");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void unacceptableTypeHttpErrorAndNoConnectionEndWithoutAFile() {
		AudioCacheService cache = open("fail.cache");
		String html = url("/page.html");
		String missing = url("/missing.mp3");
		// Both are accepted; the failures come later, from the download itself.
		assertTrue(cache.enqueueDownload(html) && cache.enqueueDownload(missing));
		host.until(() -> has("ERROR", html) && has("ERROR", missing));
		// The error messages name the content type and the HTTP status.
		assertTrue(event("ERROR", html).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertTrue(event("ERROR", missing).getStringExtra(X + "ERROR_MESSAGE").contains("404"));
		for (String url : new String[] { html, missing }) {
			assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url).status);
			assertFalse(cache.isComplete(url) || new File(cache.getFilePath(url)).exists());
		}
		assertNull(downloadNotification());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Offline, enqueueDownload refuses at once and starts nothing.
		assertFalse(cache.enqueueDownload(url("/offline.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(downloadNotification());
	}

	@Test
	public void downloadTaggedWithAnotherCacheIsRecordedThereAndAutoplays() throws IOException {
		AudioCacheService cache = open("first.cache");
		String url = url("/slow.mp3");
		// The slow body keeps this download running while the current file is switched.
		app.startService(request("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay()));
		host.until(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADING);
		String path = cache.getFilePath(url);
		cache.setCurrentFile("second.cache");
		host.until(() -> has("SAVED", "first.cache"));
		assertFalse(played());

		release.countDown();
		// After release the download is recorded in first.cache at its original path, not in
		// second.cache, and autoplay still fires.
		host.until(() -> played() && has("DOWNLOADED", url));
		AudioCacheMap first = readCache("first.cache");
		assertTrue(first.isComplete(url));
		assertEquals(path, first.getFilePath(url));
		assertEquals(AUDIO.length, new File(path).length());
		assertFalse(cache.isComplete(url));
		assertNull(downloadNotification());
	}
}
