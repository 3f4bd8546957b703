package com.drameto.app;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable
{
	final Audioplayer_1595893669_97ca3e0335 owner;

	TrackInfoErrorHandler(Audioplayer_1595893669_97ca3e0335 paramAudioplayer)
	{
		owner = paramAudioplayer;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
