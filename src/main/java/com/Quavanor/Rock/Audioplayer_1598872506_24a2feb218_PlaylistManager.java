/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a file
 * through a PlaylistLoader and keeps the result only if its timestamp is within a maximum age.
 * EXPAND builds a new playlist from the current one and four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome goes out as a local broadcast, and each
 * status change is also stored in shared preferences, where the static getStatus helpers read it.
 * The static currentPlaylist passes results between jobs: LOAD and EXPAND set it, while EXPAND and
 * SAVE read it.
 */
package com.Quavanor.Rock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598872506_24a2feb218_PlaylistManager extends IntentService {

	/**
	 * Last value passed to setStatus. It supplies the STATUS extra of the broadcasts and lets
	 * onDestroy see whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread. Once set, it stays
	 * true for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save. It is volatile because the worker thread
	 * replaces it while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcasts;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1598872506_24a2feb218_PlaylistManager() {
		super("Audioplayer_1598872506_24a2feb218_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent and the broadcast helpers use this instance, and they run only after
		// onCreate.
		this.broadcasts = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader belongs to savePlaylist and is left alone.
		// Otherwise a pending or running load is marked CANCELLED.
		if (this.status != PlaylistStatus.SAVING &&
				this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null &&
				(this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startID) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startID);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME");
				// Without the extra, the maximum age is 3600 × 24 × 1000 = 86,400,000 ms, one day.
				// createLoadIntent passes 0, which loadPlaylist treats as no limit.
				final long freshMillis = intent
						.getLongExtra("com.Quavanor.Rock.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600L * 24L * 1000L);
				// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
				if (file == null || "".equals(file)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(file, null);
				} else {
					final Playlist playlist = this.loadPlaylist(file, freshMillis);
					// Cancellation is checked after loading and overrides the result. Even a
					// loaded playlist is then dropped and reported as CANCELLED_LOADING, and
					// currentPlaylist is left unchanged.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
							this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(file, null);
						return;
					}
					// A null result covers STALE, NOT_FOUND, ERROR_LOADING and a loader that
					// failed without throwing, in which case the status is still LOADING. The
					// STATUS extra tells receivers which case occurred.
					if (playlist == null) {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent
								.putExtra("com.Quavanor.Rock.PlaylistManager.extra.STATUS", this.status.name());
						notLoadedIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME", file);
						this.broadcasts.sendBroadcast(notLoadedIntent);
					} else {
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME", file);
							loadedIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcasts.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if ("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the whole expansion uses one playlist even if
				// currentPlaylist is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourceId = sourcePlaylist.id;
					final int filesResId =
							intent.getIntExtra("com.Quavanor.Rock.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId =
							intent.getIntExtra("com.Quavanor.Rock.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId =
							intent.getIntExtra("com.Quavanor.Rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId =
							intent.getIntExtra("com.Quavanor.Rock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String file = intent.getStringExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a name other than the empty string. A null
					// name passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = !"".equals(file) &&
							intent.getBooleanExtra("com.Quavanor.Rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					// If CANCEL arrived before this job started, the expansion is skipped
					// entirely.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// Stored in the field before expand runs, so a CANCEL on the main
							// thread can call cancel on it mid-expansion.
							this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.title = sourcePlaylist.title;
								this.expander.description = sourcePlaylist.description;
								this.expander.author = sourcePlaylist.author;
								this.expander.artworkUrl = sourcePlaylist.artworkUrl;
								// The expander gets the source playlist's metadata and the four
								// arrays. toPlaylist then yields the playlist that is published
								// below.
								playlist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Checked first, so a cancelled expansion is reported as CANCELLED_EXPANDING
					// even if expand returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourceId);
					} else {
						if (playlist != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before any save.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								this.broadcasts.sendBroadcast(expandedIntent);
							}
							// The save runs after EXPANDED is broadcast, so the status moves on to
							// SAVING and then to SAVED or ERROR_SAVING.
							if (save) {
								this.savePlaylist(playlist, file);
							}
						} else if (!this.cancelled) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, sourceId);
						}
					}
				} else {
					// There is no current playlist, so the error carries neither a file name nor
					// an id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or a missing name ends in ERROR_SAVING inside
				// savePlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the loader finished without cancelling or failing and the file
	 * is fresh. Every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(
			final String file, final long freshMillis) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long now = System.currentTimeMillis();
				this.loader.load(this, file);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: max age 86,400,000 and a file modified 25 hours ago gives age
					// 90,000,000, so the result is STALE and null. A negative age, meaning a
					// future timestamp, is also STALE.
					final long age = now - this.loader.timestamp;
					if (freshMillis <= 0L || age >= 0L && age <= freshMillis) {
						final Playlist playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException fnfe) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Writes through a PlaylistLoader built from the playlist, and success broadcasts
	 * PLAYLIST_SAVED. A null playlist, a null or empty name, or an IOException all reach
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String file) {
		if (playlist != null && file != null && !"".equals(file)) {
			this.setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader, so a later CANCEL acts on the save. onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, file);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(file);
				return;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(file, null);
	}

	/**
	 * All status changes go through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences sp =
				this.getSharedPreferences("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		final SharedPreferences.Editor se = sp.edit();
		if (se == null) {
			return;
		}
		se.putString(name, status.name());
		// commit saves synchronously and returns only once the preference is written.
		se.commit();
	}

	/**
	 * Works from the stored value alone, so no running service instance is needed. It returns
	 * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored name
	 * is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
			context.getSharedPreferences("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null &&
				sp.contains("STATUS")) {
			final String statusString =
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A maximum age of 0 turns off the freshness check in loadPlaylist, so this load accepts a
	 * file of any age.
	 */
	static Intent createLoadIntent(final Context context, final String file) {
		final Intent intent = new Intent(
				"com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.action.LOAD", null, context, Audioplayer_1598872506_24a2feb218_PlaylistManager.class);
		intent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME", file);
		intent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastSaved(final String file) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME", file);
		this.broadcasts.sendBroadcast(savedIntent);
	}

	/**
	 * The current status name is always included. The file name and playlist id are added only
	 * when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(final String file, final String sourceId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.STATUS", this.status.name());
		if (file != null) {
			errorIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.FILENAME", file);
		}
		if (sourceId != null) {
			errorIntent.putExtra("com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID", sourceId);
		}
		this.broadcasts.sendBroadcast(errorIntent);
	}

	/**
	 * All action and broadcast strings in this class start with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.Sample.Rock.Audioplayer_1598872506_24a2feb218.PlaylistManager.";
	}

}
