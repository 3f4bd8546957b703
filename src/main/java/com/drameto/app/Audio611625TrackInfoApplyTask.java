/*
 * Runnable that, when run, removes dialog 3 and shows dialog 2 with track info taken only from the
 * item's title and description. Artist, album, year and shoutcast are set to empty strings, the
 * pending task and item are cleared, and the scroll is reset.
 */
package com.drameto.app;

final class Audio611625TrackInfoApplyTask implements Runnable {
    final Audio611625 outer;
    final AudioItem item;


    Audio611625TrackInfoApplyTask(Audio611625 audio611625, AudioItem audioitem){
        outer = audio611625;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Resetting the scroll makes the dialog open at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
