package com.cynodex.laguostnarutonew;

import java.util.Locale;

/** The text of the time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** A position or duration in milliseconds as minutes and seconds, "m:ss". */
    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
