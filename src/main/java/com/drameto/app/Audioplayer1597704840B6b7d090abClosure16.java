package com.drameto.app;

final class Audioplayer1597704840B6b7d090abClosure16 implements ItemFetcher.FetchCallback
{
	final Audioplayer_1597704840_b6b7d090ab player;
	final AudioItem item;

	Audioplayer1597704840B6b7d090abClosure16(Audioplayer_1597704840_b6b7d090ab player, final AudioItem item)
	{
		super();
		this.player = player;
		this.item = item;
	}

	@Override
    public final void onFetched(final FetchResult fetchResult)
	{
		Audioplayer_1597704840_b6b7d090ab.access$3300(player, item, fetchResult);
	}

	@Override
    public final void onFetchFailed(final String file, final int cause)
	{
		if (cause == -3 || cause == -1)
		{
			player.failedFile = file;
		}
	}
}
