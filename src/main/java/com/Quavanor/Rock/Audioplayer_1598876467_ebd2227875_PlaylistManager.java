/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks the playlist's age and stores the result as the static current
 * playlist. An expand takes that current playlist, fills a Playlist.PlaylistExpander from four
 * string-array resources, makes the result the new current playlist and can save it. A save writes
 * the current playlist to a file, so expand and save only work after a load or expand has set it.
 * Each status change is kept in a field and also committed to shared preferences, so other
 * components can query progress through the static helpers without a service instance. Cancel
 * requests are caught in onStartCommand on the main thread, which lets them reach work already
 * running on the worker.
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

public class Audioplayer_1598876467_ebd2227875_PlaylistManager extends IntentService {

    // For local broadcast communication between this service and any concerned modules
    private LocalBroadcastManager broadcaster;

    // Public actions
    private static String ACTION_BASE = "com.Quavanor.Rock.Audioplayer_1598876467_ebd2227875.PlaylistManager.action.";
    /**
     * onHandleIntent dispatches on these actions, and onStartCommand also intercepts CANCEL.
     */
    private static String ACTION_LOAD   = ACTION_BASE + "LOAD";
    private static String ACTION_SAVE   = ACTION_BASE + "SAVE";
    private static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
    private static String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    // Public broadcast messages
    private static String BROADCAST_BASE                  = "com.Quavanor.Rock.Audioplayer_1598876467_ebd2227875.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static String BROADCAST_PLAYLIST_LOADED      = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_SAVED       = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static String BROADCAST_PLAYLIST_EXPANDED    = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static String BROADCAST_ERROR                = BROADCAST_BASE + "ERROR";

    // Public extras
    private static String EXTRA_BASE = "com.Quavanor.Rock.PlaylistManager.extra.";
    /**
     * Each of these four extras must name a string-array resource, and the expand branch reads all
     * four with getStringArray.
     */
    private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static String EXTRA_FILES_RES_ID        = EXTRA_BASE + "FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID       = EXTRA_BASE + "TITLES_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * A load's age limit in milliseconds; zero or less accepts a playlist of any age.
     */
    private static String EXTRA_MAX_AGE_MILLISECS   = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static String EXTRA_FILENAME            = EXTRA_BASE + "FILENAME";
    /**
     * Only read when the filename extra is not the empty string.
     */
    private static String EXTRA_SAVE_AFTER_EXPANDING= EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the status name on error and not-loaded broadcasts, so receivers can tell why a
     * request failed.
     */
    private static String EXTRA_STATUS              = EXTRA_BASE + "STATUS";
    private static String EXTRA_PLAYLIST_ID         = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Preferences file that holds the persisted status under the key "STATUS".
     */
    private static String PREFS_NAME                = "com.Quavanor.Rock.Audioplayer_1598876467_ebd2227875.PlaylistManager";

    // Status of the current activity
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Keep a reference to the PlaylistLoader for Expander, so we can tell it to cancel in the event it is cancelled
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The loader and expander are stored in fields so that onStartCommand and onDestroy, running
     * on the main thread, can cancel work in progress on the worker thread; volatile makes the
     * latest reference visible across those threads.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * No code here resets this flag, so it stays true for the rest of this service instance, and
     * later loads end as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    // Precondition of playlist being loaded before we can expand it
    private static Playlist currentPlaylist;

    public Audioplayer_1598876467_ebd2227875_PlaylistManager() {
        super("Audioplayer_1598876467_ebd2227875_PlaylistManager");
    }

    /**
     * Static, so the current playlist outlives the service instance that set it and is shared with
     * later instances and other callers in the process.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1598876467_ebd2227875_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the playlist being written, and that loader is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent runs
        // queued intents one by one on a worker, so handling cancel here reaches a loader or
        // expander that is mid-run instead of waiting behind it in the queue.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // onDestroy then cancels whatever loader or expander is still pending or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, so it also reaches onHandleIntent,
        // which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the caller gives no limit, the default is 86400000 ms, which is one day.
            long maximumAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            // A missing or empty filename fails at once with ERROR_LOADING and an error broadcast.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);

                return;
            }

            Playlist playlist = loadPlaylist(filename, maximumAgeMilliSecs);

            // Need to check whether PlaylistLoader or PlaylistExpander has set a status that tells
            // us that we can't go any further!
            if (cancelled
                    || ((loader != null) && loader.isCancelled())
                    || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
            } else {
                // A null playlist means the file was missing, too old, failed to load or was
                // rejected by the loader; the status extra tells which, for example NOT_FOUND or
                // STALE, and it stays LOADING when the loader failed without throwing.
                if (playlist == null) {
                    // Send broadcast if not found
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);

                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is set before the broadcast is sent, so a receiver
                        // that calls getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);

                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist set earlier by a successful load or expand.
            Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);

                return;
            }

            String playlistId = playlist.id;
            // Each id is read below with getStringArray, so it must refer to a string-array
            // resource.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);

            boolean saveAfterExpanding = false;
            // A null filename passes this test, so the flag is read and savePlaylist later reports
            // ERROR_SAVING; only an empty filename skips saving.
            if (!"".equals(newPlaylistFilename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // A new expander is created for each request and stored in the field, which
                    // lets a cancel reach it while expand runs.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Copies the loaded playlist's metadata so the expanded playlist keeps it.
                        expander.title = playlist.title;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.artworkUrl = playlist.artworkUrl;

                        // Expansion runs synchronously on this worker thread; a cancel from
                        // onStartCommand reaches it through the expander field.
                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).toPlaylist();
                    }
                }
            }

            // Need to check whether PlaylistLoader or PlaylistExpander has set a status that tells
            // us that we can't go any further!
            if (  ((expander != null) && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is notified before the current playlist is replaced and the
                // broadcast is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(expandedPlaylist);

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcaster.sendBroadcast(broadcastIntent);
                }

                if ((saveAfterExpanding)) {
                    savePlaylist(expandedPlaylist, newPlaylistFilename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever getCurrentPlaylist holds; savePlaylist reports ERROR_SAVING when
            // nothing is set or the filename is missing.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Handle action LOAD in the provided background thread with the provided parameters.
     */
    private Playlist loadPlaylist(String filename, long maximumAgeMilliSecs) {
        // Stored in the field before loading starts, so a cancel can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // now is read before the load, so the time the load takes is not counted in the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed without throwing, playlist stays null and
                // the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: a timestamp two hours old gives 7200000, which is within the
                    // default 86400000 and is accepted; a timestamp later than now gives a
                    // negative age, which is treated as stale unless the limit is zero or less.
                    long playlistAge = now - loader.timestamp;

                    // A maximum age of 0 or less accepts the playlist regardless of its age
                    if ((maximumAgeMilliSecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maximumAgeMilliSecs))) {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (IOException ioe) {
                // A missing file becomes NOT_FOUND and any other I/O error becomes ERROR_LOADING;
                // no broadcast is sent here, because onHandleIntent sends the not-loaded
                // broadcast.
                if (ioe instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    ioe.printStackTrace();
                }
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String newPlaylistFilename) {
        // A null playlist and a null or empty filename all fail here with ERROR_SAVING before any
        // loader is created.
        if ((playlist == null) || (newPlaylistFilename == null) || "".equals(newPlaylistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(newPlaylistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field is reused to wrap the playlist being saved; onDestroy leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, newPlaylistFilename);
            setStatus(PlaylistStatus.SAVED);

            // The saved broadcast is sent only when save returns without an exception.
            sendSavedBroadcast(newPlaylistFilename);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(newPlaylistFilename, null);
        }
    }

    /**
     * The field feeds the broadcasts' status extras, and the preference copy feeds the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; this runs on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains("STATUS"))) {
            // An absent key gives UNKNOWN; otherwise the stored name is turned back into the enum
            // with valueOf.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the preference, not the field, so any context can query progress without
     * a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING)
                 || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The max age is set to 0, so this load accepts the playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filenameToLoad) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598876467_ebd2227875_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filenameToLoad);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return serviceIntent;
    }

    private void sendSavedBroadcast(String newPlaylistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, newPlaylistFilename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it is at the moment of the call, so receivers can tell which
        // failure or cancellation caused the error.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This prefix is shared by every action and broadcast name above, but not by the extras, which
     * use a shorter base.
     */
    public static String getActionPrefix() {
        return "com.Quavanor.Rock.Audioplayer_1598876467_ebd2227875.PlaylistManager.";
    }
}
