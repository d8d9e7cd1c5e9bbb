package com.fenmevel.latihanyasin;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be retrieved.
 */
final class ShowToastRunnable
implements Runnable {
    final Audioplayer_1594569545_460e068373 player;

    ShowToastRunnable(Audioplayer_1594569545_460e068373 audioplayer_1594569545_460e068373) {
        this.player = audioplayer_1594569545_460e068373;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
