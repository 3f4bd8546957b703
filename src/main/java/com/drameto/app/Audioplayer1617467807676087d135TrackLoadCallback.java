/*
 * Fetch callback bound to one AudioItem; a successful fetch is handed to Audio611625.showTrackInfo
 * together with that item.
 */
package com.drameto.app;

final class Audioplayer1617467807676087d135TrackLoadCallback implements ItemFetcher.FetchCallback {
    final Audio611625 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135TrackLoadCallback(final Audio611625 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String item_key, int errorCode) {
        // Any other error code is ignored, leaving lastFailedHtml as it was and showing nothing.
        if (errorCode == ItemFetcher.ERROR_NOT_SHOUTCAST || errorCode == ItemFetcher.ERROR_NO_PAGE) {
            // remember the key of the item that caused the error
            outer.lastFailedHtml = item_key;
        }
    }
}
