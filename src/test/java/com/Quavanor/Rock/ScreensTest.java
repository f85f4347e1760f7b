/*
 * Runs the same tests against each activity class listed in screens(), each a PlayerActivity built
 * by name through Robolectric. Tests read host.started as a list of started intents and
 * host.services as a map keyed by service class. host.runUntil is given a condition to wait for.
 * start() builds a fully set-up activity and keeps its controller so that tearDown can destroy it.
 * Robolectric's media shadows are seeded before each action, so playback and metadata reads have
 * data to find.
 */
package com.Quavanor.Rock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The three jobs of each of the seven screens, started as Android starts an activity: it lists its
 * playlist, plays a tapped track and shows a long-pressed track's info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<String> screens() {
        return Arrays.asList("Audioplayer_1598871824_b4ecc29db3", "Audioplayer_1598872192_c80840d401",
                "Audioplayer_1598872506_24a2feb218", "Audioplayer_1598872863_10e58feff6",
                "Audioplayer_1598873194_a6261d6e8a", "Audioplayer_1598873569_4db50b8a28",
                "Audioplayer_1598876467_ebd2227875");
    }

    /**
     * URL of the first listed track; the media player and metadata shadows are keyed by it.
     */
    private static final String FIRST_URL = "https://example.com/audio/first-light.mp3";
    private final Class<? extends PlayerActivity> screen;
    /**
     * Finished in tearDown before the started activities are destroyed.
     */
    private final Start.Host host = new Start.Host();

    public ScreensTest(String screen) throws ClassNotFoundException {
        // asSubclass throws ClassCastException at construction if a listed class is not a
        // PlayerActivity.
        this.screen = Class.forName("com.Quavanor.Rock." + screen).asSubclass(PlayerActivity.class);
    }

    /** the screens started, destroyed after the test so that none still listens for broadcasts */
    private final List<ActivityController<? extends PlayerActivity>> started = new ArrayList<>();

    private PlayerActivity start() {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found right away.
        started.add(Robolectric.buildActivity(screen).setup());
        return started.get(started.size() - 1).get();
    }

    @After
    public void tearDown() throws Exception {
        host.finish();
        for (ActivityController<? extends PlayerActivity> activity : started) {
            activity.destroy();
        }
    }

    /** @return the screen's track list, once it lists its playlist */
    private RecyclerView listedTracks() throws Exception {
        RecyclerView tracks = start().findViewById(R.id.tracks);
        // The list fills only once the playlist is in, which can be after setup returns, hence the
        // wait for a first child.
        host.runUntil(() -> tracks.getChildCount() > 0);
        return tracks;
    }

    private static List<String> titles(RecyclerView tracks) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            // Each row is read directly as a TextView; a row wrapped in another view would throw
            // ClassCastException here.
            titles.add(((TextView) tracks.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listsItsPlaylistAndNextTimeFromTheSavedFile() throws Exception {
        List<String> expected = Arrays.asList("First Light", "Stone Road", "River of Sound", "Last Call");
        assertEquals(expected, titles(listedTracks()));
        // Counting intents before the second start shows that it sends exactly one, and that one a
        // LOAD.
        int intents = host.started.size();
        assertEquals(expected, titles(listedTracks()));
        assertEquals(intents + 1, host.started.size());
        assertTrue(host.started.get(intents).getAction().endsWith("action.LOAD"));
    }

    @Test
    public void playsATappedTrack() throws Exception {
        // Sixty seconds long, so the track is still playing when isPlaying is checked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST_URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        listedTracks().getChildAt(0).performClick();
        // The service may not exist yet when the click returns, so the condition checks for it
        // before reading its player.
        host.runUntil(() -> host.services.containsKey(AudioService.class)
                && ((AudioService) host.service(AudioService.class).get()).player.isPlaying());
        AudioService service = (AudioService) host.service(AudioService.class).get();
        assertEquals(DataSource.toDataSource(FIRST_URL), shadowOf(service.player).getDataSource());
    }

    @Test
    public void showsTheKeptMessageWhenATrackHasNoUrl() throws Exception {
        PlayerActivity activity = start();
        TextView status = activity.findViewById(R.id.status);
        // The AudioItem is left without a url, so the screen must show the kept message and start
        // no AudioService.
        activity.playTrack(new AudioItem());
        host.runUntil(() -> status.length() > 0);
        assertEquals(activity.getString(R.string.track_has_no_url), status.getText().toString());
        assertTrue(host.started.stream().noneMatch(i -> i.getComponent().getClassName().endsWith("AudioService")));
    }

    @Test
    public void showsALongPressedTracksInfo() throws Exception {
        // The album stored for the first URL must show up in the info dialog.
        ShadowMediaMetadataRetriever.addMetadata(FIRST_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        listedTracks().getChildAt(0).performLongClick();
        // The long press first shows a ProgressDialog; waiting for a different latest dialog
        // catches the dialog that follows it.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        assertTrue(message(ShadowDialog.getLatestDialog()).contains("Test Album"));
    }

    @Test
    public void showsTheItemsOwnInfoForATrackWithNoUrl() throws Exception {
        PlayerActivity activity = start();
        AudioItem item = new AudioItem();
        // All four text fields share one value, so the message shows it whichever field the screen
        // uses.
        item.title = item.description = item.format = item.artworkUrl = "Unplaced track";
        activity.showTrackInfo(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.runUntil(() -> ShadowDialog.getLatestDialog() != progress);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertTrue(message(info).contains("Unplaced track"));
        // The info comes from the item's own fields, so no failure toast may appear.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void toastsWhenTheTagsCantBeRead() throws Exception {
        PlayerActivity activity = start();
        // The retriever throws IllegalArgumentException for this URL, which the screen must report
        // as a toast with unable_to_get_track_info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FIRST_URL), new IllegalArgumentException());
        AudioItem item = new AudioItem();
        item.url = FIRST_URL;
        activity.showTrackInfo(item);
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
