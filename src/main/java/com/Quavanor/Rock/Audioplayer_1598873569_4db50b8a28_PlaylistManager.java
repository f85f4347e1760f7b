/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * getStatus helpers can read progress from other components. The static currentPlaylist is
 * replaced after a successful load or expand, and a SAVE request writes it out. CANCEL requests
 * are handled on the main thread in onStartCommand, which flags the running loader or expander;
 * onHandleIntent checks those flags once the work returns. Loaded and expanded playlists go to
 * AudioService before their broadcast is sent.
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

public class Audioplayer_1598873569_4db50b8a28_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, which runs before any intent is handled; every result broadcast goes
     * through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced for each load and each save. It is volatile so that onStartCommand, on the main
     * thread, sees the instance the worker thread is using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL request and checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value setStatus wrote to preferences; error broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrentPlaylist(Playlist p)
    {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audioplayer_1598873569_4db50b8a28_PlaylistManager()
    {
        super("Audioplayer_1598873569_4db50b8a28_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader field holds the save started by savePlaylist, so it is left
        // alone. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Actions.CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (builder != null)
                    builder.cancel();
                // Without a start id this stops the service even with requests still queued;
                // onDestroy then cancels the loader and expander again.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL also reaches the empty
        // branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (Actions.LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // default maximum age: one day
                long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING; the error
                // broadcast carries no filename when it is null.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and hands a fresh playlist to AudioService.
                    Playlist p = loadPlaylist(filename, maxAge);
                    // A playlist that did load is still dropped if a cancel arrived. The builder
                    // test looks at the expander left from an earlier EXPAND request.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null)
                    {
                        if (p != null)
                        {
                            Intent i = new Intent();
                            i.setAction(Audioplayer_1598873569_4db50b8a28_PlaylistManager.Broadcasts.PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = p;
                            i.putExtra(Audioplayer_1598873569_4db50b8a28_PlaylistManager.Extras.FILENAME, filename);
                            i.putExtra(Audioplayer_1598873569_4db50b8a28_PlaylistManager.Extras.PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // No playlist and no cancel. The status extra tells receivers why, for
                        // example NOT_FOUND or STALE.
                        Intent i = new Intent();
                        i.setAction(Audioplayer_1598873569_4db50b8a28_PlaylistManager.Broadcasts.PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(Audioplayer_1598873569_4db50b8a28_PlaylistManager.Extras.STATUS, status.name());
                        i.putExtra(Audioplayer_1598873569_4db50b8a28_PlaylistManager.Extras.FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
            }
            else if (Actions.EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a concurrent setCurrentPlaylist cannot switch
                // playlists partway through.
                final Playlist tmpPlaylist = currentPlaylist;
                if (tmpPlaylist != null)
                {
                    String playlistId = tmpPlaylist.id;
                    // All four ids must name string-array resources. 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
                    Playlist p = null;
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmpPlaylist.id);
                    }
                    else if (tmpPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field so onStartCommand can cancel it while expand()
                            // runs.
                            builder = new Playlist.PlaylistExpander(tmpPlaylist.id, tmpPlaylist.name);
                            if (builder != null)
                            {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carries the title, author, description and artwork over so
                                // the expanded playlist keeps the old one's details.
                                builder.title = tmpPlaylist.title;
                                builder.author = tmpPlaylist.author;
                                builder.description = tmpPlaylist.description;
                                builder.artworkUrl = tmpPlaylist.artworkUrl;
                                p = builder.expand(files, titles, descriptions, trackTypes).toPlaylist();
                            }
                        }
                    }
                    // A cancel that arrives during expand() takes precedence over a built result.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (p != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before the broadcast is
                        // sent.
                        AudioService.onPlaylistExpanded(p);
                        if (p != null)
                        {
                            Intent i = new Intent();
                            i.setAction(Broadcasts.PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = p;
                            i.putExtra(Extras.PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Saving runs after the expanded broadcast, so receivers see
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR. The status moves from
                        // EXPANDED to SAVING to SAVED.
                        if (save)
                            savePlaylist(p, filename);
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There was no current playlist to expand, so neither a filename nor an id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (Actions.SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Extras.FILENAME);
                // Writes the shared current playlist. A null playlist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (Actions.CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. A cancelled
     * or failed load leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist retval = null;
        // A new loader for each call, stored in the field so a CANCEL can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before load() so the time spent loading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000, within
                    // the one-day default, so the playlist is FRESH. A maxAge of 0 or less skips
                    // the check, and a negative age counts as STALE.
                    final long age = now - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        retval = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retval);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Writes the playlist through a loader that wraps it. Success broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename)
    {
        if (p != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(p);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The return skips the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus s)
    {
        // The field is set first so that broadcasts sent after this call report the new status.
        status = s;
        saveStatus(STATUS, s);
    }

    private void saveStatus(final String key, final PlaylistStatus value)
    {
        SharedPreferences pref = getSharedPreferences("com.Quavanor.Rock.Audioplayer_1598873569_4db50b8a28.PlaylistManager", MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so getStatus readers see the
                // new value before any broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences("com.Quavanor.Rock.Audioplayer_1598873569_4db50b8a28.PlaylistManager", MODE_PRIVATE);
        if (pref != null && pref.contains(STATUS))
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // A max age of 0 turns off the staleness check, so any readable file loads whatever its
        // age.
        Intent retval = new Intent(Actions.LOAD, null, context, Audioplayer_1598873569_4db50b8a28_PlaylistManager.class);
        retval.putExtra(Extras.FILENAME, filename);
        retval.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return retval;
    }

    private void broadcastSaved(final String filename)
    {
        Intent i = new Intent();
        i.setAction(Broadcasts.PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extras.FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        Intent i = new Intent();
        i.setAction(Broadcasts.ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and playlist id are added only when
        // non-null.
        i.putExtra(Extras.STATUS, status.name());
        if (filename != null)
            i.putExtra(Extras.FILENAME, filename);
        if (playlistId != null)
            i.putExtra(Extras.PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

    /**
     * The preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";

    /**
     * Prefix shared by the action and broadcast names; Extras use their own fixed prefix.
     */
    public static String getActionPrefix()
    {
        return "com.Quavanor.Rock.Audioplayer_1598873569_4db50b8a28.PlaylistManager.";
    }

    public interface Actions
    {
        String LOAD = getActionPrefix() + "action.LOAD";
        String EXPAND = getActionPrefix() + "action.EXPAND";
        String SAVE = getActionPrefix() + "action.SAVE";
        String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    public interface Extras
    {
        String FILENAME = "com.Quavanor.Rock.PlaylistManager.extra.FILENAME";
        String MAX_AGE_MILLISECS = "com.Quavanor.Rock.PlaylistManager.extra.MAX_AGE_MILLISECS";
        String SAVE_AFTER_EXPANDING = "com.Quavanor.Rock.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        String FILES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.FILES_RES_ID";
        String TITLES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TITLES_RES_ID";
        String DESCRIPTIONS_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        String TRACK_TYPES_RES_ID = "com.Quavanor.Rock.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        String STATUS = "com.Quavanor.Rock.PlaylistManager.extra.STATUS";
        String PLAYLIST_ID = "com.Quavanor.Rock.PlaylistManager.extra.PLAYLIST_ID";
    }

    public interface Broadcasts
    {
        String PLAYLIST_LOADED = Audioplayer_1598873569_4db50b8a28_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        String PLAYLIST_NOT_LOADED = Audioplayer_1598873569_4db50b8a28_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        String PLAYLIST_SAVED = Audioplayer_1598873569_4db50b8a28_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        String PLAYLIST_EXPANDED = Audioplayer_1598873569_4db50b8a28_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        String ERROR = Audioplayer_1598873569_4db50b8a28_PlaylistManager.getActionPrefix() + "broadcast.ERROR";
    }
}
