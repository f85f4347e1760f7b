/*
 * Forwards the load result for one item to the player's handleLoadResult.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598876467_ebd2227875_PlaybackListener implements TrackLoader.PlaybackListener
{
    final Audioplayer_1598876467_ebd2227875 player;
    final AudioItem item;

    Audioplayer_1598876467_ebd2227875_PlaybackListener(final Audioplayer_1598876467_ebd2227875 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(final LoadResult loadResult)
    {
        Audioplayer_1598876467_ebd2227875.handleLoadResult(player, item, loadResult);
    }

    @Override
    public final void onError(final String data, final int code)
    {
        // The error text is kept only for codes -3 and -1; errors with any other code are dropped
        // without a trace.
        if (code == -3 || code == -1)
        {
            player.errorMessage = data;
        }
    }
}
