/* Stands in for the host application server: the details of a fax sent from a device. */
package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

public class FaxJobDetails extends JobDetails {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final String destination;
    private final int pages;
    @Nullable
    private final String paperSize;

    public FaxJobDetails(@Nullable String destination, int pages) {
        this(destination, pages, null);
    }

    public FaxJobDetails(@Nullable String destination, int pages, @Nullable String paperSize) {
        this.destination = destination;
        this.pages = pages;
        this.paperSize = paperSize;
    }

    public int getPages() {
        return pages;
    }

    @Nullable
    public String getPaperSize() {
        return paperSize;
    }

    @Override
    public String toString() {
        return "Fax[" + pages + " pages to " + destination + "]";
    }
}
