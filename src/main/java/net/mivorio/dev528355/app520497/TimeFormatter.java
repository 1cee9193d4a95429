/*
 * Turns a millisecond count into a clock-style string; negative input is clamped to zero, and an
 * hours field appears only when needed.
 */
package net.mivorio.dev528355.app520497;

import java.util.Locale;

/** Formats a playback time in milliseconds for the time labels: "m:ss", or "h:mm:ss" from an hour on. */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        // For example, 3,725,000 ms is 3725 s, which gives hours 1, minutes 62 % 60 = 2 and
        // seconds 5, so "1:02:05"; 125,000 ms gives "2:05".
        int hours = seconds / 3600, minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
