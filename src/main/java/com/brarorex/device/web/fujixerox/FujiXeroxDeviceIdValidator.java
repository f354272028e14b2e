/*
 * Checks, as a Bean Validation constraint, that a device id belongs to a device registered under
 * the ApeosPort VI type key. A null id is accepted. Otherwise isValid delegates to isApeosPortVI,
 * which asks ExtDeviceAPI for the registered type and compares its type string with the constant
 * that FujiXeroxDeviceTypeRegistration registers.
 */
package com.brarorex.device.web.fujixerox;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * ApeosPortVI Id Dependent constraint validator
 */
public class FujiXeroxDeviceIdValidator implements ConstraintValidator<FujiXeroxDeviceId, Long> {

  private final ExtDeviceAPI extDeviceAPI;

  @Autowired
  public FujiXeroxDeviceIdValidator(ExtDeviceAPI extDeviceAPI) {
    this.extDeviceAPI = extDeviceAPI;
  }

  @Override
  public void initialize(FujiXeroxDeviceId constraintAnnotation) {
    // Do nothing
  }

  @Override
  public boolean isValid(Long deviceId, ConstraintValidatorContext context) {
    // A null id counts as valid, so this constraint only judges ids that are present and leaves
    // requiring one to other constraints.
    if (deviceId == null) {
      return true;
    }

    return isApeosPortVI(deviceId);
  }

  @NotNull
  public Boolean isApeosPortVI(Long deviceId) {
    // An id with no registered type, or a type whose getType is null, empties the Optional and
    // yields false rather than throwing, so unknown devices fail validation.
    return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
        .map(ExtDeviceType::getType)
        .map(type -> FujiXeroxDeviceTypeRegistration.EXT_DEVICE_TYPE_FUJI_XEROX_APEOSPORT_VI
            .equals(type)).orElse(false);
  }
}
