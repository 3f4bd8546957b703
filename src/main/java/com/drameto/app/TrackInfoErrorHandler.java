package com.drameto.app;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable
{
	final Audio611616 owner;

	TrackInfoErrorHandler(Audio611616 paramAudioplayer)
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
