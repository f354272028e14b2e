/* Stands in for the host application server: when a held print job was printed, and in which time zone. */
package com.brarorex.server.lang.ext.device.release;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nullable;

public final class PrintedTime implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date date;
    @Nullable
    private final TimeZone timeZone;

    private PrintedTime(Date date, @Nullable TimeZone timeZone) {
        this.date = date;
        this.timeZone = timeZone;
    }

    /** A null time zone means the host's own. */
    public static PrintedTime of(Date date, @Nullable TimeZone timeZone) {
        return new PrintedTime(new Date(date.getTime()), timeZone);
    }

    public Date getDate() {
        return new Date(date.getTime());
    }

    @Override
    public String toString() {
        return date.toInstant() + (timeZone == null ? "" : " " + timeZone.getID());
    }
}
