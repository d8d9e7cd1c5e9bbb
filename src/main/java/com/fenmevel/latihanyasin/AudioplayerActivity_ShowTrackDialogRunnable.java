/*
 * Dismisses dialog 3 and stops any track-info request. It then fills the activity's track fields
 * from the audio item alone, keeping its title and description and emptying artist, album, genre
 * and comment. Finally it sets trackDialogRequested, calls prepareTrackDialog and shows dialog 2.
 */
package com.fenmevel.latihanyasin;

final class AudioplayerActivity_ShowTrackDialogRunnable implements Runnable {

	final AudioplayerActivity activity;
	final AudioItem audioItem;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackGenre = "";
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		activity.updateTrackDetails();
		activity.trackDialogRequested = true;
		activity.prepareTrackDialog();
		activity.showDialog(2);
	}

	AudioplayerActivity_ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}
}
