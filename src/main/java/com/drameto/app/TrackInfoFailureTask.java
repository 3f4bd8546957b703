/*
 * Runnable that closes the owner's track-info progress dialog and shows a long toast saying the
 * info could not be obtained.
 */
package com.drameto.app;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio611616 owner;

	TrackInfoFailureTask(Audio611616 activity)
	{
		owner = activity;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio611616.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
