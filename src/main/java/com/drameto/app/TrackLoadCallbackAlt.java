package com.drameto.app;

final class TrackLoadCallbackAlt implements ItemFetcher.FetchCallback
{
	final Audio611622 owner;
	final AudioItem track;

	TrackLoadCallbackAlt(Audio611622 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void onFetchResult(ReprartFetchResult result)
	{
		Audio611622.access$3300(owner, track, result);
	}

	@Override
	public final void onFetchError(String html, int errorCode)
	{
		switch(errorCode)
		{
		case -3:
		case -1: owner.lastBadHtml = html;
		}
	}
}
