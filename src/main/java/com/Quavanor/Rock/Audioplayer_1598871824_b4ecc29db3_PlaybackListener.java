/*
 * Passes a track load for one AudioItem on to the owner's handleLoadResult. On error, it stores
 * the playback message in the owner's statusMessage only for status codes -3 and -1; every other
 * code is ignored.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598871824_b4ecc29db3_PlaybackListener implements TrackLoader.PlaybackListener {
    final Audioplayer_1598871824_b4ecc29db3 owner;
    final AudioItem item;
    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1598871824_b4ecc29db3.handleLoadResult(owner, item, loadResult);
    }
    @Override
    public final void onError(String playbackInfo, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.statusMessage = playbackInfo;
        }
    }
    Audioplayer_1598871824_b4ecc29db3_PlaybackListener(final Audioplayer_1598871824_b4ecc29db3 outerclass, final AudioItem audioItem) {
        owner = outerclass;
        item = audioItem;
    }
}
