/*
 * Splits milliseconds into hours, minutes and seconds and formats them with Locale.US digits.
 */
package com.torvevio.simo.issaoui.app.ma;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00".
     * For example 65000 gives "1:05" and 3665000 gives "1:01:05".
     */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Truncates rather than rounds: 59999 gives 59 seconds, shown as "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
