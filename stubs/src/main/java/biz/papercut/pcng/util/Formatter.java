/* Stands in for the host application server: the host's standard formats for dates and times. */
package biz.papercut.pcng.util;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public final class Formatter {

    private Formatter() {
    }

    /** Medium date and short time in the given locale, e.g. "2 May 2024, 09:15". */
    public static String formatStandardDateTime(Date date, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(date);
    }
}
