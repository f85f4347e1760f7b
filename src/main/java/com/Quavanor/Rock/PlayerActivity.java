package com.Quavanor.Rock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * What the seven player screens share: listing the playlist that the screen's own manager loads
 * (or expands from the sample tracks), playing a track on a tap and showing a track's info
 * (dialog 2, after the progress dialog 3) on a long press. Each screen gives the glue to its own
 * manager and listeners, and its own dialog-2 text.
 */
abstract class PlayerActivity extends Activity {
    private static final String EXTRA_PREFIX = "com.Quavanor.Rock.PlaylistManager.extra.";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView status;
    /** dialog 2's text, made by the screen's prepareInfoDialog */
    String infoText;
    /** reads the tags of the track whose info is pending; endInfoLookup ends it */
    private MediaMetadataRetriever infoRetriever;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
            } else {
                adapter.tracks = getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    /** @return the action prefix of the screen's playlist manager */
    abstract String getActionPrefix();

    abstract Class<?> getManagerClass();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** @return the screen's PlaybackListener */
    abstract TrackLoader.PlaybackListener createPlaybackListener(AudioItem item);

    /** @return the screen's InfoListener */
    abstract InfoListener createInfoListener(AudioItem item);

    /** @return the screen's NoUrlInfo, for a track with no url */
    abstract Runnable createNoUrlInfo(AudioItem item);

    /** @return the screen's InfoFailure, for tags that can't be read */
    abstract Runnable createInfoFailure();

    /** @return whether the screen's fields hold a track's info for dialog 2 */
    abstract boolean isInfoReady();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        status = findViewById(R.id.status);
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        tracks.setAdapter(adapter);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        startService(createLoadIntent(getPlaylistFile()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    String getPlaylistFile() {
        return getClass().getSimpleName() + ".xml";
    }

    /**
     * The screen's playlist file is missing: a new playlist named after the screen is expanded
     * from the sample tracks and saved to it.
     */
    void expandPlaylist() {
        String name = getClass().getSimpleName();
        setCurrentPlaylist(new Playlist(name.substring(name.lastIndexOf('_') + 1), name));
        startService(new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass())
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_urls)
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFile()));
    }

    void playTrack(AudioItem item) {
        new TrackLoader(this, item, createPlaybackListener(item)).start();
    }

    /**
     * Plays the result's source, or shows the message the screen kept.
     */
    void onLoaded(AudioItem item, LoadResult result, String message) {
        if (result.source != null) {
            startService(new Intent(this, AudioService.class).setData(Uri.parse(result.source)));
            status.setText(item.title);
        } else {
            status.setText(message);
        }
    }

    /**
     * Shows dialog 3 while the track's tags are read off the main thread, then answers on the
     * main thread with the screen's InfoListener (tags read), NoUrlInfo (no url) or InfoFailure
     * (the read threw).
     */
    void showTrackInfo(final AudioItem item) {
        showDialog(3);
        final MediaMetadataRetriever retriever = infoRetriever = new MediaMetadataRetriever();
        new Thread(() -> handler.post(readInfo(retriever, item))).start();
    }

    private Runnable readInfo(MediaMetadataRetriever retriever, final AudioItem item) {
        if (TextUtils.isEmpty(item.url)) {
            return createNoUrlInfo(item);
        }
        try {
            retriever.setDataSource(item.url);
            final TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            info.duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            final boolean none = info.title == null && info.artist == null && info.album == null
                    && info.genre == null && info.duration == null;
            return () -> createInfoListener(item).onTrackInfo(none ? null : info);
        } catch (RuntimeException e) {
            release(retriever);
            return createInfoFailure();
        }
    }

    /** Forgets the previous track's dialog 2. */
    void clearTrackInfo() {
        infoText = null;
        removeDialog(2);
    }

    /** Ends the pending info lookup. */
    void endInfoLookup() {
        release(infoRetriever);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing more to free
        }
    }

    /** @return the lines that are not empty, for dialog 2 */
    static String lines(String... lines) {
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            if (!TextUtils.isEmpty(line)) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        }
        return text.toString();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2 && isInfoReady()) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return null;
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            view.setOnClickListener(v -> playTrack(item));
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }
}
