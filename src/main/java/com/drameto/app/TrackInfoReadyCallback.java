/*
 * Listener that takes fetched track info and fills the owner activity's dialog fields. Artist,
 * album and year come from the result, or are blanked when it is null, while the title and
 * description always come from the track itself.
 */
package com.drameto.app;

final class TrackInfoReadyCallback implements TrackInfoListener
{
	final Audio611616 owner;
	final AudioItem track;

	TrackInfoReadyCallback(Audio611616 activity, AudioItem audioItem)
	{
		owner = activity;
		track = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio611616.GETTING_TRACK_INFO_DIALOG);
		owner.infoTask = null;
		owner.trackInfoTitle = track.title;
		// A null result still opens the dialog, with those three fields empty.
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.gettingTrackItem = null;
		// showDialog runs last, after every field the dialog may display has been set.
		owner.showDialog(Audio611616.TRACK_INFO_DIALOG);
	}
}
