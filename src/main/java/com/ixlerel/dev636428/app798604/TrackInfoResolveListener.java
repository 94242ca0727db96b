package com.ixlerel.dev636428.app798604;

/**
 * Hands the resolved source to the player for the item this listener was built with.
 */
final class TrackInfoResolveListener implements StreamTrackInfoLoader.ResolveListener {
    TrackInfoResolveListener(final Audioplayer_1592850990_1048c87eb2 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    private final Audioplayer_1592850990_1048c87eb2 player;
    private final AudioItem item;

    @Override
    public final void onResolved(final ResolvedSource source) {
        player.showTrackInfo(item, source);
    }

    @Override
    public final void onError(final String html, final int error) {
        // Only format and no-body errors keep the HTML in player.lastBadHtml. Any other error is
        // dropped silently.
        if (error == StreamTrackInfoLoader.ERROR_FORMAT || error == StreamTrackInfoLoader.ERROR_NO_BODY) {
            player.lastBadHtml = html;
        }
    }
}
