package com.Quavanor.Rock;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Plays the tracks that the screens hand it (the intent's data is the source), and when a track
 * ends, the next track of the playlist last loaded or expanded.
 */
public class AudioService extends Service {
    /** the playlist that playback goes on through */
    private static Playlist playlist;

    MediaPlayer player;
    private String source;

    /**
     * A playlist manager loaded this playlist: it becomes the one playback goes on through.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * A playlist manager expanded a playlist into this one: it becomes the one playback goes on
     * through.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        play(intent.getDataString());
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void play(String source) {
        stop();
        this.source = source;
        player = new MediaPlayer();
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(mp -> playNext());
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            Log.w("AudioService", "Unable to play " + source, e);
            stop();
        }
    }

    private void playNext() {
        if (playlist != null) {
            List<AudioItem> tracks = playlist.tracks;
            for (int i = 0; i + 1 < tracks.size(); i++) {
                if (source.equals(tracks.get(i).url)) {
                    play(tracks.get(i + 1).url);
                    return;
                }
            }
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
