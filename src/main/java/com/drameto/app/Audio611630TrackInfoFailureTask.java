package com.drameto.app;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could not be fetched.
 */
final class Audio611630TrackInfoFailureTask implements Runnable {
    final Audio611630 owner;

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The toast is shown long; infoTask and pendingTrackItem are left as they are here.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio611630TrackInfoFailureTask(Audio611630 owner) {
        this.owner = owner;
    }
}
