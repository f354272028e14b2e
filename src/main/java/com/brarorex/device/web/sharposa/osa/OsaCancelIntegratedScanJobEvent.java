/*
 * Carries a device id, held by the base event, and an integrated scan id; toString adds that scan
 * id after the base class's fields.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaCancelIntegratedScanJobEvent extends OsaEventBase {

    /**
     * Stored as given, with no null or blank check.
     */
    private final String integratedScanId;
    
    public OsaCancelIntegratedScanJobEvent(String sharpDeviceId, String integratedScanId) {
        super(sharpDeviceId);
        this.integratedScanId = integratedScanId;
    }
    
    public String getIntegratedScanId() {
        return integratedScanId;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.appendSuper(super.toString());
        builder.append("integratedScanId", integratedScanId);
        return builder.toString();
    }
    
}
