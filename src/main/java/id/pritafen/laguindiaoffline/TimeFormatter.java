package id.pritafen.laguindiaoffline;

import java.util.Locale;

public class TimeFormatter {
    /**
     * 75000 ms gives "1:15", 3725000 ms gives "1:02:05". Zero and negative times (-1 is "no
     * position") give "0:00".
     */
    public static String format(int ms) {
        // Milliseconds are truncated, so 1999 ms shows "0:01".
        int seconds = ms > 0 ? ms / 1000 : 0;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
