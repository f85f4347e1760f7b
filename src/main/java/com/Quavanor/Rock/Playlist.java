/*
 * Holds a playlist's details and tracks, with two helpers that fill one. PlaylistLoader reads a
 * playlist from, or writes it to, an XML file in the app's private storage. PlaylistExpander
 * builds a playlist from parallel arrays of track fields. Each helper keeps a volatile state that
 * another thread may set to CANCELLED. Their synchronized steps only move on from the state they
 * expect, so a cancel made before or during the work is not overwritten by RUNNING, DONE or
 * FAILED.
 */
package com.Quavanor.Rock;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with the playlist's own details.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String artworkUrl;
    /**
     * Final and filled in place: the loader adds parsed tracks and the expander adds built ones,
     * so callers holding this list see them without getting a new reference.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Loads a playlist from, and saves one to, the app's private file of a given name. The file is
     * XML: a playlist element with the playlist's details and the save time, holding a track
     * element for each track.
     */
    public static class PlaylistLoader {
        /**
         * Moves PENDING to RUNNING to DONE or FAILED. CANCELLED is set only from outside, by
         * assigning state, and then no later step changes it.
         */
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** set to CANCELLED from another thread to stop a load */
        public volatile State state = State.PENDING;
        /** when the file was saved, in milliseconds since the epoch */
        public long timestamp;
        /**
         * The playlist given to save, or the one a load read to the end. A load that fails or is
         * cancelled leaves it unchanged.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file with a pull parser. A playlist element starts a new Playlist, and each
         * later track element is appended to it. If a second playlist element appears, it replaces
         * the first along with the tracks read so far.
         */
        public void load(Context context, String filename) throws IOException {
            start();
            try (InputStream in = context.openFileInput(filename)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Stays null until a playlist element is seen, which is how track elements before
                // it are skipped.
                Playlist loaded = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked once per parser event, so a cancel stops the read within one event.
                    // It returns without calling finish or fail and without setting playlist.
                    if (isCancelled()) {
                        return;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("playlist".equals(parser.getName())) {
                        loaded = new Playlist(parser.getAttributeValue(null, "id"),
                                parser.getAttributeValue(null, "name"));
                        loaded.title = parser.getAttributeValue(null, "title");
                        loaded.author = parser.getAttributeValue(null, "author");
                        loaded.description = parser.getAttributeValue(null, "description");
                        loaded.artworkUrl = parser.getAttributeValue(null, "artworkUrl");
                        // A missing timestamp attribute gives parseLong(null), which throws
                        // NumberFormatException. The catch below turns that into a failed load
                        // with an IOException.
                        timestamp = Long.parseLong(parser.getAttributeValue(null, "timestamp"));
                    } else if ("track".equals(parser.getName()) && loaded != null) {
                        AudioItem track = new AudioItem();
                        track.url = parser.getAttributeValue(null, "url");
                        track.title = parser.getAttributeValue(null, "title");
                        track.description = parser.getAttributeValue(null, "description");
                        track.artworkUrl = parser.getAttributeValue(null, "artworkUrl");
                        track.format = parser.getAttributeValue(null, "format");
                        loaded.tracks.add(track);
                    }
                }
                // Also catches a file with only track elements, since those are skipped while
                // loaded is null.
                if (loaded == null) {
                    throw new IOException("No playlist in " + filename);
                }
                // Published only after the whole document was read, so a reader never sees a
                // half-filled playlist here.
                playlist = loaded;
                finish();
            } catch (XmlPullParserException | NumberFormatException e) {
                fail();
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Uses the playlist given to the constructor. A loader made with no playlist throws
         * NullPointerException at playlist.id. MODE_PRIVATE replaces any older file of that name.
         */
        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Taken once, so the timestamp attribute in the file and the timestamp field set
                // after writing are the same value.
                long now = System.currentTimeMillis();
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                attribute(serializer, "id", playlist.id);
                attribute(serializer, "name", playlist.name);
                attribute(serializer, "title", playlist.title);
                attribute(serializer, "author", playlist.author);
                attribute(serializer, "description", playlist.description);
                attribute(serializer, "artworkUrl", playlist.artworkUrl);
                attribute(serializer, "timestamp", Long.toString(now));
                for (AudioItem track : playlist.tracks) {
                    serializer.startTag(null, "track");
                    attribute(serializer, "url", track.url);
                    attribute(serializer, "title", track.title);
                    attribute(serializer, "description", track.description);
                    attribute(serializer, "artworkUrl", track.artworkUrl);
                    attribute(serializer, "format", track.format);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
                // Set only after endDocument, so a write that fails keeps the previous timestamp.
                timestamp = now;
                finish();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /**
         * Null values are left out instead of written. A later load then gets null back from
         * getAttributeValue, so null fields survive a save and load.
         */
        private static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
            if (value != null) {
                serializer.attribute(null, name, value);
            }
        }

        // A cancel that came first is kept
        private synchronized void start() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
        }

        private synchronized void finish() {
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        /**
         * Like finish, this leaves CANCELLED in place, so a load cancelled and then failing still
         * reports isCancelled.
         */
        private synchronized void fail() {
            if (state == State.RUNNING) {
                state = State.FAILED;
            }
        }

        /**
         * @return the playlist that was loaded, or given to be saved
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Makes a playlist from arrays of track data, one track for each index.
     */
    public static class PlaylistExpander {
        /**
         * Has no FAILED, since building tracks from arrays does not throw by itself.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;
        private final Playlist playlist;
        public String title;
        public String author;
        public String description;
        public String artworkUrl;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Runs only once. A second call, or a call after cancel, returns at once without adding
         * tracks. titles, descriptions and trackTypes must each be at least as long as files, or
         * the loop throws ArrayIndexOutOfBoundsException.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The check and the move to RUNNING are done under the lock so that a cancel cannot
            // slip between them.
            synchronized (this) {
                if (state != State.PENDING) {
                    return this;
                }
                state = State.RUNNING;
            }
            // The volatile state is read before each track, so a cancel stops the loop and the
            // tracks already added stay in the list.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem track = new AudioItem();
                track.url = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.format = trackTypes[i];
                playlist.tracks.add(track);
            }
            // A cancel during the loop leaves the state CANCELLED instead of DONE.
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * Copies the public detail fields in on every call, so values changed after expand still
         * reach the same Playlist object.
         */
        public Playlist toPlaylist() {
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            return playlist;
        }

        /**
         * Can be called from any thread. It sets CANCELLED whatever the current state is, even
         * DONE.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
