/*
 * Fetch callback that hands a fetched result and its track to the owner's showTrackInfo, and keeps
 * the returned HTML in lastBadHtml on a not-shoutcast or no-page error.
 */
package com.drameto.app;

final class TrackLoadCallbackAlt implements ItemFetcher.FetchCallback
{
	final Audio611616 owner;
	final AudioItem track;

	TrackLoadCallbackAlt(Audio611616 activity, AudioItem item)
	{
		owner = activity;
		track = item;
	}

	@Override
	public final void onFetched(FetchResult result)
	{
		owner.showTrackInfo(track, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch(errorCode)
		{
		// The first case falls through into the second, so both codes store the HTML; any other
		// code is ignored.
		case ItemFetcher.ERROR_NOT_SHOUTCAST:
		case ItemFetcher.ERROR_NO_PAGE: owner.lastBadHtml = html;
		}
	}
}
