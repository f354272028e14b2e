/*
 * Stands in for the host application server: its date and time helper, with the member the
 * program calls.
 */
package biz.papercut.pcng.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class DateTimeUtils {

    private DateTimeUtils() {
    }

    /** Whole minutes between the two dates, whichever comes first. */
    public static long minutesBetween(Date a, Date b) {
        return TimeUnit.MILLISECONDS.toMinutes(Math.abs(a.getTime() - b.getTime()));
    }
}
