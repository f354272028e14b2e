package com.brarorex.device.web.fujixerox;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;
import jakarta.validation.constraints.NotNull;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Validation logic for {@link FujiXeroxDeviceId}
 * Validates if the specified device id corresponds to an ApeosPort VI device type.
 * A null device id is considered valid.
 */
public class FujiXeroxDeviceIdValidator implements ConstraintValidator<FujiXeroxDeviceId, Long> {

	private final ExtDeviceAPI extDeviceAPI;

	@Autowired
	public FujiXeroxDeviceIdValidator(ExtDeviceAPI extDeviceAPI) {
		this.extDeviceAPI = extDeviceAPI;
	}

	@Override
	public boolean isValid(Long deviceId, ConstraintValidatorContext context) {
		// A null id passes, so this constraint checks only the device type. Presence must be
		// required by a separate constraint.
		if (deviceId == null) {
			return true;
		}
		return isApeosPortVI(deviceId);
	}

	@NotNull
	public Boolean isApeosPortVI(Long deviceId) {
		// An unregistered device (null type) or any other type gives false rather than an
		// exception. The comparison is exact and case-sensitive.
		return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
				.map(ExtDeviceType::getType)
				.map("EXT_FX_APEOSPORT_VI"::equals)
				.orElse(false);
	}


}
