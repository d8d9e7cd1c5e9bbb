/*
 * Removes dialog 3 on the outer activity and shows a long toast with the unable_to_get_track_info
 * string; outer serves as the Context that Toast.makeText needs.
 */
package com.fenmevel.latihanyasin;

import android.widget.Toast;

final class Audioplayer_1594545007_862e87f622_TrackInfoErrorRunnable implements Runnable {


    Audioplayer_1594545007_862e87f622_TrackInfoErrorRunnable(Audioplayer_1594545007_862e87f622 outer) {
        this.outer = outer;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1594545007_862e87f622 outer;
}
