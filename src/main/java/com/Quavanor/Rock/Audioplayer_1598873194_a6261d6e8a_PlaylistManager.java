/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the current playlist in a static field and reports each outcome to the app through
 * local broadcasts. Each step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so other components can poll it through readStatus and the isXxx helpers. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the service and marks any
 * in-flight loader or expander as cancelled; onHandleIntent checks those flags after the work
 * returns. Expanding reads four resource string arrays named by intent extras and can go straight
 * on to a save.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */

public class Audioplayer_1598873194_a6261d6e8a_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.action.SAVE";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_ERROR = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Preferences file where setStatus stores the status under PREF_STATUS_KEY, so readStatus can
     * read it from any context in the app.
     */
    private static final String PREF_FILE = "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.Quavanor.Rock.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Quavanor.Rock.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Quavanor.Rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.Quavanor.Rock.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the playlist outlives a single service instance; EXPAND and SAVE read it, and a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist playlist = null;

    private LocalBroadcastManager broadcaster;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and not cleared anywhere in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;


    public Audioplayer_1598873194_a6261d6e8a_PlaylistManager() {
        super("Audioplayer_1598873194_a6261d6e8a_PlaylistManager");
    }

    /**
     * Every action and broadcast constant above begins with this string, so callers can build or
     * match them without access to the private constants.
     */
    public static String getActionPrefix() { return "com.Quavanor.Rock.Audioplayer_1598873194_a6261d6e8a.PlaylistManager."; }

    /**
     * Lets other classes in the package set the shared playlist that EXPAND and SAVE then operate
     * on.
     */
    static void setPlaylist(Playlist playlist) { Audioplayer_1598873194_a6261d6e8a_PlaylistManager.playlist = playlist; }

    static Playlist getPlaylist() { return playlist; }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here because it needs a context; every result broadcast goes through it and
        // stays inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the wrapper created in savePlaylist, so it is left
        // alone; the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // Cancel the loader unless a save is in progress
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // Cancel the expander
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // even while the worker is busy; the cancel intent is still passed to super and later
        // reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any loader or
                // expander still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is set before the filename is checked, so a rejected request moves
                // from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day, 24*60*60*1000 = 86,400,000 ms;
                // createLoadIntent sends 0, which turns the age check off in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist newPlaylist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Load the playlist now
                newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // Broadcast the result unless the load was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Any of the three cancel signals overrides the result, even when a playlist
                    // was loaded, and the shared playlist is then left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    if (newPlaylist != null) {
                    /* Send the loaded playlist back to the UI */
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getPlaylist see the new one.
                            Audioplayer_1598873194_a6261d6e8a_PlaylistManager.playlist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null result has several causes, and the status extra tells receivers
                        // which: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
                        // reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist oldPlaylist;
                String oldPlaylistId;

                /* Expand the current playlist - load the resources and call the Expander,
                   copying the playlist's details */
                oldPlaylist = Audioplayer_1598873194_a6261d6e8a_PlaylistManager.getPlaylist();

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the playlist that failed to expand.
                oldPlaylistId = oldPlaylist.id;

                Resources resources = getResources();
                // Each resource id is 0 when its extra is absent, and getStringArray(0) throws
                // Resources.NotFoundException, so callers must supply all four ids.
                int fs_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int ts_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int ds_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int tt_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra is true and the filename is not the empty
                // string; a null filename passes this test and is then rejected by savePlaylist
                // with ERROR_SAVING.
                boolean saveAfterExpand = (! "".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylist.id);
                } else if (oldPlaylist != null && resources != null) {
                    // Stored in the field before expand() runs, so a cancel arriving during
                    // expansion can reach it.
                    this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                    if (expander != null) {
                        String[] fs = resources.getStringArray(fs_res_id);
                        String[] ts = resources.getStringArray(ts_res_id);
                        String[] ds = resources.getStringArray(ds_res_id);
                        String[] tt = resources.getStringArray(tt_res_id);
                        // Copies the descriptive fields so the expanded playlist keeps the
                        // original's metadata as well as its id and name.
                        expander.title = oldPlaylist.title;
                        expander.author = oldPlaylist.author;
                        expander.description = oldPlaylist.description;
                        expander.artworkUrl = oldPlaylist.artworkUrl;
                        // The arrays go in a fixed order (files, titles, descriptions, track
                        // types), and toPlaylist turns the expander's result into a Playlist.
                        newPlaylist = expander.expand(fs, ts, ds, tt).toPlaylist();
                    } // expander != null
                } // oldPlaylist != null

                // Broadcast the result unless the expansion was cancelled
                if (expander != null && expander.isCancelled()) {
                    // Checked after expand() returns, because a cancel can arrive from
                    // onStartCommand while expansion is running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, oldPlaylistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the shared playlist is replaced and the UI
                        // is notified.
                        AudioService.onPlaylistExpanded(newPlaylist);

                    /* Send the expanded playlist back to the UI */
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            Audioplayer_1598873194_a6261d6e8a_PlaylistManager.playlist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread after the broadcast and moves
                        // the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpand) savePlaylist(newPlaylist, filename);
                    } else if (!cancelled) {
                        // Reached only when no cancel flag is set; when cancelled is true, the
                        // early branch above has already broadcast its error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist oldPlaylist = Audioplayer_1598873194_a6261d6e8a_PlaylistManager.getPlaylist();

                // Saves whatever the shared playlist currently holds; a null playlist or filename
                // is reported by savePlaylist as ERROR_SAVING.
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Cancellation is handled in onStartCommand */
            }
        }
    }

    /**
     * Returns a playlist only when the loader finishes uncancelled, does not fail and the data is
     * within the age limit; otherwise it returns null with the status saying why. Example: with a
     * limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age exceeds the limit
     * and the status becomes STALE.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist newPlaylist = null;

        // Stored in the field before loading, so a cancel from the main thread can mark it while
        // load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load(), so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;

                    // A limit of 0 or less skips the check; a negative age means the timestamp is
                    // later than now and also counts as stale.
                    if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND, not as an error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // loader != null

        return newPlaylist;
    }

    /**
     * Writes the playlist to the named file, setting SAVED and broadcasting on success, or setting
     * ERROR_SAVING and sending an error broadcast on bad input or IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a loader, which does the writing; keeping it in the loader
        // field is why onDestroy spares the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change updates the field and is committed at once, because commit() writes
     * synchronously, so readStatus elsewhere sees it straight away.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS_KEY, newStatus);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            // Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if
            // the stored string matches no PlaylistStatus constant.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the maximum age to 0, so the file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context callerContext, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, callerContext, Audioplayer_1598873194_a6261d6e8a_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

        return result;
    }

    private void sendSavedBroadcast(String filename) {
        /* Send the saved-playlist signal back to the UI. */
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        /* Send the error signal back to the UI */
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current status name is the only way receivers can tell which operation failed, since
        // every failure shares this one action; filename and id are added only when non-null.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
