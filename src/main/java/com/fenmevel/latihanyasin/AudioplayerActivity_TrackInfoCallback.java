/*
 * Handles a track-info reply much like the dialog runnable beside it. The difference is that
 * artist, album and genre come from the reply when it is non-null and are empty strings otherwise.
 * Before showing dialog 2 it dismisses dialog 3, stops the request, clears the comment and
 * refreshes the details with updateTrackDetails.
 */
package com.fenmevel.latihanyasin;

final class AudioplayerActivity_TrackInfoCallback implements TrackInfoListener {

	final AudioplayerActivity activity;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.stopTrackInfoRequest();
		activity.trackTitle = audioItem.title;
		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackGenre = trackInfo.genre;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackGenre = "";
		}
		activity.trackComment = "";
		activity.trackDescription = audioItem.description;
		activity.updateTrackDetails();
		activity.trackDialogRequested = true;
		activity.prepareTrackDialog();
		activity.showDialog(2);
	}

	AudioplayerActivity_TrackInfoCallback(AudioplayerActivity activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}
}
