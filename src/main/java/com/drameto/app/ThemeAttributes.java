package com.drameto.app;

import android.content.Context;
import android.util.TypedValue;

/**
 * Reads attributes of the app's theme.
 */
public class ThemeAttributes {

    public static boolean isAdaptiveGrid(Context context) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(R.attr.adaptiveGrid, value, true) && value.data != 0;
    }

    public static int getReferenceGridWidth(Context context) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(R.attr.referenceGridWidth, value, true)) {
            return 0;
        }
        return (int) value.getDimension(context.getResources().getDisplayMetrics());
    }
}
