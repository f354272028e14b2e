/*
 * Bean Validation check that accepts a device id only when the device's type name, fetched through
 * the injected device API, is one of two accepted type strings.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validator for the device id.
 *
 */
public class SharpOsaN2DeviceIdValidator implements ConstraintValidator<SharpOsaN2DeviceId, Long> {

	private final ExtDeviceAPI extDeviceAPI;

	@Autowired
	public SharpOsaN2DeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
		this.extDeviceAPI = extDeviceAPI;
	}
	
	@Override
	public void initialize(final SharpOsaN2DeviceId constraintAnnotation) {
		// N/A
	}

	@Override
	public boolean isValid(final Long deviceId, final ConstraintValidatorContext context) {
		// A null id passes, following the Bean Validation convention of leaving null checks to a
		// separate constraint.
		if (deviceId == null) {
			return true;
		}

		// A null type name from the lookup, or any name other than these two, makes the id
		// invalid.
		return Optional.ofNullable(ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId))
			.filter(type -> "EXT_SHARP_OSA_N2".equals(type) || "EXT_TOSHIBA_ECONN_N2".equals(type))
			.isPresent();
	}
}
