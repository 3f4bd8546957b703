package com.drameto.app;

final class Audio611625Closure16 implements ItemFetcher.FetchCallback {
    final Audio611625 outer;
    final AudioItem item;


    Audio611625Closure16(Audio611625 audio611625, AudioItem audioitem)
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
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            outer.lastFailedHtml = s;
    }
}
