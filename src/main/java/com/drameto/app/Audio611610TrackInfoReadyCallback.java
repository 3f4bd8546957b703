/*
 * Listener that, when track info arrives, copies the item's title and description and any artist,
 * album and year from the result into the outer Audio611610, then shows dialog 2 in place of
 * dialog 3.
 */
package com.drameto.app;

final class Audio611610TrackInfoReadyCallback implements TrackInfoListener {
   final Audio611610 outer;
   final AudioItem item;

   Audio611610TrackInfoReadyCallback(Audio611610 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with the three metadata fields set blank so nothing
      // is left over from an earlier track.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingItem = null;
      this.outer.showDialog(2);
   }
}
