/*
 * Runs playlist jobs in the background and reports each outcome as a local broadcast: load reads a
 * file and checks its age, expand builds a new playlist from the current one plus four
 * string-array resources, and save writes the current playlist to a file. Requests are queued and
 * handled one at a time in onHandleIntent, except cancel, which onStartCommand acts on as soon as
 * it arrives. A loaded or expanded playlist goes into a static field, which later expand and save
 * requests and other classes read. Each setStatus call writes the status to SharedPreferences, so
 * the static isBusy-style helpers can read it without a service instance.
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

public class Audioplayer_1598871470_204f02b542_PlaylistManager extends IntentService {

    /**
     * Prefixes the action and broadcast names only; the extras use their own shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.Quavanor.Rock.Audioplayer_1598871470_204f02b542.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** {@value} in milliseconds */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;

    /**
     * Request actions handled by onHandleIntent; cancel is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.Quavanor.Rock.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Quavanor.Rock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quavanor.Rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.Quavanor.Rock.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PLAYLIST_MANAGER_PREF_NAME = "com.Quavanor.Rock.Audioplayer_1598871470_204f02b542.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /** Current Playlist */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Local broadcast manager */
    private LocalBroadcastManager broadcastManager = null;

    /** volatile instance variables */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Checked by the load and expand branches to skip or discard work once a cancel request has
     * arrived.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the loader (if not saving)..
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for its worker, so a cancel handled only there would wait
        // behind the running job; handling it here reaches the live loader or expander at once.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set flag to cancel in subsequent processing..
                cancelled = true;
                // If there's a loader, cancel it..
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                // If there's an expander, cancel it..
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service..
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    public Audioplayer_1598871470_204f02b542_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1598871470_204f02b542_PlaylistManager");
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so at most one load, expand
     * or save runs at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Get the requested action..
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load the playlist file..
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename is reported as ERROR_LOADING without touching the
                // loader.
                if (filename != null && !"".equals(filename)) {
                    // Load it..
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // If action hasn't been cancelled during loading there's a result..
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast the result..
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver can fetch it with
                                // getCurrentPlaylist.
                                Audioplayer_1598871470_204f02b542_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Send a playlist not loaded broadcast..
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist..
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist..
                Playlist playlist = null;
                String currentPlaylistId = null;
                Playlist source = Audioplayer_1598871470_204f02b542_PlaylistManager.getCurrentPlaylist();
                if (source != null) {
                    currentPlaylistId = source.id;
                    String[] fileNames;
                    String[] trackTitles;
                    String[] descriptions;
                    String[] trackTypes;
                    // A missing extra yields id 0, which getStringArray cannot resolve, so all
                    // four resource ids must be supplied.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // Intended filename to save into..
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist..
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander != null) {
                                // Get the files and titles..
                                fileNames = resources.getStringArray(filesArrayId);
                                trackTitles = resources.getStringArray(titlesArrayId);
                                // Get the descriptions and track types..
                                descriptions = resources.getStringArray(descriptionsArrayId);
                                trackTypes = resources.getStringArray(trackTypesArrayId);
                                // Copy the playlist's details to the expander..
                                expander.title = source.title;
                                expander.author = source.author;
                                expander.description = source.description;
                                expander.artworkUrl = source.artworkUrl;
                                // Expand..
                                playlist = expander.expand(fileNames, trackTitles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // If action hasn't been cancelled during expanding there's a result..
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (playlist != null) {
                        // Playlist expanded successfully..
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, as the current playlist does.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the result..
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1598871470_204f02b542_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save if requested..
                        if (saveAfterExpanding) {
                            // Playlist save broadcast will be sent..
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so no id can be sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audioplayer_1598871470_204f02b542_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or filename by reporting
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handling is all done in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the file is fresh enough; otherwise
     * null, with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Construct a file loader..
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist..
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load creates no playlist and sets no further status.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Check that its not too old, unless maxAgeMillis <= 0..
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // Example: max age 86,400,000 and a file written 25 hours earlier gives age
                    // 90,000,000, so STALE. A negative age, a timestamp in the future, is also
                    // STALE; a max age of zero or below accepts any age.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise reports ERROR_SAVING with the
     * filename it was given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save..
            setStatus(PlaylistStatus.SAVING);
            try {
                // Wrapping the playlist in the loader field keeps onDestroy from cancelling it
                // mid-save.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    // Save the playlist..
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } else {
                    return;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored copy in step, so static readers see the same status as this
     * instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current when this returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; the stored string is always an enum name written by
     * saveStatus, so valueOf can parse it.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Try to retrieve the saved status..
        SharedPreferences prefs = context.getSharedPreferences(
                PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy; LOADING does not.
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1598871470_204f02b542_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the current status so receivers can tell why it failed; filename and id are added
     * only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the error and code..
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
