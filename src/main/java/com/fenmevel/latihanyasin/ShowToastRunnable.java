/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the player
 * as the toast's context.
 */
package com.fenmevel.latihanyasin;

import android.widget.Toast;

final class ShowToastRunnable
implements Runnable {
    final Audioplayer_1594569545_460e068373 player;

    ShowToastRunnable(Audioplayer_1594569545_460e068373 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
