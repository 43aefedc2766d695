/*
 * Checks how AudioLoader.load picks the source of a tapped track and which error codes it reports,
 * then how a page's load callback filters those errors. Every load goes through load(), which
 * clears the shared events list and lets the record callback write each outcome into it. A test
 * can therefore compare the whole sequence of callbacks one call produced.
 */
package com.nordeto.musicofalbumtpain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Where a tapped track plays from, and the error codes the pages' load callbacks act on. */
@RunWith(RobolectricTestRunner.class)
public class AudioLoaderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<>();
	/**
	 * Writes onLoaded as the result's uri, or "null", and onError as "reason message", so an
	 * offline miss reads as two entries: the error, then the null result.
	 */
	private final AudioLoader.LoadCallback record = new AudioLoader.LoadCallback() {
		@Override
		public void onLoaded(AudioResult result) {
			// A null result is written as the text "null" so it can sit in the same list as the
			// uris.
			events.add(result == null ? "null" : result.uri);
		}

		@Override
		public void onError(String message, int reason) {
			events.add(reason + " " + message);
		}
	};

	/**
	 * Clears before loading, so the list holds only this call's events. It returns the shared list
	 * itself, so each result must be compared before the next load.
	 */
	private List<String> load(AudioCacheApi cache, String url) {
		events.clear();
		AudioLoader.load(context, cache, new AudioItem(url, "Track", "", "audio/mpeg"), record);
		return events;
	}

	@Test
	public void playsTheCompleteFileElseTheUrlElseTellsWhy() {
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		String url = "http://localhost:8080/audio471013/1.mp3";
		// With no cache service at all, the url itself is played.
		assertEquals(List.of(url), load(null, url));
		cache.cache.setFilePath(url, "/cache/1");
		// A stored path alone doesn't count: until the item is marked complete, the url is still
		// played.
		assertEquals(List.of(url), load(cache, url));

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// Offline with no complete file gives code -1, then a null result.
		assertEquals(List.of("-1 " + context.getString(R.string.not_connected), "null"), load(cache, url));
		cache.setItemComplete(url, true);
		// Once the file is complete, it plays even offline.
		assertEquals(List.of("/cache/1"), load(cache, url));
		// An empty url gives code -3, before connectivity is considered.
		assertEquals(List.of("-3 " + context.getString(R.string.no_track_address), "null"), load(cache, ""));
	}

	@Test
	public void pagesKeepOnlyTheMessagesOfMissingUrlAndNoConnection() {
		Audio472461 page = Robolectric.buildActivity(Audio472461.class).get();
		AudioLoader.LoadCallback callback = page.createLoadCallback(new AudioItem("", "", "", ""));
		callback.onError("no url", -3);
		// Code -2 is dropped, so the message from -3 stays.
		callback.onError("other", -2);
		assertEquals("no url", page.loadErrorMessage);
		callback.onError("offline", -1);
		assertEquals("offline", page.loadErrorMessage);
	}
}
