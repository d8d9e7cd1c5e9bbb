/*
 * Removes dialog 3 from the activity and shows a long Toast with the unable_to_get_track_info
 * string.
 */
package com.fenmevel.latihanyasin;

import android.widget.Toast;

final class Audioplayer_1594568903_05479dd79f_TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1594568903_05479dd79f activity;
    
    Audioplayer_1594568903_05479dd79f_TrackInfoErrorRunnable(final Audioplayer_1594568903_05479dd79f activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
