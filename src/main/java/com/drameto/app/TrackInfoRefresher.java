package com.drameto.app;

final class TrackInfoRefresher implements Runnable
{
	final AudioItem item;
	final Audioplayer_1595893669_97ca3e0335 owner;

	TrackInfoRefresher(Audioplayer_1595893669_97ca3e0335 paramAudioplayer, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1595893669_97ca3e0335.access$5300(owner);
		Audioplayer_1595893669_97ca3e0335.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoAlbum = "";
		owner.infoArtist = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1595893669_97ca3e0335.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
