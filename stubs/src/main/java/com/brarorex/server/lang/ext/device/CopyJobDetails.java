/* Stands in for the host application server: the details of a copy (or print) job done at a device. */
package com.brarorex.server.lang.ext.device;

public class CopyJobDetails extends JobDetails {

    private static final long serialVersionUID = 1L;

    private final String paperSize;
    private final boolean grayScale;
    private final boolean duplex;
    private final int pages;

    public CopyJobDetails(String paperSize, boolean grayScale, boolean duplex, int pages) {
        this.paperSize = paperSize;
        this.grayScale = grayScale;
        this.duplex = duplex;
        this.pages = pages;
    }

    /** The paper size name (a PaperSizeEnum name). */
    public String getPaperSize() {
        return paperSize;
    }

    public boolean isGrayScale() {
        return grayScale;
    }

    public boolean isDuplex() {
        return duplex;
    }

    public int getPages() {
        return pages;
    }

    @Override
    public String toString() {
        return "Copy[" + pages + " pages, " + paperSize + (grayScale ? ", grayscale" : ", color")
                + (duplex ? ", duplex" : "") + "]";
    }
}
