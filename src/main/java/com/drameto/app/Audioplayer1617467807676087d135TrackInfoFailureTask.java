/*
 * Closes dialog 3 of the outer Audio611625 screen, then shows a long toast saying the track
 * information could not be got.
 */
package com.drameto.app;

import android.widget.Toast;

final class Audioplayer1617467807676087d135TrackInfoFailureTask implements Runnable {
    /**
     * The screen whose dialog is closed; it is also the toast's context.
     */
    final Audio611625 outer;

    Audioplayer1617467807676087d135TrackInfoFailureTask(Audio611625 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
