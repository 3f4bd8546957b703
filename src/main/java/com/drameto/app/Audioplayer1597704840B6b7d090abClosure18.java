package com.drameto.app;

final class Audioplayer1597704840B6b7d090abClosure18 implements Runnable
{
	final Audioplayer_1597704840_b6b7d090ab player;
	final AudioItem item;

    Audioplayer1597704840B6b7d090abClosure18(Audioplayer_1597704840_b6b7d090ab player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void run()
	{
		player.removeDialog(3);
		Audioplayer_1597704840_b6b7d090ab.access$5300(player);
		Audioplayer_1597704840_b6b7d090ab.access$5500(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoYear = "";
		player.infoComment = "";
		player.infoFile = item.file;
		Audioplayer_1597704840_b6b7d090ab.access$5100(player);
		player.infoDialogPending = true;
		player.showDialog(2);
	}
}
