/*
 * Shows the owner's track-info dialog for an item with no fetched details. It closes the progress
 * dialog, clears the pending lookup, takes title and description from the item, and blanks album,
 * artist, year and shoutcast.
 */
package com.drameto.app;

final class TrackInfoRefresher implements Runnable
{
	final AudioItem item;
	final Audio611616 owner;

	TrackInfoRefresher(Audio611616 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio611616.GETTING_TRACK_INFO_DIALOG);
		owner.infoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Starts the dialog scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio611616.TRACK_INFO_DIALOG);
	}
}
