/*
 * Runnable that dismisses dialog 3 on the outer Audio611625 and shows a long toast saying track
 * info could not be fetched.
 */
package com.drameto.app;

import android.widget.Toast;

final class Audio611625TrackInfoFailureTask implements Runnable {
    final Audio611625 outer;


    Audio611625TrackInfoFailureTask(Audio611625 audio611625){
        outer = audio611625;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
