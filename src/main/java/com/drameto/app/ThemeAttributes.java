package com.drameto.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /** The resource an attribute of the theme refers to (e.g. the toolbar theme), 0 when unset. */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** A context whose theme is the given theme laid over the context's own. */
    public static Context obtainTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour (black when it has none). */
    public static int getTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or fallbackColor when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallbackColor) {
        return color(themed, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour the theme gives an attribute, -1 when unset. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, -1);
    }

    private static int color(Context context, int attr, int fallbackColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallbackColor);
        } finally {
            values.recycle();
        }
    }
}
