package com.drameto.app;

final class Audio611610$16 implements ItemFetcher.FetchCallback {
   final Audio611610 outer;
   final AudioItem item;

   Audio611610$16(Audio611610 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onFetched(FetchResult result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.outer.lastBadHtml = message;
      }

   }
}
