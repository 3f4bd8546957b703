package com.drameto.app;

final class Audioplayer1617467807676087d135Closure18 implements Runnable {
    final Audioplayer_1617467807_676087d135 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135Closure18(Audioplayer_1617467807_676087d135 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // shows the info dialog with empty station details
    //
    @Override
    public final void run() {
        outer.removeDialog(3);

        Audioplayer_1617467807_676087d135.access$5300(outer);
        Audioplayer_1617467807_676087d135.access$5500(outer);

        outer.stationName = item.name;
        outer.stationDescription = "";
        outer.extendedMetadata = "";
        outer.serverDescription = "";
        outer.coverArt = "";
        outer.streamUrl = item.url;

        // update display and show info dialog
        Audioplayer_1617467807_676087d135.access$5100(outer);

        outer.channelInfoEnabled = true;
        outer.showDialog(2);
    }
}
