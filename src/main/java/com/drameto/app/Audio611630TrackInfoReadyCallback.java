/*
 * Listener that closes dialog 3 and fills the owner's track info fields before opening dialog 2.
 * Artist, album and year come from the received info, or are empty strings when it is null. Title
 * and description always come from the item, and shoutcast is always cleared.
 */
package com.drameto.app;

/**
 * Fills the activity's track info fields from the received track info and shows the info dialog.
 */
final class Audio611630TrackInfoReadyCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio611630 owner;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after the fields are set, just before dialog 2 opens.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }


    Audio611630TrackInfoReadyCallback(Audio611630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
