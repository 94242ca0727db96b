/*
 * Fills the player's track-info fields when metadata for one audio item arrives, then shows the
 * track-info dialog. The title and description always come from the item. Artist, album and year
 * come from the metadata, or become empty strings when it is null. The shoutcast field is always
 * emptied.
 */
package com.ixlerel.dev636428.app798604;

final class TrackInfoMetadataListener implements MetadataListener {
    TrackInfoMetadataListener(final Audioplayer_1592850990_1048c87eb2 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    private final Audioplayer_1592850990_1048c87eb2 player;
    private final AudioItem item;

    /**
     * The getting-track-info dialog is removed and the fields are cleared before the info dialog
     * is shown, so no values from an earlier item remain.
     */
    @Override
    public final void onMetadataLoaded(final TrackMetadata meta) {
        player.removeDialog(Audioplayer_1592850990_1048c87eb2.DIALOG_GETTING_TRACK_INFO);
        player.clearTrackInfo();

        player.trackInfoTitle = item.title;
        if (meta != null) {
            player.trackInfoArtist = meta.artist;
            player.trackInfoAlbum = meta.album;
            player.trackInfoYear = meta.year;
        } else {
            player.trackInfoArtist = "";
            player.trackInfoAlbum = "";
            player.trackInfoYear = "";
        }
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.description;
        // Every field is assigned before the views are updated and the dialog is prepared and
        // shown.
        player.updateTrackInfoViews();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(Audioplayer_1592850990_1048c87eb2.DIALOG_TRACK_INFO);
    }
}
