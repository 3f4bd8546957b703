package com.drameto.app;

/**
 * Passes a fetched track result on to the activity and keeps the page text of certain errors.
 */
final class Audio611630TrackLoadCallback implements ItemFetcher.FetchCallback {
    final AudioItem item;
    final Audio611630 owner;

    @Override
    public final void onFetched(FetchResult result) {
        owner.showTrackInfo(item, result);
    }

    Audio611630TrackLoadCallback(Audio611630 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int error) {
        // Only these two errors keep the page text in lastBadHtml; any other error is dropped, and
        // no dialog is closed here.
        if (error == ItemFetcher.ERROR_NOT_SHOUTCAST || error == ItemFetcher.ERROR_NO_PAGE)
            owner.lastBadHtml = html;
    }
}
