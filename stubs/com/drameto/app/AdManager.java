/*
 * Stand-in for the app builder's ad service (AdManager), which is not part of this source: it shows
 * no ad. The screens hand it their ad container (R.id.contentAdLayout), which stays empty.
 */
package com.drameto.app;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

    /** Would load an ad into the container; shows none. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the shown ads; there are none. */
    public static void refresh() {
    }
}
