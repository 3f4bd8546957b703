package com.drameto.app;

final class Audioplayer1617467807676087d135Closure17 implements TrackInfoCallback {
    final Audioplayer_1617467807_676087d135 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135Closure17(Audioplayer_1617467807_676087d135 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        outer.removeDialog(3);

        Audioplayer_1617467807_676087d135.access$5300(outer);

        outer.stationName = item.name;

        if (info != null) {
            outer.stationDescription = info.description;
            outer.extendedMetadata = info.metadata;
            outer.serverDescription = info.serverDescription;
        } else {
            outer.stationDescription = "";
            outer.extendedMetadata = "";
            outer.serverDescription = "";
        }

        outer.coverArt = "";
        outer.streamUrl = item.url;

        // show station info area, update display and show info dialog
        //
        Audioplayer_1617467807_676087d135.access$5100(outer);

        outer.channelInfoEnabled = true;
        Audioplayer_1617467807_676087d135.access$5500(outer);
        outer.showDialog(2);
    }
}
