package com.drameto.app;

import android.widget.Toast;

final class Audioplayer1597704840B6b7d090abClosure19 implements Runnable
{
	final Audioplayer_1597704840_b6b7d090ab player;

	Audioplayer1597704840B6b7d090abClosure19(Audioplayer_1597704840_b6b7d090ab player)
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
