package com.drameto.app;

final class TrackInfoReadyCallbackAlt implements TrackInfoCallback
{
	final Audio611622 owner;
	final AudioItem track;

	TrackInfoReadyCallbackAlt(Audio611622 activity, AudioItem audioItem)
	{
		owner = activity;
		track = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audio611622.access$5300(owner);
		owner.trackInfoTitle = track.title;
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
		Audio611622.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio611622.access$5500(owner);
		owner.showDialog(2);
	}
}
