/*
 * Hands a track-data load result to the activity. A success passes the item and its track data to
 * onTrackDataLoaded. A failure never reaches the activity's loaded path: it can only set
 * trackInfoErrorMessage.
 */
package com.fenmevel.latihanyasin;

final class AudioplayerActivity_AudioLoadCallback implements TrackDataLoader.LoadCallback {

	final AudioplayerActivity activity;
	final AudioItem audioItem;

	@Override
	public final void onLoaded(TrackData trackData)
	{
		activity.onTrackDataLoaded(audioItem, trackData);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only these two error codes keep the message
		if (code == TrackDataLoader.ERROR_TAGS || code == TrackDataLoader.ERROR_SOURCE)
		{
			activity.trackInfoErrorMessage = message;
		}
	}

	AudioplayerActivity_AudioLoadCallback(AudioplayerActivity activity, AudioItem audioItem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioItem;
	}
}
