package com.drameto.app;

final class Audioplayer1617467807676087d135Closure17 implements TrackInfoListener {
    final Audio611625 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135Closure17(Audio611625 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        Audio611625.access$5300(outer);

        outer.trackInfoTitle = item.title;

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
        Audio611625.access$5100(outer);

        outer.showingTrackInfo = true;
        Audio611625.access$5500(outer);
        outer.showDialog(2);
    }
}
