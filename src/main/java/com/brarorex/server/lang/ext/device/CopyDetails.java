/*
 * Holds the details of a copy job: paper size, grayscale flag, duplex flag and page count, on top
 * of JobDetails. Each field is final and set once by a constructor.
 */
package com.brarorex.server.lang.ext.device;

import biz.papercut.pcng.util.ObjectUtils;

public final class CopyDetails extends JobDetails
{

    private final String _paperSize;
    private final boolean _duplex;
    private final boolean _grayScale;
    private final int _pages;

    /**
     * Empty default: zero pages, simplex, not grayscale, and an empty paper size rather than null.
     */
    public CopyDetails()
    {
        this._pages = 0;
        this._duplex = false;
        this._grayScale = false;
        this._paperSize = "";
    }

    /**
     * grayScale comes before duplex here, unlike the field order. paperSize is stored as given and
     * may be null.
     */
    public CopyDetails(String paperSize, boolean grayScale, boolean duplex, int pages)
    {
        this._paperSize = paperSize;
        this._duplex = duplex;
        this._grayScale = grayScale;

        _pages = pages;
    }

    public boolean isDuplex()
    {
        return _duplex;
    }

    public boolean isGrayScale()
    {
        return _grayScale;
    }

    public int getPages()
    {
        return _pages;
    }

    public String getPaperSize()
    {
        return _paperSize;
    }

    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this).append("size", _paperSize).append("grayscale", _grayScale).append(
                "duplex", _duplex).append("pages", _pages).toString();
    }


}
