/*
 * Negative times show as 0:00, and minutes never roll into hours, so 3,600,000 ms gives 60:00.
 */
package com.mivorio.dev775341.app914411;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 75,000 as "1:15". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
