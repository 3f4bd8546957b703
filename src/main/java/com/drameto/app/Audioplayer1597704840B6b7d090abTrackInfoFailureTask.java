/*
 * Runnable that removes dialog 3 from the player and shows a long toast saying the track info
 * could not be fetched.
 */
package com.drameto.app;

import android.widget.Toast;

final class Audioplayer1597704840B6b7d090abTrackInfoFailureTask implements Runnable
{
	final Audio611625 player;

	Audioplayer1597704840B6b7d090abTrackInfoFailureTask(Audio611625 player)
	{
		super();
		this.player = player;
	}

	@Override
    public final void run()
	{
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
