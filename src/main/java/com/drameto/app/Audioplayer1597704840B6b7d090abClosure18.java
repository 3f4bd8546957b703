package com.drameto.app;

final class Audioplayer1597704840B6b7d090abClosure18 implements Runnable
{
	final Audio611625 player;
	final AudioItem item;

    Audioplayer1597704840B6b7d090abClosure18(Audio611625 player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void run()
	{
		player.removeDialog(3);
		Audio611625.access$5300(player);
		Audio611625.access$5500(player);
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		Audio611625.access$5100(player);
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
