/*
 * Listener that, once track info arrives, dismisses dialog 3, copies the artist, album and year
 * from the result into Audio611625 together with the AudioItem's title and description, and opens
 * dialog 2.
 */
package com.drameto.app;

final class Audioplayer1617467807676087d135TrackInfoReadyCallback implements TrackInfoListener {
    final Audio611625 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135TrackInfoReadyCallback(Audio611625 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        outer.trackInfoTask = null;

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog; only the three fetched fields fall back to empty
        // strings.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // show station info area, update display and show info dialog
        //
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
