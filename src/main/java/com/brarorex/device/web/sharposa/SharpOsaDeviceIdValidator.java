package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.sharposa.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Simple validator to ensure that the specified deviceId references a Sharp OSA device.
 */
public class SharpOsaDeviceIdValidator implements ConstraintValidator<SharpOsaDeviceId, Long> {
  /**
   * Injected through the constructor so the validator can look up the device type by id.
   */
  private final ExtDeviceAPI extDeviceAPI;

  @Autowired
  public SharpOsaDeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
    this.extDeviceAPI = extDeviceAPI;
  }

  /**
   * The annotation has no attributes to read.
   */
  @Override
  public void initialize(final SharpOsaDeviceId constraintAnnotation) {
    //NO-OP: no initialization required
  }

  @Override
  public boolean isValid(final Long deviceId, final ConstraintValidatorContext context) {
    //Validator only applicable to strategies where device IDs are injected: null is acceptable here because we don't
    //want to specifically tie null rejection to constraint
    //(more flexible when multiple validations on a field are needed)
    if (deviceId == null) {
      return true;
    }
    // The type name must equal one of these four exactly, case included. A null name from
    // ConfigUtil or any other type makes the id invalid.
    return Optional.ofNullable(ConfigUtil.getDeviceTypeName(this.extDeviceAPI, deviceId))
                   .filter(type -> type.equals("EXT_SHARP_OSA_N2")
                                   || type.equals("EXT_SHARP_OSA_N2_SFP")
                                   || type.equals("EXT_TOSHIBA_ECONN_N2")
                                   || type.equals("EXT_SHARP_OSA_LE"))
                   .isPresent();
  }
}
