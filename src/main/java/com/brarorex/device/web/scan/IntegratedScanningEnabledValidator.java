/*
 * Validates a device ID by asking ExtDeviceAPI whether integrated scan actions exist for that
 * device and the current session's username, with the flag set to true.
 */
package com.brarorex.device.web.scan;

import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates if at least one integrated scan action is enabled on the server.
 *
 */
@Component
public class IntegratedScanningEnabledValidator
    implements ConstraintValidator<IntegratedScanningEnabled, Long> {

  private final ExtDeviceAPI extDeviceAPI;
  private final UserSession userSession;

  @Autowired
  public IntegratedScanningEnabledValidator(final ExtDeviceAPI extDeviceAPI,
      final UserSession userSession) {
    this.extDeviceAPI = extDeviceAPI;
    this.userSession = userSession;
  }

  /**
   * The annotation has only the standard message, groups and payload attributes, so there is
   * nothing to store.
   */
  @Override
  public void initialize(final IntegratedScanningEnabled constraintAnnotation) {
  }

  @Override
  public boolean isValid(final Long value, final ConstraintValidatorContext context) {
    // Null returns true, which leaves null handling to the @NotNull on the annotation. A non-null
    // ID triggers a server call on every validation.
    return value == null
        || this.extDeviceAPI
        .hasIntegratedScanActions(value, this.userSession.getUsername(), true);
  }
}
