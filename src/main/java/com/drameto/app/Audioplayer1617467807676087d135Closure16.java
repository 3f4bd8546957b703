package com.drameto.app;

final class Audioplayer1617467807676087d135Closure16 implements ItemFetcher.FetchCallback {
    final Audioplayer_1617467807_676087d135 outer;
    final AudioItem item;


    Audioplayer1617467807676087d135Closure16(final Audioplayer_1617467807_676087d135 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        Audioplayer_1617467807_676087d135.access$3300(outer, item, result);
    }

    @Override
    public final void onError(final String item_key, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // remember the key of the item that caused the error
            outer.failedItemKey = item_key;
        }
    }
}
