package com.drameto.app;

final class TrackInfoRefresher implements Runnable
{
	final AudioItem item;
	final Audio611616 owner;

	TrackInfoRefresher(Audio611616 paramAudioplayer, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
