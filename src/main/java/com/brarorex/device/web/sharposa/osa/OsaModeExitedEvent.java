/*
 * Carries a device id, kept by the base event, plus the id of an integrated scan server, which
 * toString adds after the base fields.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaModeExitedEvent extends OsaEventBase {

    private final String integratedScanServerId;

    public OsaModeExitedEvent(String sharpDeviceId, String integratedScanServerId) {
        super(sharpDeviceId);
        this.integratedScanServerId = integratedScanServerId;
    }

    public String getIntegratedScanServerId() {
        return integratedScanServerId;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.appendSuper(super.toString());
        builder.append("integratedScanServerId", integratedScanServerId);
        return builder.toString();
    }
}
