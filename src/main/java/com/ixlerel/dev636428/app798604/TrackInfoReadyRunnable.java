package com.ixlerel.dev636428.app798604;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * the shoutcast field are left empty.
 */
final class TrackInfoReadyRunnable implements Runnable {
    TrackInfoReadyRunnable(final Audioplayer_1592850990_1048c87eb2 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    private final Audioplayer_1592850990_1048c87eb2 player;
    private final AudioItem item;

    @Override
    public final void run() {
        // The getting-track-info dialog is removed first so it is not left open under the info
        // dialog.
        player.removeDialog(Audioplayer_1592850990_1048c87eb2.DIALOG_GETTING_TRACK_INFO);
        player.clearTrackInfo();
        player.prepareTrackInfoDialog();
        player.trackInfoTitle = item.title;
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.showDialog(Audioplayer_1592850990_1048c87eb2.DIALOG_TRACK_INFO);
    }
}
