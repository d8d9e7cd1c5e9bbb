package com.fenmevel.latihanyasin;

final class AudioplayerActivity_AudioLoadCallback implements com.fenmevel.latihanyasin.TrackDataLoader.LoadCallback {

	final AudioplayerActivity activity;
	final AudioItem audioItem;

	@Override
	public final void onLoaded(TrackData trackData)
	{
		activity.onTrackDataLoaded(audioItem, trackData);
	}

	@Override
	public final void onError(String playlistId, int error)
	{
		// Only these two error codes keep the id
		if (error == -3 || error == -1)
		{
			activity.failedPlaylistId = playlistId;
		}
	}

	AudioplayerActivity_AudioLoadCallback(AudioplayerActivity activity, AudioItem audioitem)
	{
		super();
		this.activity = activity;
		this.audioItem = audioitem;
	}
}
