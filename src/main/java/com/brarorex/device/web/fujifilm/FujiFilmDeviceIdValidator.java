/*
 * Bean Validation validator for the FujiFilmDeviceId constraint on a Long device id. A null id
 * passes. Any other id is looked up through ExtDeviceAPI, and it passes only when the registered
 * device type string equals one of three constants. Each helper does its own lookup, so one check
 * can query the API up to three times, and the OR in isValid stops at the first match.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/* -----------------------------------------------------------------------------
 Provides some basic validation of a Device Id for PaperCut purposes.
 It checks that it is a PaperCut Registered Ext Device of a FujiFilm or Katun type
 -------------------------------------------------------------------------- */
public class FujiFilmDeviceIdValidator implements ConstraintValidator<FujiFilmDeviceId, Long> {
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public FujiFilmDeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public void initialize(final FujiFilmDeviceId constraintAnnotation) {
    }

    @Override
    public boolean isValid(Long deviceId, ConstraintValidatorContext context) {
        // Device Id is null if it has not yet been set
        if (deviceId == null) {
            return true;
        }

        // For a device whose type is "EXT_KATUN", the first two checks return false and isKatun
        // returns true, so the id is valid; an id with no registered type fails all three.
        return isFujiFilm(deviceId) || isFujiFilmSFP(deviceId) || isKatun(deviceId);
    }

    @NotNull
    public Boolean isFujiFilm(Long deviceId) {
        // An unregistered id (null type) or a null type string leaves the Optional empty, so the
        // result is false instead of a NullPointerException.
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
                .map(ExtDeviceType::getType)
                .map("EXT_FUJIFILM_V7"::equals)
                .orElse(false);
    }

    @NotNull
    public Boolean isFujiFilmSFP(Long deviceId) {
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
                .map(ExtDeviceType::getType)
                .map("EXT_FUJIFILM_SFP"::equals)
                .orElse(false);
    }

    @NotNull
    public Boolean isKatun(Long deviceId) {
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
                .map(ExtDeviceType::getType)
                .map("EXT_KATUN"::equals)
                .orElse(false);
    }
}
