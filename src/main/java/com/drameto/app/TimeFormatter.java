package com.drameto.app;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {

    /** "m:ss": whole seconds, minutes not wrapped into hours (e.g. 75:03). */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
