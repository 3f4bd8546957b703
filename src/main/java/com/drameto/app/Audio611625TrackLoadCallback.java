package com.drameto.app;

final class Audio611625TrackLoadCallback implements ItemFetcher.FetchCallback {
    final Audio611625 outer;
    final AudioItem item;


    Audio611625TrackLoadCallback(Audio611625 audio611625, AudioItem audioitem)
    {
        outer = audio611625;
        item = audioitem;
    }

    @Override
    public final void onFetched(FetchResult fetchresult)
    {
        outer.showTrackInfo(item, fetchresult);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two errors keep the page text in lastFailedHtml; any other error leaves the
        // activity as it is.
        if (errorCode == ItemFetcher.ERROR_NOT_SHOUTCAST || errorCode == ItemFetcher.ERROR_NO_PAGE)
            outer.lastFailedHtml = html;
    }
}
