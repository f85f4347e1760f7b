package com.Quavanor.Rock;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.URLUtil;

/**
 * Finds, off the main thread, the source to play for a track, and answers its listener on the
 * main thread: a failure is told first to onError (code -1: the track has no url; -3: a remote
 * url with no network), and every load ends in onLoaded.
 */
final class TrackLoader implements Runnable {
    interface PlaybackListener {
        void onLoaded(LoadResult result);

        void onError(String message, int code);
    }

    private final Context context;
    private final AudioItem item;
    private final PlaybackListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    TrackLoader(Context context, AudioItem item, PlaybackListener listener) {
        this.context = context;
        this.item = item;
        this.listener = listener;
    }

    void start() {
        new Thread(this).start();
    }

    @Override
    public void run() {
        final String url = item.url;
        final int code = TextUtils.isEmpty(url) ? -1
                : URLUtil.isNetworkUrl(url) && !NetworkUtils.isAvailable() ? -3 : 0;
        final LoadResult result = new LoadResult(code == 0 ? url : null);
        handler.post(() -> {
            if (code != 0) {
                listener.onError(context.getString(code == -1 ? R.string.track_has_no_url : R.string.no_network), code);
            }
            listener.onLoaded(result);
        });
    }
}
