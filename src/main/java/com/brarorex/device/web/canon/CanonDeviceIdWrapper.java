/*
 * The value is held in an annotated field, so validating the wrapper runs the CanonDeviceId check
 * on it; a null value is left for the validator to judge.
 */
package com.brarorex.device.web.canon;

import com.brarorex.device.web.validation.Wrapper;

/**
 * Carries a device id parameter of a {@code @CanonController} method so that the
 * {@link CanonDeviceId} check runs on it.
 */
public class CanonDeviceIdWrapper implements Wrapper<Long> {

    @CanonDeviceId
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
