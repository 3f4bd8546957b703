package com.drameto.app;

final class Audio611610$17 implements TrackInfoListener {
   final Audio611610 outer;
   final AudioItem item;

   Audio611610$17(Audio611610 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      Audio611610.access$5300(this.outer);
      this.outer.trackInfoTitle = this.item.title;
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
      Audio611610.access$5100(this.outer);
      this.outer.showingTrackInfo = true;
      Audio611610.access$5500(this.outer);
      this.outer.showDialog(2);
   }
}
