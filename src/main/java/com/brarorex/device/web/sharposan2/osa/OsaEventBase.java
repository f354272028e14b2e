/*
 * Abstract root of the event types here, holding the device id each event concerns; subclasses
 * pass it through their constructor and build their toString on this one via appendSuper.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class OsaEventBase {

    private final String sharpDeviceId;

    protected OsaEventBase(final String sharpDeviceId) {
        this.sharpDeviceId = sharpDeviceId;
    }

    public String getSharpDeviceId() {
        return sharpDeviceId;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.append("sharpDeviceId", sharpDeviceId);
        return builder.toString();
    }
}
