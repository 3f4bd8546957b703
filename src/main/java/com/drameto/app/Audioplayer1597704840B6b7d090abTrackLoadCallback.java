/*
 * Fetch callback bound to one item. A successful fetch is passed to the player's showTrackInfo
 * together with that item.
 */
package com.drameto.app;

final class Audioplayer1597704840B6b7d090abTrackLoadCallback implements ItemFetcher.FetchCallback
{
	final Audio611625 player;
	final AudioItem item;

	Audioplayer1597704840B6b7d090abTrackLoadCallback(Audio611625 player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void onFetched(final FetchResult fetchResult)
	{
		player.showTrackInfo(item, fetchResult);
	}

	@Override
    public final void onError(final String file, final int cause)
	{
		// Only these two causes record the file as lastFailedHtml; any other error is ignored
		// here.
		if (cause == ItemFetcher.ERROR_NOT_SHOUTCAST || cause == ItemFetcher.ERROR_NO_PAGE)
		{
			player.lastFailedHtml = file;
		}
	}
}
