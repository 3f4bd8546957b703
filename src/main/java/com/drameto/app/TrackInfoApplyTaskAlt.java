package com.drameto.app;

final class TrackInfoApplyTaskAlt implements Runnable
{
	final Audio611616 owner;
	final AudioItem track;

	TrackInfoApplyTaskAlt(Audio611616 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio611616.access$5300(owner);
		Audio611616.access$5500(owner);
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Audio611616.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
