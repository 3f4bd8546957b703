package com.drameto.app;

import android.widget.Toast;

/**
 * Closes dialog 3 and toasts the failure; the track info fields are left untouched.
 */
final class Audio611610TrackInfoFailureTask implements Runnable {
   final Audio611610 outer;

   Audio611610TrackInfoFailureTask(Audio611610 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
