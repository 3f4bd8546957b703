package com.drameto.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The screen's default label: the screens keep it as an int (their "theme colour", -1 until
 * loaded) and show its text in "Listening to %s" when there is no track to name.
 */
public class ThemeColors {

    /** The label resource of the screen in the manifest, else the app's; -1 when there is none. */
    public static int getDefaultColor(Context context) {
        int label = 0;
        if (context instanceof Activity) {
            try {
                label = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
            } catch (PackageManager.NameNotFoundException e) {
                // not in the manifest: use the app's label
            }
        }
        if (label == 0) {
            label = context.getApplicationInfo().labelRes;
        }
        return label != 0 ? label : -1;
    }

    /** The text of a label from getDefaultColor; the app's name for -1. */
    public static String getLabel(Context context, int label) {
        if (label != -1) {
            return context.getString(label);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
