/*
 * Abstract event about one job on a device, adding a job id and a page count to the device id held
 * by the base class.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class OsaJobEvent extends OsaEventBase {

    private final String sharpJobId;
    private final int pageCount;

    protected OsaJobEvent(
            final String sharpDeviceId,
            final String sharpJobId,
            final int pageCount
    ) {
        super(sharpDeviceId);
        this.sharpJobId = sharpJobId;
        this.pageCount = pageCount;
    }

    /**
     * Delegates with a page count of 0, so events built this way report zero pages.
     */
    protected OsaJobEvent(
            final String sharpDeviceId,
            final String sharpJobId
    ) {
        this(sharpDeviceId, sharpJobId, 0);
    }

    public String getSharpJobId() {
        return sharpJobId;
    }

    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        // Base output comes first, so toString lists the device id, then the job id, then the page
        // count.
        builder.appendSuper(super.toString());
        builder.append("sharpJobId", sharpJobId);
        builder.append("pageCount", pageCount);
        return builder.toString();
    }
}
