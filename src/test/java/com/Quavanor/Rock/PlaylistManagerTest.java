/*
 * Runs one body of tests against every class named in managers(), each an IntentService loaded by
 * name and reached only through intents and reflection. setUp registers a local receiver for the
 * five broadcasts under that class's own action prefix. It also clears the static current playlist
 * and the one AudioService holds, then creates the service. send starts one command and waits for
 * the first broadcast after it. staticCall finds static methods under any of several accepted
 * names, so classes that name the same method differently share the tests. Status reads go through
 * the class's static methods, which answer from its shared preferences.
 */
package com.Quavanor.Rock;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives each of the eight playlist managers with intents, as a caller sends them, and reads what
 * it broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key is this prefix plus the extra's name, as in EXTRA + "FILENAME"; unlike the
     * action prefix, it is the same for all managers.
     */
    private static final String EXTRA = "com.Quavanor.Rock.PlaylistManager.extra.";
    /**
     * Name of the file in the app's private files directory that the tests write, load and save.
     */
    private static final String FILE = "test.playlist";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        // Each string becomes the class name "Audioplayer_" + it + "_PlaylistManager", which the
        // constructor loads from this package.
        for (String hash : new String[] {"1598871470_204f02b542", "1598871824_b4ecc29db3", "1598872192_c80840d401",
                "1598872506_24a2feb218", "1598872863_10e58feff6", "1598873194_a6261d6e8a", "1598873569_4db50b8a28",
                "1598876467_ebd2227875"}) {
            managers.add(new Object[] {"Audioplayer_" + hash + "_PlaylistManager"});
        }
        return managers;
    }

    /**
     * Loaded by name in the constructor; the cast to an IntentService class is not checked at
     * runtime.
     */
    private final Class<? extends IntentService> manager;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in order of arrival. A new instance is made for each
     * test, so indexes count from the start of that test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Created in setUp for each test and destroyed in tearDown.
     */
    private ServiceController<? extends IntentService> service;
    /**
     * Incremented before each startCommand, so each command gets a new start id, beginning at 1.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name) throws ClassNotFoundException {
        manager = (Class<? extends IntentService>) Class.forName("com.Quavanor.Rock." + name);
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if all of a broadcast's categories are in it, so this
        // keeps broadcasts that carry the default category matching.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Actions are the manager's own prefix + "broadcast." + a name, so each run listens
            // only for its own class's broadcasts.
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Both playlists are static, so clearing them keeps one test's playlist out of the next.
        setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Only created here; commands arrive later through start, with the intent each test
        // builds.
        service = Robolectric.buildService(manager).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        service.destroy();
    }

    @Test
    public void loadOfAFreshFileBroadcastsTheLoadedPlaylist() throws Exception {
        // A timestamp one minute old must count as fresh, as the FRESH status below checks; the
        // stale case uses two days.
        writeFile(System.currentTimeMillis() - 60000L);

        Intent loaded = send(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        // The id is the file's playlist id attribute, written by writeFile.
        assertEquals("rock", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = currentPlaylist();
        assertEquals("Rock hits", current.title);
        assertEquals(1, current.tracks.size());
        assertEquals("https://example.com/one.mp3", current.tracks.get(0).url);
        assertEquals("audio/mpeg", current.tracks.get(0).format);
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadTellsAStaleFileAMissingFileAndAnUnreadableFileApart() throws Exception {
        // Two days old (2 × 86400000 ms) must be refused as STALE by an ordinary LOAD.
        writeFile(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = send(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // The intent from the manager's own createLoadIntent is expected to load the same stale
        // file, so it must not carry the age check the plain LOAD action made.
        Intent anyAge = send((Intent) staticCall(new String[] {"createLoadIntent"}, context, FILE));
        assertEquals(prefix() + "broadcast.PLAYLIST_LOADED", anyAge.getAction());

        Intent missing = send(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));
        assertEquals(prefix() + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // A truncated document overwrites the file, so it exists but cannot be parsed.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("<playlist id=".getBytes(StandardCharsets.UTF_8));
        }
        Intent unreadable = send(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));

        // An empty file name is reported as a general ERROR broadcast, not as PLAYLIST_NOT_LOADED
        // like the missing file.
        Intent noName = send(action("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(prefix() + "broadcast.ERROR", noName.getAction());
        assertEquals("ERROR_LOADING", noName.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandMakesTheCurrentPlaylistFromTheArraysAndSavesIt() throws Exception {
        // Only id, title and author are set; the tracks come from the resource arrays named in
        // expandIntent, and the author must survive expansion.
        Playlist source = new Playlist("rock", "Rock");
        source.author = "The Band";
        setCurrentPlaylist(source);

        // SAVE_AFTER_EXPANDING makes the manager also write the expanded playlist to FILE, which
        // sends a second broadcast after PLAYLIST_EXPANDED.
        Intent expanded = send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(prefix() + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("rock", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = currentPlaylist();
        assertEquals("The Band", current.author);
        assertEquals(4, current.tracks.size());
        assertEquals("Stone Road", current.tracks.get(1).title);
        assertEquals("A driving rock song", current.tracks.get(1).description);
        assertEquals("audio/ogg", current.tracks.get(2).format);
        // Index 1 is the broadcast after PLAYLIST_EXPANDED, since the list is empty when each test
        // starts.
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", awaitBroadcast(1).getAction());

        // playback goes on through the expanded playlist
        assertEquals(DataSource.toDataSource(current.tracks.get(1).url),
                AudioServiceTest.playFirstTrackToItsEnd(current).getDataSource());

        // With the static playlist cleared before loading, the four tracks checked below can only
        // have come from the saved file.
        setCurrentPlaylist(null);
        send(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(4, currentPlaylist().tracks.size());
        assertEquals("https://example.org/audio/river-of-sound.ogg", currentPlaylist().tracks.get(2).url);
    }

    @Test
    public void expandWithoutACurrentPlaylistIsAnError() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        Intent error = send(expandIntent());

        assertEquals(prefix() + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFailsWithoutOne() throws Exception {
        // As in the expand case, the current playlist is still null from setUp.
        Intent error = send(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(prefix() + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));

        setCurrentPlaylist(new Playlist("rock", "Rock"));
        Intent saved = send(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        // A non-empty file shows the playlist was written, not just the broadcast sent.
        assertTrue(context.getFileStreamPath(FILE).length() > 0);
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void cancelStopsALoadAndAnExpand() throws Exception {
        // A file stamped with the current time is fresh, so without the cancel the LOAD below
        // would succeed.
        writeFile(System.currentTimeMillis());
        setCurrentPlaylist(new Playlist("rock", "Rock"));
        // start rather than send, because nothing waits on a broadcast for the cancel; its effect
        // shows in the load and expand started after it.
        start(action("CANCEL"));

        Intent load = send(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(prefix() + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));

        Intent expand = send(expandIntent());
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand still names the playlist it would have expanded.
        assertEquals("rock", expand.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // the next broadcast is the next intent's: the cancelled expand sends no other
        start(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals(prefix() + "broadcast.PLAYLIST_SAVED", awaitBroadcast(broadcasts.indexOf(expand) + 1).getAction());
    }

    @Test
    public void theStatusReadsAnswerFromTheStoredStatus() throws Exception {
        // With no status stored yet, the read gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        // is() calls whichever of the listed names the class declares; after NOT_FOUND it must be
        // false.
        assertFalse(is("isLoading", "isLoadingOrExpanding"));

        // The preferences file is taken to be named by the action prefix minus its last character.
        // EXPANDING is written there directly, which shows that the reads below come from the
        // stored status and not from the manager's last command.
        String preferences = prefix().substring(0, prefix().length() - 1);
        context.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertEquals(PlaylistStatus.EXPANDING, status());
        // EXPANDING must count as expanding, as loading-or-expanding and as busy or
        // saving-or-expanding, under whichever of these names the class declares.
        assertTrue(is("isExpanding"));
        assertTrue(is("isLoading", "isLoadingOrExpanding"));
        assertTrue(is("isBusy", "isSaving", "isSavingOrExpanding"));
    }

    private String prefix() throws Exception {
        // Each manager builds its actions and broadcasts on the string its static getActionPrefix
        // returns.
        return (String) staticCall(new String[] {"getActionPrefix"});
    }

    private Intent action(String name) throws Exception {
        // An explicit intent: the action names the command and the component names this manager
        // class.
        return new Intent(prefix() + "action." + name, null, context, manager);
    }

    private Intent expandIntent() throws Exception {
        // Resource ids of the four string arrays EXPAND reads tracks from: URLs, titles,
        // descriptions and types.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_urls)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    private void start(Intent intent) {
        service.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Starts the manager with the intent and waits for the first broadcast that the intent brings.
     */
    private Intent send(Intent intent) throws InterruptedException {
        // Taking the count before starting makes the returned broadcast the first one after this
        // command, not one from an earlier step.
        int before = broadcasts.size();
        start(intent);
        return awaitBroadcast(before);
    }

    private Intent awaitBroadcast(int index) throws InterruptedException {
        // Waits up to 10 seconds of wall-clock time. An IntentService handles its intent on a
        // worker thread, so each round sleeps 5 ms and then drains the main looper, where local
        // broadcasts are delivered, until the index exists.
        long end = System.currentTimeMillis() + 10000L;
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (broadcasts.size() <= index && System.currentTimeMillis() < end);
        // On timeout the message names the manager class that sent nothing.
        assertTrue("no broadcast from " + manager.getSimpleName(), broadcasts.size() > index);
        return broadcasts.get(index);
    }

    private void writeFile(long timestamp) throws Exception {
        // One playlist with id "rock", title "Rock hits" and a single mp3 track. The timestamp is
        // the only part that changes between tests, and freshness is judged from it.
        String xml = "<?xml version='1.0' encoding='UTF-8' ?><playlist id=\"rock\" name=\"Rock\" title=\"Rock hits\""
                + " timestamp=\"" + timestamp + "\"><track url=\"https://example.com/one.mp3\" title=\"One\""
                + " format=\"audio/mpeg\" /></playlist>";
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Playlist currentPlaylist() throws Exception {
        // Managers name the getter and setter differently, so each of these helpers accepts a list
        // of names.
        Playlist playlist = (Playlist) staticCall(new String[] {"getCurrentPlaylist", "getPlaylist"});
        assertNotNull(playlist);
        return playlist;
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        staticCall(new String[] {"setCurrentPlaylist", "setPlaylist"}, playlist);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) staticCall(new String[] {"loadStatus", "getStatus", "readStatus"}, (ContextWrapper) context);
    }

    private boolean is(String... names) throws Exception {
        return (Boolean) staticCall(names, (ContextWrapper) context);
    }

    /**
     * Calls the manager's static method that has the first of the names it declares.
     */
    private Object staticCall(String[] names, Object... arguments) throws Exception {
        // Matching runs in getDeclaredMethods order, which the JDK leaves unspecified, so if a
        // class declares more than one listed name, any of them may be the one called.
        for (Method method : manager.getDeclaredMethods()) {
            // Only name and argument count are matched, not parameter types, so invoke throws if
            // the method found takes other types.
            if (Arrays.asList(names).contains(method.getName()) && method.getParameterCount() == arguments.length) {
                // This lets private static methods be called too.
                method.setAccessible(true);
                // A null receiver makes this a static call; a matching instance method would throw
                // here.
                return method.invoke(null, arguments);
            }
        }
        throw new NoSuchMethodException(manager.getSimpleName() + " has none of " + Arrays.toString(names));
    }
}
