package com.drameto.app;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audioplayer_1595893669_97ca3e0335 owner;

	TrackInfoCallback(Audioplayer_1595893669_97ca3e0335 paramAudioplayer, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1595893669_97ca3e0335.access$5300(owner);
		owner.infoTitle = item.title;
		if (paramTrackInfo != null)
		{
			owner.infoAlbum = paramTrackInfo.album;
			owner.infoArtist = paramTrackInfo.artist;
			owner.infoGenre = paramTrackInfo.genre;
		}
		else
		{
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1595893669_97ca3e0335.access$5100(owner);
		owner.showingTrackInfo = true;
		Audioplayer_1595893669_97ca3e0335.access$5500(owner);
		owner.showDialog(2);
	}
}
