package com.Quavanor.Rock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks that the screens hand it.
 */
public class AudioService extends Service {
    /** the playlist that playback goes on through */
    private static Playlist playlist;

    /**
     * A playlist manager loaded this playlist: it becomes the one playback goes on through.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * A playlist manager expanded source into a new playlist.
     */
    static void onPlaylistExpanded(Playlist source) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
