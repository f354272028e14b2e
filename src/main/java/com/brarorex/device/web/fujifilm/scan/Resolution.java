/*
 * Maps scan DPI values to the device's resolution strings, falling back to 200 dpi.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.brarorex.server.lang.scan.DPIEnum;

import java.util.stream.Stream;

public enum Resolution {

    DPI_200(200),
    DPI_300(300),
    DPI_400(400),
    DPI_600(600),;

    private final int resolution;

    Resolution(final int resolution) {
        this.resolution = resolution;
    }

    public String value() {
        // The %<d reuses the same argument, so DPI_300 gives "300x300/dpi".
        return String.format("%dx%<d/dpi", resolution);
    }

    /**
     * Any DPI other than 200, 300, 400 or 600 falls back to DPI_200.
     */
    public static Resolution fromDpi(final DPIEnum dpi) {
        return Stream
                .of(values())
                .filter(res -> res.resolution == dpi.asInteger())
                .findFirst()
                .orElse(DPI_200);
    }

}
