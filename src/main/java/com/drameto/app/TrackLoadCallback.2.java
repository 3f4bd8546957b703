package com.drameto.app;

final class TrackLoadCallback implements TrackLookup.LookupListener
{
	final AudioItem item;
	final Audioplayer_1595893669_97ca3e0335 owner;
	
	TrackLoadCallback(Audioplayer_1595893669_97ca3e0335 paramAudioplayer, AudioItem paramAudioItem)
	{
		owner = paramAudioplayer;
		item = paramAudioItem;
	}
	
	@Override
	public final void onResult(ExpandResult paramExpandResult)
	{
		Audioplayer_1595893669_97ca3e0335.access$3300(owner, item, paramExpandResult);
	}
	
	@Override
	public final void onStatus(String paramString, int paramInt)
	{
		if ((paramInt == -3) || (paramInt == -1))
			owner.lookupMessage = paramString;
	}
}
