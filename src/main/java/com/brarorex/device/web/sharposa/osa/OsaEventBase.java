/*
 * Common base for device events; it holds the device id that each event is tied to. toString
 * renders that id, and subclasses extend the output through appendSuper.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class OsaEventBase {

    /**
     * Set once at construction. Nothing here rejects null, so a subclass may pass null.
     */
    private final String sharpDeviceId;

    protected OsaEventBase(final String sharpDeviceId) {
        this.sharpDeviceId = sharpDeviceId;
    }

    public String getSharpDeviceId() {
        return sharpDeviceId;
    }

    @Override
    public String toString() {
        final ToStringBuilder toStringBuilder = ObjectUtils.createToStringBuilder(this);
        toStringBuilder.append("sharpDeviceId", sharpDeviceId);
        return toStringBuilder.toString();
    }

}
