/*
 * Checks that AudioService moves on through the playlist handed to onPlaylistLoaded. A two-track
 * playlist is registered, then the service is started on the first track and the shadow player
 * runs past that track's end. At that point the player must hold the second track and be started.
 * playFirstTrackToItsEnd is shared: PlaylistManagerTest uses it to play an expanded playlist.
 */
package com.Quavanor.Rock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Test
    public void playsTheLoadedPlaylistsNextTrackWhenATrackEnds() {
        Playlist playlist = new Playlist("p", "p");
        for (String url : new String[] {"https://example.com/a.mp3", "https://example.com/b.mp3"}) {
            AudioItem track = new AudioItem();
            track.url = url;
            playlist.tracks.add(track);
        }
        // The playlist is registered before the service starts, so that when track a ends, b is
        // there to follow it.
        AudioService.onPlaylistLoaded(playlist);
        ShadowMediaPlayer player = playFirstTrackToItsEnd(playlist);
        assertEquals(DataSource.toDataSource("https://example.com/b.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    /**
     * Starts AudioService with the playlist's first track and lets it play to its end.
     *
     * @return the service's player, on whatever it went on to
     */
    static ShadowMediaPlayer playFirstTrackToItsEnd(Playlist playlist) {
        for (AudioItem track : playlist.tracks) {
            // Each URL gets a ShadowMediaPlayer media info of 1000 ms duration with no preparation
            // delay; a data source without one has nothing for the shadow player to play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioService service = Robolectric.buildService(AudioService.class,
                new Intent().setData(Uri.parse(playlist.tracks.get(0).url))).create().startCommand(0, 1).get();
        // Idling 1500 ms of main-looper time runs the 1000 ms track to its end with 500 ms to
        // spare, so the completion and whatever the service does next both happen inside this
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return shadowOf(service.player);
    }
}
