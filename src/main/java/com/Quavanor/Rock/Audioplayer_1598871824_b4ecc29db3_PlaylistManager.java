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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists on
 * a separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1598871824_b4ecc29db3_PlaylistManager extends IntentService {
	/**
	 * IntentService needs a no-argument constructor. The name passed up names the worker thread
	 * that runs onHandleIntent().
	 */
	public Audioplayer_1598871824_b4ecc29db3_PlaylistManager() {
		super("Audioplayer_1598871824_b4ecc29db3_PlaylistManager");
	}

	// STATIC PROPERTIES
	//
	//
	/**
	 * Where to store persisted data about this class
	 */
	static final String PREFERENCES_NAME = "com.Quavanor.Rock.Audioplayer_1598871824_b4ecc29db3.PlaylistManager";

	/**
	 * Actions and extras for intents
	 */
	private static final String ACTION_PREFIX = PREFERENCES_NAME + ".";
	/**
	 * Actions build on the preferences name, so ACTION_LOAD is PREFERENCES_NAME + ".action.LOAD".
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast actions are public so receivers can register for them. All of them start with this
	 * prefix.
	 */
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use their own prefix, not ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.Quavanor.Rock.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Public because error and not-loaded broadcasts carry the status name under this key.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Key under which setStatus() keeps the status name in the PREFERENCES_NAME preferences.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";

	// NON-STATIC PROPERTIES
	//
	//
	/**
	 * loads and saves playlist files
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * expands the current playlist from resource arrays
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * true if playlist operation was cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * Sends status broadcasts within the app
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist that is currently in use
	 */
	private static Playlist currentPlaylist;

	/**
	 * @return the currently in-use playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives the service instance. Loaded and expanded broadcasts
		// replace it, and ACTION_EXPAND and ACTION_SAVE read it.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1598871824_b4ecc29db3_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// SERVICE HANDLERS
	//
	//
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is doing the save, so it is left running. Loads are cancelled,
		// and expansions are cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles cancel requests right away; everything else is queued for
	 * {@link #onHandleIntent(Intent)}.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread while onHandleIntent() runs on the worker thread. The
			// volatile fields let the cancel reach work already in progress.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Cancel the work started by onHandleIntent() and stop the
				// service
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still handed to the base class. onHandleIntent() does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	// COMPONENT HANDLERS
	//
	//
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// First step is to try to load the Playlist from the serialized
				// file
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename goes straight to ERROR_LOADING without creating a
				// loader.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns and wins over a result. A
					// cancelled load sends an error broadcast, not the not-loaded one.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// On failure the not-loaded broadcast carries whatever status loadPlaylist()
					// left: STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader stopped
					// without throwing.
					if (playlist != null) {
						// If we got here, we were able to load a Playlist from
						// a file. Announce that the playlist is ready to go
						sendPlaylistLoadedMessage(playlist, filename);
					} else {
						// if we're all the way down here, we weren't able to
						// load the Playlist
						sendPlaylistNotLoadedMessage(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expansion works on the current playlist, not on one from the intent. Its id
				// is kept for error broadcasts.
				Playlist intentPlaylist = getCurrentPlaylist();
				if (intentPlaylist != null) {
					Playlist playlist = null;
					String playlistId = intentPlaylist.id;
					// All four ids must be supplied. A missing extra gives 0, and getStringArray()
					// throws for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards is turned off only for an empty filename. A null filename
					// still tries, and savePlaylist() then reports ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)
							? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived earlier skips creating the expander altogether.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intentPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so onStartCommand() and onDestroy() can cancel it
							// mid-expand.
							playlistExpander = new Playlist.PlaylistExpander(intentPlaylist.id,
									intentPlaylist.name);
							if (playlistExpander != null) {
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;

								// Track data, indexed by ordinality
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								playlistExpander.title = intentPlaylist.title;
								playlistExpander.author = intentPlaylist.author;
								playlistExpander.description = intentPlaylist.description;
								playlistExpander.artworkUrl = intentPlaylist.artworkUrl;
								// expand playlist from the resource arrays
								playlist = playlistExpander
										.expand(files, titles, descriptions, trackTypes).toPlaylist();
							}
						}
					}
					// Cancellation wins over a result. On success, EXPANDED is set and broadcast
					// before the save, so a failed save then changes the status to ERROR_SAVING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						sendPlaylistExpandedMessage(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a missing filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	// PRIVATE CORE METHODS
	//
	//
	/**
	 * Loads the playlist from the given file
	 * 
	 * @param filename
	 *            - the file to try and load
	 * @param maxFileAgeMillisecs
	 *            - the maximum age of file we're willing to accept
	 * @return the loaded playlist, or null if unable to load
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
		// Kept in the field so a cancel or onDestroy() can reach it while loading.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is read before loading, so time spent loading doesn't add to the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null without changing the status.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					Playlist playlist = null;
					// With the one-day limit, a file stamped 25 hours ago has age 90,000,000 >
					// 86,400,000, so it is stale. A timestamp in the future gives a negative age
					// and is stale too. A limit of 0 or less turns the check off.
					long ageOfFileMillisecs = now - playlistLoader.timestamp;
					if (maxFileAgeMillisecs > 0L
							&& (ageOfFileMillisecs < 0L || ageOfFileMillisecs > maxFileAgeMillisecs)
					// STALE!
					) {
						// File is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create playlist from the loaded data
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Let the audio service know about the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					}
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it apart from other
				// I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Save passed-in playlist to passed-in file
	 * 
	 * @param playlist
	 *            - the playlist object to save
	 * @param filename
	 *            - the filename to save the Playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Every path that doesn't finish the save, including null or empty input and an
		// IOException, ends in ERROR_SAVING and an error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader in the field. onDestroy() leaves it running while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				saved = true;
				// SAVED is stored before the broadcast, so receivers that read the status see it.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// //// ////////////////////////
	/**
	 * Current status of the service
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set current status and save to persistent storage
	 * 
	 * @param status
	 *            - new status to set
	 */
	private void setStatus(PlaylistStatus status) {
		// Broadcasts read the in-memory status. The static getters read the stored copy.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously on the worker thread, so the stored status is
				// written before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Get current status from persistent storage
	 * 
	 * @param context
	 *            - context used to access {@link SharedPreferences}
	 * @return status found in persistent storage
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when nothing is stored yet. valueOf() throws for a name that is not a
		// PlaylistStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREFERENCE_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPrefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Is service expanding a playlist?
	 * 
	 * @param context
	 *            - context used to access {@link SharedPreferences}
	 * @return true if expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is service loading or expanding static or dynamic playlist?
	 * 
	 * @param context
	 *            - context used to access {@link SharedPreferences}
	 * @return true if loading or expanding, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is service saving or expanding a playlist?
	 * 
	 * @param context
	 *            - context used to access {@link SharedPreferences}
	 * @return true if saving or expanding, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, as an expansion can be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// PUBLIC HELPER FUNCTIONS
	// //////////////////////
	// //////////////////////
	// //////////////////////
	/**
	 * Creates an intent with a command to load the playlist found in the given
	 * file.
	 * 
	 * @param context
	 *            - the context to use for creating the intent
	 * @param filename
	 *            - the file containing the playlist to load
	 * @return the new Intent. <em>MUST</em> be passed to
	 *         {@link #startService(Intent)} to actually start service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A maximum age of 0 makes a file load whatever its age or timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1598871824_b4ecc29db3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// BROADCAST MESSAGE COMPOSERS
	//
	//
	/**
	 * Fired when playlist is saved.
	 * 
	 * @param filename
	 *            - the file the playlist was saved to
	 */
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Fired when error is thrown during loading, expanding, or saving.
	 * 
	 * @param filename
	 *            - the file that was being loaded or saved when the error was
	 *            thrown (could be null)
	 * @param playlistId
	 *            - the id of the playlist that was expanding when error was
	 *            thrown (could be null)
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before tells receivers which step failed. Filename and id are added
		// only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// BROADCAST MESSAGE SENDERS
	//
	//
	/**
	 * Send "new playlist has been loaded" message.
	 * 
	 * @param playlist
	 *            - the playlist that was loaded;
	 * @param filename
	 *            - the filename of the playlist that was loaded
	 */
	private void sendPlaylistLoadedMessage(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before the broadcast, so receivers can read it from
			// getCurrentPlaylist().
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Send "desired playlist was not loaded" message.
	 * 
	 * @param filename
	 *            - the desired playlist filename
	 */
	private void sendPlaylistNotLoadedMessage(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Fired when the current playlist has been expanded.
	 * 
	 * @param playlist
	 *            - the expanded playlist;
	 */
	private void sendPlaylistExpandedMessage(Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist with the expanded one before receivers hear of it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
