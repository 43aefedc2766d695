/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. Every step records a PlaylistStatus in a field and
 * in a private SharedPreferences file, which other components poll through readStatus and the is
 * helpers. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads it and
 * replaces it with the expanded result, and SAVE writes it out. EXPAND and SAVE therefore depend
 * on an earlier LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the running loader or expander and stops the service.
 */
package com.nordeto.musicofalbumtpain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread; setStatus keeps the
	 * persisted copy in step.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Replaced by each load and save. onStartCommand and onDestroy mark it cancelled from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this, and nothing here clears it. A LOAD or EXPAND that checks it later in
	 * this instance reports cancelled; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives one service instance; it is the only handoff between LOAD, EXPAND and
	 * SAVE.
	 */
	private static Playlist currentPlaylist;
	
	public Audio471013_PlaylistManager() {
		super("Audio471013_PlaylistManager");
		
		// Held only in memory: the persisted status keeps what an earlier instance wrote until the
		// first setStatus call.
		this.status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent_loadPlaylist = new Intent(
				getActionPrefix() + "action.LOAD",
				null, ctx, Audio471013_PlaylistManager.class);
		intent_loadPlaylist.putExtra(
				"com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME",
				filename);
		// 0 disables the age check
		long maxAge = 0;
		intent_loadPlaylist.putExtra(
				"com.nordeto.musicofalbumtpain.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		
		return intent_loadPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, a missing file, a read error or stale data. Cancel leaves
	 * the status at LOADING; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading, so age counts from the start of the load.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					if (this.loader.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// For example, a timestamp of 1,000 ms with now at 91,000 ms gives an age of
				// 90,000, which is fresh under a one-day maxAge. A future timestamp gives a
				// negative age, which counts as stale unless maxAge is 0 or less.
				long age = now - this.loader.timestamp;
				if (maxAge <= 0
						|| (age >= 0 && age <= maxAge)) {
					Playlist playlist = this.loader.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent publishes and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				} else {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends with ERROR_SAVING and an
	 * ERROR broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean allOk = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					allOk = true;
					this.setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (allOk) {
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(
					"com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME",
					filename);
			this.broadcaster.sendBroadcast(intent);
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// The preferences file is named after the action prefix without its trailing dot. commit
		// writes synchronously, so a readStatus right after it sees the new value.
		SharedPreferences sp = this.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = ctx.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String str = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException when the stored text is not a
				// PlaylistStatus name. With no key at all, the result stays UNKNOWN.
				status = PlaylistStatus.valueOf(str);
			}
		}
		
		return status;
	}
	
	/**
	 * STATUS carries the status at send time. FILENAME and PLAYLIST_ID are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.nordeto.musicofalbumtpain.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			intent.putExtra(
					"com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return "com.nordeto.musicofalbumtpain.Audio471013.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return
				readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus readStatus = readStatus(ctx);
		return
				readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone. Otherwise a loader still loading or saving is
		// marked CANCELLED, and a running or pending expander is cancelled either way.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null
					&& (this.loader.isLoading() || this.loader.isSaving())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// For LOAD, an absent or empty filename fails at once with ERROR_LOADING.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME");
				// One day. It applies only when the extra is absent, and createLoadIntent always
				// sends 0.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				maxAge = intent.getLongExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// The result, even a loaded playlist, is discarded with CANCELLED_LOADING in
					// three cases: after a CANCEL, when the loader is cancelled, or when an
					// earlier EXPAND in this instance left the expander cancelled.
					if (!this.cancelled
							&& (this.loader == null
								|| !this.loader.isCancelled())
							&& (this.expander == null
								|| !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers can fetch it with
								// getCurrentPlaylist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(
										"com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID",playlist.id);
								this.broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING, as set by
							// loadPlaylist, and it travels in the STATUS extra.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.nordeto.musicofalbumtpain.PlaylistManager.extra.STATUS",
									this.status.name());
							broadcastIntent.putExtra(
									"com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME",
									filename);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistToExpandId = playlistToExpand.id;
				// Each id must name a string-array resource. getStringArray throws
				// Resources.NotFoundException otherwise, including for the default 0, and nothing
				// here catches it.
				final int filesResId = intent.getIntExtra(
						"com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.nordeto.musicofalbumtpain.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.nordeto.musicofalbumtpain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesResId = intent.getIntExtra(
						"com.nordeto.musicofalbumtpain.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; with the flag set, savePlaylist then reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
						"com.nordeto.musicofalbumtpain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				Playlist expandedPlaylist = null;

				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = this.getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(
										descriptionsResId);
							String[] trackTypes = res.getStringArray(typesResId);
							
							// The id and title go to the constructor; the other metadata is copied
							// so the built playlist keeps it.
							this.expander.description = playlistToExpand.description;
							this.expander.artwork = playlistToExpand.artwork;
							this.expander.author = playlistToExpand.author;
							this.expander.source = playlistToExpand.source;
							expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A CANCEL that arrives during expansion discards the built playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistToExpandId);
				} else {
					if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then currentPlaylist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// The save runs on the same worker thread, so its SAVED or ERROR_SAVING
						// status and broadcast follow PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistToExpandId);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Writes whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra("com.nordeto.musicofalbumtpain.PlaylistManager.extra.FILENAME");
				
				this.savePlaylist(playlist,	filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels again any loader or expander that is
				// still running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
