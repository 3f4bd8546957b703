package com.drameto.app;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio611616 owner;

	TrackInfoCallback(Audio611616 paramAudioplayer, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if (paramTrackInfo != null)
		{
			owner.trackInfoAlbum = paramTrackInfo.album;
			owner.trackInfoArtist = paramTrackInfo.artist;
			owner.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackItem = null;
		owner.showDialog(2);
	}
}
