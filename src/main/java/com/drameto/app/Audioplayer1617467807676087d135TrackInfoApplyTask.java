/*
 * Runnable that fills the Audio611625 track-info fields from an AudioItem alone, keeping its title
 * and description and blanking the fetched ones, then swaps dialog 3 for dialog 2.
 */
package com.drameto.app;

final class Audioplayer1617467807676087d135TrackInfoApplyTask implements Runnable {
    final Audio611625 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135TrackInfoApplyTask(Audio611625 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    // shows the info dialog with empty station details
    //
    @Override
    public final void run() {
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.trackInfoItem = null;

        outer.trackInfoTitle = item.title;
        // Empty strings rather than null, matching what the ready callback stores when no info
        // arrives.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // update display and show info dialog
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
