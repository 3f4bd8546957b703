/*
 * Runnable that ends a pending track-info request on the owner activity and opens the info dialog
 * with only the track's own title and description, leaving artist, album, year and the shoutcast
 * field blank.
 */
package com.drameto.app;

final class TrackInfoApplyTask implements Runnable
{
	final Audio611616 owner;
	final AudioItem track;

	TrackInfoApplyTask(Audio611616 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void run()
	{
		// The progress dialog is removed and the pending fields are cleared before showDialog
		// opens the result.
		owner.removeDialog(Audio611616.GETTING_TRACK_INFO_DIALOG);
		owner.infoTask = null;
		owner.gettingTrackItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio611616.TRACK_INFO_DIALOG);
	}
}
