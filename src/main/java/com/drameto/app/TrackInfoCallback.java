/*
 * Once a track-info lookup completes, fills the owner activity's track-info fields for one item
 * and shows the info dialog. Title and description always come from the item; album, artist and
 * year come from the TrackInfo, or are blank when it is null.
 */
package com.drameto.app;

final class TrackInfoCallback implements TrackInfoListener
{
	final AudioItem item;
	final Audio611616 owner;

	TrackInfoCallback(Audio611616 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Closing the progress dialog and clearing infoTask marks the lookup as finished.
		owner.removeDialog(Audio611616.GETTING_TRACK_INFO_DIALOG);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackItem = null;
		owner.showDialog(Audio611616.TRACK_INFO_DIALOG);
	}
}
