/*
 * Fetch callback that hands a successful result and its item to the outer Audio611610's
 * showTrackInfo. On failure it stores the message in lastBadHtml only for the not-shoutcast and
 * no-page codes and ignores every other error.
 */
package com.drameto.app;

final class Audio611610TrackLoadCallback implements ItemFetcher.FetchCallback {
   final Audio611610 outer;
   final AudioItem item;

   Audio611610TrackLoadCallback(Audio611610 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onFetched(FetchResult result) {
      this.outer.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String message, int errorCode) {
      if(errorCode == ItemFetcher.ERROR_NOT_SHOUTCAST || errorCode == ItemFetcher.ERROR_NO_PAGE) {
         this.outer.lastBadHtml = message;
      }

   }
}
