/*
 * Runnable that copies an item's own title and description into the player's track-info fields,
 * blanks artist, album, year and shoutcast text, and replaces dialog 3 with dialog 2.
 */
package com.drameto.app;

final class Audioplayer1597704840B6b7d090abTrackInfoApplyTask implements Runnable
{
	final Audio611625 player;
	final AudioItem item;

    Audioplayer1597704840B6b7d090abTrackInfoApplyTask(Audio611625 player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void run()
	{
		player.removeDialog(3);
		// Both are cleared so no lookup stays attached to the player.
		player.trackInfoTask = null;
		player.trackInfoItem = null;
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.showDialog(2);
	}
}
