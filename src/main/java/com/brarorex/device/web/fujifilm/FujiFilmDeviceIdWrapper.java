/*
 * Mutable holder that puts a Long device id into a field carrying the Fujifilm device id
 * constraint.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.validation.Wrapper;

/**
 * Carries a device id parameter of a {@code @FujiFilmController} method so that the
 * {@link FujiFilmDeviceId} check runs on it.
 */
public class FujiFilmDeviceIdWrapper implements Wrapper<Long> {

    /**
     * The constraint is on the field, so validating the holder object is what triggers the check
     * on the id.
     */
    @FujiFilmDeviceId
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
