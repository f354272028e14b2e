/*
 * Mutable holder whose value field carries RicohDeviceId, so validating an instance runs that
 * check on the id it holds.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.device.web.validation.Wrapper;

/**
 * Carries a device id parameter of a {@code @RicohController} method so that the
 * {@link RicohDeviceId} check runs on it.
 */
public class RicohDeviceIdWrapper implements Wrapper<Long> {

    @RicohDeviceId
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
