/*
 * Runnable that closes dialog 3 and clears the owner's pending fetch and pending item. It then
 * fills the track info fields from the item alone, with artist, album, year and shoutcast emptied,
 * resets the scroll to the top and opens dialog 2.
 */
package com.drameto.app;

/**
 * Shows the info dialog for a track using only the item's own title and description.
 */
final class Audio611630TrackInfoApplyTask implements Runnable {
    final Audio611630 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio611630TrackInfoApplyTask(Audio611630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
