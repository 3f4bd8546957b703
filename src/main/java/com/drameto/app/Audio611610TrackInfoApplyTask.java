/*
 * Runnable that fills the outer Audio611610's track-info fields from the item alone, blanking
 * artist, album, year and shoutcast, clears the pending task and item, and replaces dialog 3 with
 * dialog 2.
 */
package com.drameto.app;

final class Audio611610TrackInfoApplyTask implements Runnable {
   final Audio611610 outer;
   final AudioItem item;

   Audio611610TrackInfoApplyTask(Audio611610 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
