package com.drameto.app;

final class Audioplayer1617467807676087d135Closure16 implements ItemFetcher.FetchCallback {
    final Audio611625 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135Closure16(final Audio611625 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String item_key, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // remember the key of the item that caused the error
            outer.lastFailedHtml = item_key;
        }
    }
}
