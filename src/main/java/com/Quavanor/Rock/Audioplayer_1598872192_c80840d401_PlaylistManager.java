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
 * A background service that loads, expands and saves playlists.
 */
public class Audioplayer_1598872192_c80840d401_PlaylistManager extends IntentService 
{
	// action names
	private static final String ACTION_LOAD = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.action.CANCEL";
		
	// extra names in intents
	public static final String EXTRA_PLAYLIST_FILENAME = "com.Quavanor.Rock.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quavanor.Rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * When this extra is absent the 86,400,000 ms default applies (24 h × 3,600,000 ms); a value
	 * of 0 or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Quavanor.Rock.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// extra name for the status in broadcast intents
	public static final String EXTRA_STATUS = "com.Quavanor.Rock.PlaylistManager.extra.STATUS";
	
	// actions used in broadcast intents
	private static final String ACTION_PLAYLIST_LOADED = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_EXPANDED = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_ERROR = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.broadcast.ERROR";
	
	// name of the SharedPreferences file
	private static final String PREFS_NAME = "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager";
	
	// keys used to retrieve data from SharedPreferences
	private static final String PREF_STATUS = "STATUS";

	// the default max age for a persisted playlist in milliseconds
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// local broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// the currently set playlist
	private static Playlist currentPlaylist;
	
	// currently running PlaylistLoader and PlaylistExpander
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * These are volatile because onHandleIntent writes them on the worker thread while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	// state shared with onStartCommand
	private volatile boolean cancelled;
	/**
	 * This is the in-memory copy; setStatus also persists every change, so readStatus sees it from
	 * other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the currentPlaylist attribute.
	 * 
	 * @param pl the playlist
	 */
	static void setCurrentPlaylist(Playlist pl) {
		// The field is static, so it outlives this service instance; ACTION_EXPAND and ACTION_SAVE
		// work on whatever was set here last.
		currentPlaylist = pl;
	}
	
	/**
	 * Gets the currentPlaylist attribute.
	 * 
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audioplayer_1598872192_c80840d401_PlaylistManager() {
		super("Audioplayer_1598872192_c80840d401_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    
	    // Broadcasts sent through this only reach receivers in the same process.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel the current loading operation
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			// The status check keeps a save running, since savePlaylist reuses the loader field
			// for saving.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;	// tell the loader to cancel
		}
		
		// cancel the current expanding operation
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();	// tell the expander to cancel
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while earlier work is still running. The cancel intent is still queued
		// afterwards, and onHandleIntent ignores it.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) 
			{  
				cancelled = true;
				
				// cancel the current loading operation
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;	// tell the loader to cancel
				}
				
				// cancel the current expanding operation
				if (expander != null)
				{
					expander.cancel();	// tell the expander to cancel
				}

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Creates an Intent to load a playlist from an xml file.
	 * 
	 * @param context the context
	 * @param filename the filename
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1598872192_c80840d401_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// An explicit 0 turns the age check off, unlike the 24 h default used when the extra is
		// missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);	// indicates that the max age check should be disabled
		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			// load playlist
			if (ACTION_LOAD.equals(action)) 
			{  
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				
				// retrieve the maximum age of the playlist, after which it is considered stale
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist loadedPlaylist = null;
				// A null or empty filename skips loading and broadcasts ERROR_LOADING with no
				// filename extra.
				if (filename != null && !"".equals(filename))
					loadedPlaylist = 
						loadPlaylist(filename, maxAge);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
							filename, null);
					return;
				}
				
				// if the operation was cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// broadcast a canceled loading error
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Cancellation is checked after loading returns, so a playlist loaded before
					// the cancel is dropped and currentPlaylist stays unchanged.
					broadcastError(
							filename, null);
				}
				else if (loadedPlaylist != null)
				{
					// notify that the loading of the playlist happened
					if (loadedPlaylist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only after a load that succeeded and was not
						// cancelled.
						currentPlaylist = loadedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
				}
				else
				{
					// broadcast that the playlist could not be loaded
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);

					// This status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
					// still LOADING if the loader was cancelled or failed without throwing.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(i);
				}
			}
			// expand playlist
			else if (ACTION_EXPAND.equals(action))
			{  
				setStatus(PlaylistStatus.EXPANDING);
				
				// The static field is read once, so a later setCurrentPlaylist cannot change the
				// source in the middle of an expand.
				final Playlist source = currentPlaylist;
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist expandedPlaylist = null;
				// The id is captured here so every error broadcast below can carry it.
				final String playlistId = source.id;
				// Missing resource ids come back as 0.
				final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				boolean save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// An empty filename turns saving off; a null filename still reaches savePlaylist,
				// which then broadcasts ERROR_SAVING.
				if ("".equals(filename)) save = false;
				
				if (cancelled)
				{
					// broadcast a canceled expanding error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(
							null, source.id);
				}
				else
				{
					Resources res = getResources();	

					if (res != null)
					{
						// expand playlist
						expander = new Playlist.PlaylistExpander(source.id, source.name);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// inherit the settings of the source playlist
							expander.title = source.title;
							expander.author = source.author;
							expander.description = source.description;
							expander.artworkUrl = source.artworkUrl;
						
							expandedPlaylist = 
									expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
						}
					}
				}
				
				// if the process was cancelled
				if (expander != null && expander.isCancelled())	// catches a cancellation of an active expander
				{
					// broadcast a canceled expanding error
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// A cancelled expander takes precedence over any playlist it returned.
					broadcastError(
							null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// notify the AudioService that the playlist was expanded
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null)
					{
						Intent i = new Intent();
						i.setAction(ACTION_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}

					// Saving happens only after the EXPANDED broadcast, and moves the status on to
					// SAVED or ERROR_SAVING.
					if (save)
					{
						// save the new playlist
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
							null, playlistId);
				}
			}
			// save playlist
			else if (ACTION_SAVE.equals(action))
			{  
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever currentPlaylist holds right now; if it is null, ERROR_SAVING
				// is broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{  
				// this is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from an xml file.
	 * Checks the age of the playlist and loads it only if it has been persisted within 'maxAgeInMilliseconds' ago. 
	 * 
	 * @param filename the filename of the playlist xml file
	 * @param maxAgeInMilliseconds the maximum age of the playlist in milliseconds. If this is > 0 then the playlist is loaded only if it has been persisted no more than 'maxAgeInMilliseconds' ago.
	 * @return the loaded Playlist, or null if no playlist could be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist pl = null;

    	// load the playlist from xml
		loader = new Playlist.PlaylistLoader();
		if (loader != null) 
		{
			try
			{
				// The time is taken before loading, so the time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();	// now
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with maxAge 86,400,000 and a timestamp 100,000,000 ms before now,
					// the playlist is STALE. A timestamp in the future gives a negative age, which
					// is also STALE.
					long age = now - loader.timestamp;
					if (maxAgeInMilliseconds > 0L && (age < 0 || age > maxAgeInMilliseconds)) 
						setStatus(PlaylistStatus.STALE);
					else 
					{
						// A playlist is built, and AudioService told, only when it is fresh or the
						// age check is off.
						pl = loader.createPlaylist(this);

			    		setStatus(PlaylistStatus.FRESH);
						// notify the AudioService that the loading of the playlist happened
						AudioService.onPlaylistLoaded(pl);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND separately.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// The result is null unless the status was set to FRESH.
		return pl;
	}

	/**
	 * Saves a playlist as xml to the given filename.
	 * 
	 * @param playlist an in-memory playlist
	 * @param filename the filename of the xml file. 
	 * If it is '' or null then nothing is written and an error is broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field; onDestroy leaves it alone while the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) return;
	    	try 
			{
				loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
				// notify that the saving of the playlist happened
				broadcastSaved(filename);
	    		return;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is null or empty, or when the save threw an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(
				filename, null);
	}
	
	/**
	 * Stores the current status both in the attribute and in SharedPreferences. 
	 * 
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	
	/**
	 * Persists the status
	 * 
	 * @param key the key by which the value is persisted
	 * @param status the PlaylistStatus that is stored
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns. It runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the persisted status
	 * 
	 * @param context the Context
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		if (settings != null && settings.contains(PREF_STATUS)) status = 
				PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Gets 'true' if the status indicates that the Expanding operation is or should be running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// This reads the persisted status, so it reflects the last status set even when the
		// service is no longer running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets 'true' if the status indicates that the Loading or Expanding operation is or should be running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets 'true' if the status indicates that the Saving or Expanding operation is or should be running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Broadcasts the ACTION_ERROR intent with the given filename and playlist as extras.
	 * 
	 * @param filename the filename of the playlist single xml file
	 * @param playlistId the id of the working copy of the playlist
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_STATUS, status.name());
		// Null arguments are left out, so receivers find those extras absent rather than null.
		if (filename != null) i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(i);
	}

	/**
	 * Broadcasts the ACTION_SAVED intent with the given filename as extras.
	 * 
	 * @param filename the filename of the playlist single xml file
	 */
	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(ACTION_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	public static String getActionPrefix() {
		// Action and broadcast names start with this prefix; extra names do not.
		return "com.Quavanor.Rock.Audioplayer_1598872192_c80840d401.PlaylistManager.";
	}

}
