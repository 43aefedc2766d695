/*
 * Runs an album page for each subclass. onCreate asks the page's manager to load
 * '<ClassName>.playlist'. The manager's broadcast either lists the tracks or triggers EXPAND,
 * which builds the playlist from the subclass's arrays. A tap loads the track through AudioLoader
 * and, on success, asks AudioService to play it. The cache service is both started and bound, and
 * its binder supplies cacheService for the menu actions and info lookups. Lookups run on a worker
 * thread and report through the subclass's callbacks, which fill the info fields and show dialog
 * 2.
 */
package com.nordeto.musicofalbumtpain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album page: the artwork over the playlist's tracks. A tap plays a track; a long press offers
 * its info and its download, deletion or cancelled download in the cache. Each page binds its own
 * playlist manager, string arrays and callback classes.
 */
public abstract class AudioActivity extends Activity {

	/**
	 * Prefix of the extra keys sent with EXPAND; each key's name is appended to it.
	 */
	private static final String EXTRA = "com.nordeto.musicofalbumtpain.PlaylistManager.extra.";
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DOWNLOAD = 2;
	private static final int MENU_DELETE_DOWNLOAD = 3;
	private static final int MENU_CANCEL_DOWNLOAD = 4;

	/**
	 * Filled by the page's track info callback or fallback runnable. infoTitle becomes dialog 2's
	 * title, and the other fields go through updateTrackInfoViews into its message.
	 */
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoYear = "";
	String infoGenre = "";
	String infoComment = "";
	String infoDescription = "";
	String infoUrl = "";
	/** False while the info fields are being filled; dialog 2 is built only when it is true. */
	boolean trackInfoReady;
	/**
	 * Set by the page's load callback on error codes -1 and -3, and shown when a load gives no
	 * result. It keeps its last value between loads.
	 */
	String loadErrorMessage;

	/**
	 * Null until the binding connects and again after a disconnect. The menu actions check it, and
	 * showTrackInfo treats null as not cached.
	 */
	AudioCacheService cacheService;

	private final Class<? extends Service> managerClass;
	private final int filesResId;
	private final int titlesResId;
	private final int descriptionsResId;
	private final int typesResId;
	private String trackInfoText = "";
	/**
	 * Kept in the same order as the adapter rows, so a list position indexes it directly.
	 * showTracks rebuilds both together.
	 */
	private List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> trackTitles;

	/**
	 * NOT_LOADED means no saved playlist exists yet. LOADED and EXPANDED both mean the current
	 * playlist is ready to list.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks();
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires a LocalBinder; any other binder type throws ClassCastException
			// here.
			cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			cacheService.setCurrentFile(getPageName() + ".cache");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	AudioActivity(Class<? extends Service> managerClass, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId) {
		this.managerClass = managerClass;
		this.filesResId = filesResId;
		this.titlesResId = titlesResId;
		this.descriptionsResId = descriptionsResId;
		this.typesResId = typesResId;
	}

	abstract Intent createLoadIntent(String filename);

	abstract String getActionPrefix();

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract AudioLoader.LoadCallback createLoadCallback(AudioItem item);

	abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	abstract Runnable createFallbackRunnable(AudioItem item);

	abstract Runnable createErrorToastRunnable();

	private String getPageName() {
		// The simple class name, for example 'Audio471013', names both the page's playlist file
		// and its cache file.
		return getClass().getSimpleName();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_page);
		ListView list = findViewById(R.id.tracks);
		trackTitles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(trackTitles);
		// The position indexes tracks directly, which relies on showTracks keeping tracks aligned
		// with the adapter rows.
		list.setOnItemClickListener((parent, view, position, id) -> play(tracks.get(position)));
		registerForContextMenu(list);

		// The receiver is registered before the load starts, so the manager's reply can't go out
		// before anyone listens.
		IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// A filter must hold every category a broadcast carries, so this admits broadcasts tagged
		// CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent(getPageName() + ".playlist"));

		// Started as well as bound, so that downloads outlive the page.
		startService(new Intent("com.nordeto.musicofalbumtpain.AudioCache.action.START", null,
				this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		startService(new Intent(getActionPrefix() + "action.CANCEL", null, this, managerClass));
		super.onDestroy();
	}

	/** No saved playlist yet: build it from the page's arrays and save it. */
	private void expandPlaylist() {
		// The new playlist, named after the page and titled with the activity title, becomes
		// current before the EXPAND request is sent.
		setCurrentPlaylist(new Playlist(getPageName(), getTitle().toString()));
		startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, managerClass)
				.putExtra(EXTRA + "FILES_RES_ID", filesResId)
				.putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesResId)
				.putExtra(EXTRA + "FILENAME", getPageName() + ".playlist")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showTracks() {
		Playlist playlist = getCurrentPlaylist();
		tracks = playlist != null ? playlist.tracks : new ArrayList<>();
		// Clearing and then adding keeps row i of the adapter matching tracks.get(i).
		trackTitles.clear();
		for (AudioItem item : tracks) {
			trackTitles.add(item.title);
		}
	}

	private void play(AudioItem item) {
		// cacheService may still be null before the binding connects. The outcome returns through
		// the page's load callback to onAudioLoaded.
		AudioLoader.load(this, cacheService, item, createLoadCallback(item));
	}

	/** A null result means the track can't be played; loadErrorMessage tells why. */
	void onAudioLoaded(AudioItem item, AudioResult result) {
		if (result == null) {
			Toast.makeText(this, loadErrorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		startService(new Intent(AudioService.ACTION_PLAY, Uri.parse(result.uri), this,
				AudioService.class).putExtra(AudioService.EXTRA_TITLE, item.title));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// All four actions are always offered, whatever the track's cache state.
		menu.add(0, MENU_TRACK_INFO, 0, R.string.menu_track_info);
		menu.add(0, MENU_DOWNLOAD, 0, R.string.menu_download);
		menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.menu_delete_download);
		menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.menu_cancel_download);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
		case MENU_TRACK_INFO:
			showTrackInfo(item);
			return true;
		case MENU_DOWNLOAD:
			// Without a service the cache actions do nothing, but they still return true and so
			// consume the selection.
			if (cacheService != null) {
				cacheService.enqueueDownload(item.url);
			}
			return true;
		case MENU_DELETE_DOWNLOAD:
			if (cacheService != null) {
				cacheService.deleteItem(item.url);
			}
			return true;
		case MENU_CANCEL_DOWNLOAD:
			if (cacheService != null) {
				cacheService.cancelDownload(item.url);
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Shows the progress dialog, then reads the cached file's tags on a background thread. The
	 * outcome reaches the page's own callback or runnables on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Each of the three outcomes below removes dialog 3 again.
		showDialog(3);
		// The service is read once into a final local, because the worker thread reads it and the
		// field can turn null on disconnect.
		final AudioCacheApi cache = cacheService;
		final TrackInfoCallback callback = createTrackInfoCallback(item);
		new Thread(() -> {
			if (cache == null || !cache.isComplete(item.url)) {
				runOnUiThread(createFallbackRunnable(item));
				return;
			}
			try {
				final TrackInfo info = TrackInfo.read(cache.getFilePath(item.url));
				// The TrackInfo is handed over as read, null included.
				runOnUiThread(() -> callback.onTrackInfo(info));
			} catch (IOException e) {
				runOnUiThread(createErrorToastRunnable());
			}
		}).start();
	}

	/** Clears the previous track's info. */
	void finishTrackInfoLookup() {
		// Called right after dialog 3 is removed and before the fields are filled. Fields that a
		// page never sets therefore end up empty rather than holding the previous track's values.
		infoTitle = "";
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoGenre = "";
		infoComment = "";
		infoDescription = "";
		infoUrl = "";
		// Keeps onCreateDialog from building dialog 2 until the caller sets it true again.
		trackInfoReady = false;
	}

	/** Composes the info dialog's text from the fields that are not empty. */
	void updateTrackInfoViews() {
		// labels needs at least seven entries, matched by index to values: artist, album, year,
		// genre, comment, description, url.
		String[] labels = getResources().getStringArray(R.array.track_info_labels);
		String[] values = { infoArtist, infoAlbum, infoYear, infoGenre, infoComment,
				infoDescription, infoUrl };
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Null and empty values are skipped, and newlines go only between lines. With only
			// artist 'A' and genre 'Pop' set, the text is labels[0] + ': A', a newline, then
			// labels[3] + ': Pop'.
			if (values[i] != null && !values[i].isEmpty()) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(labels[i]).append(": ").append(values[i]);
			}
		}
		trackInfoText = text.toString();
	}

	/** Drops the info dialog, so that the next showDialog(2) builds it afresh. */
	void prepareTrackInfoDialog() {
		removeDialog(2);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The callbacks set trackInfoReady before calling showDialog(2), so on that path this
			// check always passes.
			if (!trackInfoReady) {
				return null;
			}
			return new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}
}
