package com.drameto.app;

final class Audioplayer1597704840B6b7d090abClosure17 implements TrackInfoCallback
{
	final Audioplayer_1597704840_b6b7d090ab player;
	final AudioItem item;

	Audioplayer1597704840B6b7d090abClosure17(Audioplayer_1597704840_b6b7d090ab player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
	{
		player.removeDialog(3);
		Audioplayer_1597704840_b6b7d090ab.access$5300(player);
		player.infoTitle = item.title;
		if (trackInfo != null)
		{
			player.infoArtist = trackInfo.artist;
			player.infoAlbum = trackInfo.album;
			player.infoYear = trackInfo.year;
		}
		else
		{
			player.infoAlbum = "";
			player.infoArtist = "";
			player.infoYear = "";
		}
		player.infoComment = "";
		player.infoFile = item.file;
		Audioplayer_1597704840_b6b7d090ab.access$5100(player);
		player.infoDialogPending = true;
		Audioplayer_1597704840_b6b7d090ab.access$5500(player);
		player.showDialog(2);
	}
}
