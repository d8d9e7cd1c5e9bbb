/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * activity.
 */
package com.fenmevel.latihanyasin;

import android.widget.Toast;

final class AudioplayerActivity_TrackInfoErrorRunnable implements Runnable {

	final AudioplayerActivity activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	AudioplayerActivity_TrackInfoErrorRunnable(AudioplayerActivity activity)
	{
		super();
		this.activity = activity;
	}
}
