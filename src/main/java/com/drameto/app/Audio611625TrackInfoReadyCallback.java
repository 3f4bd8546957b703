/*
 * Listener that moves from dialog 3 to dialog 2 once track info arrives. It fills the owner's
 * fields from the item's title and description plus the reported artist, album and year, clears
 * the pending task and item, and resets the scroll.
 */
package com.drameto.app;

final class Audio611625TrackInfoReadyCallback implements TrackInfoListener {
    final Audio611625 outer;
    final AudioItem item;


    Audio611625TrackInfoReadyCallback(Audio611625 audio611625, AudioItem audioitem) {
        outer = audio611625;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings in place of the artist, album
        // and year.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
