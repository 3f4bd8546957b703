package com.drameto.app;

/**
 * Passes a fetched track result on to the activity and keeps the page text of certain errors.
 */
final class Audio611630Closure16 implements ItemFetcher.FetchCallback {
    final AudioItem item;
    final Audio611630 owner;

    @Override
    public final void onFetched(FetchResult result) {
        owner.showTrackInfo(item, result);
    }

    Audio611630Closure16(Audio611630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1)
            owner.lastBadHtml = html;
    }
}
