/*
 * Runs as a background IntentService that loads, expands and saves playlists one request at a time
 * on its worker thread, and reports each outcome through local broadcasts. LOAD reads a playlist
 * file and rejects it when its timestamp is outside the allowed age. EXPAND builds a new playlist
 * from the current one plus four string-array resources, and SAVE writes the current playlist to a
 * file. The static currentPlaylist links these steps: a successful load or expand replaces it, and
 * expand and save read it. Each status change is also committed to SharedPreferences, so other
 * components can query progress through the static helpers. A CANCEL intent is acted on in
 * onStartCommand on the main thread, and it flags the running loader or expander through volatile
 * fields.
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

public class Audioplayer_1598872863_10e58feff6_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names derive from this prefix, while extras use the shorter
	 * EXTRA_PREFIX, so senders and receivers must use these constants rather than rebuild the
	 * strings.
	 */
	private static final String ACTION_PREFIX = "com.Quavanor.Rock.Audioplayer_1598872863_10e58feff6.PlaylistManager.";
	private static final String ACTION_CANCEL_LOAD = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PREFIX = "com.Quavanor.Rock.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_NAME = "com.Quavanor.Rock.Audioplayer_1598872863_10e58feff6.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Default maximum age when a LOAD intent omits the extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long FRESH_PLAYLIST_THRESHOLD_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours.

	private LocalBroadcastManager broadcaster;

	/**
	 * Static so it outlives each service instance; a successful load or expand sets it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; broadcasts report this in-memory copy of the persisted status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a CANCEL intent sets this, and nothing resets it, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1598872863_10e58feff6_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audioplayer_1598872863_10e58feff6_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// All broadcasts go through this LocalBroadcastManager, so only receivers registered in
		// this app's process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save runs, the loader wraps the playlist being written, so it is not marked
		// cancelled; an expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here on the main thread because onHandleIntent would only reach it
		// after the running request finished; the intent still goes to super, which queues it for
		// onHandleIntent to ignore.
		if ((intent != null) && ACTION_CANCEL_LOAD.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any check, so getStatus reports it to other
				// components while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the age limit is 24 hours; createLoadIntent passes 0, which
				// turns the age check off.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FRESH_PLAYLIST_THRESHOLD_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// This is checked after loadPlaylist returns, so a cancel that arrived during
					// the load is reported as CANCELLED_LOADING even if a playlist was built, and
					// that playlist does not become current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// The status extra tells receivers why no playlist came back: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
						// without an exception.
						final Intent intentMessage = new Intent();
						intentMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
						intentMessage.putExtra(EXTRA_STATUS, status.name());
						intentMessage.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentMessage);
					}
					else
					{
						if (playlist != null)
						{
							final Intent intentMessage = new Intent();
							intentMessage.setAction(BROADCAST_PLAYLIST_LOADED);
							intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							intentMessage.putExtra(EXTRA_FILENAME, filename);
							intentMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentMessage);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistExpanded = null;
				// A snapshot of the static field, so the expansion works on one playlist even if
				// the field is replaced meanwhile.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					final String playlistId = playlistToExpand.id;
					// Each ID defaults to 0 when the extra is absent, so callers must supply all
					// four resource IDs for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns the save off; a null filename still reaches
					// savePlaylist, which ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// When a CANCEL came first, no expander is built, and the later !cancelled
					// test keeps a second error broadcast from being sent.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else
					{
						if (playlistToExpand != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Carries the title, author, description and artwork over,
									// so the expanded playlist keeps the same details.
									expander.title = playlistToExpand.title;
									expander.author = playlistToExpand.author;
									expander.description = playlistToExpand.description;
									expander.artworkUrl = playlistToExpand.artworkUrl;
									playlistExpanded = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
								}
							}
						}
					}

					// A cancelled expander overrides any result, and a null result without
					// cancellation is reported as ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlistExpanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast is sent and before
						// currentPlaylist changes.
						AudioService.onPlaylistExpanded(playlistExpanded);
						if (playlistExpanded != null)
						{
							final Intent intentMessage = new Intent();
							intentMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlistExpanded;
							intentMessage.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
							broadcaster.sendBroadcast(intentMessage);
						}
						// The save runs in the same worker call, so the status moves from EXPANDED
						// to SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlistExpanded, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever playlist is current; a null playlist or a missing filename
				// ends in ERROR_SAVING inside savePlaylist.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL_LOAD.equals(action))
			{
				// Already handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// The loader is stored in the volatile field before loading starts, so a CANCEL or
		// onDestroy can mark it while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is read before the load, so the age is measured from when loading
				// began.
				long currentMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves playlist null and the status unchanged at
				// LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMillis = currentMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less turns the check off. With the 86,400,000 ms
					// default, a file stamped 25 hours earlier gives an ageMillis of 90,000,000,
					// which is over the limit, so the status is STALE; a future timestamp gives a
					// negative age and is also STALE.
					if ((maxAgeMillis > 0) && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// AudioService hears of each fresh playlist here, before onHandleIntent
						// checks for cancellation.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, and onDestroy leaves it alone
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
			}
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Each status change goes to both the volatile field and SharedPreferences; broadcastError
	 * reads the field, so setStatus must run before it.
	 */
	private void setStatus(PlaylistStatus statusNew)
	{
		status = statusNew;
		saveStatus(PREF_STATUS, statusNew);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null)
			{
				preferencesEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next broadcast.
				preferencesEditor.commit();
			}
		}
	}

	/**
	 * This reads the persisted value rather than a live field, so it works from any component and
	 * reflects the last setStatus even after the service is gone. With no stored key it returns
	 * UNKNOWN; valueOf throws for a stored name that no longer matches a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				String statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Sets up an intent for loading a playlist.
	//    filename:
	//       The filename of the playlist to load.
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Audioplayer_1598872863_10e58feff6_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Load playlist no matter the age.
		return intent;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intentMessage = new Intent();
		intentMessage.setAction(BROADCAST_PLAYLIST_SAVED);
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		intentMessage.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentMessage);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent intentMessage = new Intent();
		intentMessage.setAction(BROADCAST_ERROR);
		intentMessage.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which kind of failure occurred; the filename and playlist ID
		// are added only when non-null.
		intentMessage.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intentMessage.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intentMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentMessage);
	}

	// Gets the action prefix.
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
