package com.drameto.app;

final class Audio611625Closure17 implements TrackInfoListener {
    final Audio611625 outer;
    final AudioItem item;


    Audio611625Closure17(Audio611625 audio611625, AudioItem audioitem) {
        outer = audio611625;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audio611625.access$5300(outer);
        outer.trackInfoTitle = item.title;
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
        Audio611625.access$5100(outer);
        outer.showingTrackInfo = true;
        Audio611625.access$5500(outer);
        outer.showDialog(2);
    }
}
