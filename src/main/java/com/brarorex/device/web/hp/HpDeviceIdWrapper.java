/*
 * Mutable holder that puts a Long device id into a field carrying the HP device id constraint.
 */
package com.brarorex.device.web.hp;

import com.brarorex.device.web.validation.Wrapper;

/**
 * Carries a device id parameter of an {@code @HpController} method so that the
 * {@link HpDeviceId} check runs on it.
 */
public class HpDeviceIdWrapper implements Wrapper<Long> {

    /**
     * Validating the holder runs the constraint on this field, and therefore on the carried id.
     */
    @HpDeviceId
    private Long value;

    @Override
    public Long getValue() {
        return value;
    }

    @Override
    public void setValue(final Long value) {
        this.value = value;
    }
}
