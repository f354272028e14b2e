/*
 * Base for events about one job on a device; it adds the job id and a page count to the device id
 * held by OsaEventBase. toString chains to the base output, so all three fields appear.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class OsaJobEvent extends OsaEventBase {

    private final String sharpJobId;
    private final int pageCount;

    protected OsaJobEvent(final String sharpDeviceId, final String sharpJobId, final int pageCount) {
        super(sharpDeviceId);
        this.sharpJobId = sharpJobId;
        this.pageCount = pageCount;
    }

    /**
     * For events that have no page figure: pageCount is stored as 0.
     */
    protected OsaJobEvent(final String sharpDeviceId, final String sharpJobId) {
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
        final ToStringBuilder toStringBuilder = ObjectUtils.createToStringBuilder(this);
        toStringBuilder.appendSuper(super.toString());
        toStringBuilder.append("sharpJobId", sharpJobId);
        toStringBuilder.append("pageCount", pageCount);
        return toStringBuilder.toString();
    }
}
