/*
 * Listener that copies a track-info result for one item into the player's fields, then replaces
 * dialog 3 with dialog 2. Title and description always come from the item itself.
 */
package com.drameto.app;

final class Audioplayer1597704840B6b7d090abTrackInfoReadyCallback implements TrackInfoListener
{
	final Audio611625 player;
	final AudioItem item;

	Audioplayer1597704840B6b7d090abTrackInfoReadyCallback(Audio611625 player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
	{
		player.removeDialog(3);
		player.trackInfoTask = null;
		player.trackInfoTitle = item.title;
		// A null result still opens the view, with artist, album and year left blank.
		if (trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		}
		else
		{
			player.trackInfoAlbum = "";
			player.trackInfoArtist = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.trackInfoScrollY = 0;
		player.showingTrackInfo = true;
		player.trackInfoItem = null;
		player.showDialog(2);
	}
}
