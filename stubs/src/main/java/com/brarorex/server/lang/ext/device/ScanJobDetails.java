/* Stands in for the host application server: the details of a scan job done at a device. */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.lang.PaperSizeEnum;

import javax.annotation.Nullable;

public class ScanJobDetails extends JobDetails {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final String destination;
    private final int pages;
    private final int colorPages;
    @Nullable
    private final String paperSize;

    public ScanJobDetails(@Nullable String destination, int pages) {
        this(destination, pages, 0, null);
    }

    public ScanJobDetails(@Nullable String destination, int pages, int colorPages) {
        this(destination, pages, colorPages, null);
    }

    public ScanJobDetails(@Nullable String destination, int pages, int colorPages, @Nullable String paperSize) {
        this.destination = destination;
        this.pages = pages;
        this.colorPages = colorPages;
        this.paperSize = paperSize;
    }

    public int getPages() {
        return pages;
    }

    public int getColorPages() {
        return colorPages;
    }

    /** The paper size; null when none (or an unknown one) was given. */
    @Nullable
    public PaperSizeEnum getPaperSizeEnum() {
        return paperSize == null ? null : PaperSizeEnum.getEnum(paperSize);
    }

    @Override
    public String toString() {
        return "Scan[" + pages + " pages (" + colorPages + " color) to " + destination + "]";
    }
}
