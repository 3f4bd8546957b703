package com.drameto.app;

final class TrackLoadCallback implements ItemFetcher.FetchCallback
{
	final AudioItem item;
	final Audio611616 owner;
	
	TrackLoadCallback(Audio611616 paramAudioplayer, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer;
		item = paramAudioItem;
	}
	
	@Override
	public final void onFetched(FetchResult paramExpandResult)
	{
		Audio611616.access$3300(owner, item, paramExpandResult);
	}
	
	@Override
	public final void onError(String paramString, int paramInt)
	{
		if ((paramInt == -3) || (paramInt == -1))
			owner.lastBadHtml = paramString;
	}
}
