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
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        AudioService.onPlaylistLoaded(playlist);
        AudioService service = Robolectric.buildService(AudioService.class,
                new Intent().setData(Uri.parse("https://example.com/a.mp3"))).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(DataSource.toDataSource("https://example.com/b.mp3"), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
