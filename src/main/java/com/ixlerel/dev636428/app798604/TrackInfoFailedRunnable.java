package com.ixlerel.dev636428.app798604;

import android.widget.Toast;

/**
 * Removes the getting-track-info dialog and shows a long toast. No info dialog opens and no
 * player fields change.
 */
final class TrackInfoFailedRunnable implements Runnable {
    TrackInfoFailedRunnable(final Audioplayer_1592850990_1048c87eb2 player) {
        this.player = player;
    }

    private final Audioplayer_1592850990_1048c87eb2 player;

    @Override
    public final void run() {
        player.removeDialog(Audioplayer_1592850990_1048c87eb2.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
