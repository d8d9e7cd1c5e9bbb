/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.fenmevel.latihanyasin;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audioplayer_1594569352_8e7afa730a player;
  
  UnableToGetTrackInfoRunnable(Audioplayer_1594569352_8e7afa730a player)
  {
    this.player = player;
  }
  
  public final void run()
  {
    this.player.removeDialog(3);
    Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
