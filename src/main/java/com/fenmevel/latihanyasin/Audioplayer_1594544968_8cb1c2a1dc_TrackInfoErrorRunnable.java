/*
 * Runnable that removes dialog 3 from the player and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.fenmevel.latihanyasin;

import android.widget.Toast;

final class Audioplayer_1594544968_8cb1c2a1dc_TrackInfoErrorRunnable
        implements Runnable {
    final Audioplayer_1594544968_8cb1c2a1dc player;

    Audioplayer_1594544968_8cb1c2a1dc_TrackInfoErrorRunnable(Audioplayer_1594544968_8cb1c2a1dc player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
