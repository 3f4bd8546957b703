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
		Audio611616.access$5300(owner);
		Audio611616.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio611616.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
