/*
 * Immutable event holding a device id, which the base class keeps, and the id of an integrated
 * scan job to cancel; toString adds that id after the base fields.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaCancelIntegratedScanJobEvent extends OsaEventBase {

    private final String integratedScanId;

    public OsaCancelIntegratedScanJobEvent(
            final String sharpDeviceId,
            final String integratedScanId
    ) {
        super(sharpDeviceId);
        this.integratedScanId = integratedScanId;
    }

    public String getIntegratedScanId() {
        return integratedScanId;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        // appendSuper puts the base class's device id output first, so one log line shows both
        // ids.
        builder.appendSuper(super.toString());
        builder.append("integratedScanId", integratedScanId);
        return builder.toString();
    }
}
