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
		Audio611616.access$5300(owner);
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
		Audio611616.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio611616.access$5500(owner);
		owner.showDialog(2);
	}
}
