package com.brarorex.device.web.konica.service;

import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;

import javax.annotation.Nullable;

/**
 * A context for authentication that is maintained throughout a device session on request.
 */
public interface LoginContext {

  /**
   * @return username entered during login (or at swipe auth).
   */
  @Nullable String getUsername();

  /**
   * @return card number that was swiped
   */
  @Nullable String getCardNumber();

  /**
   * @return Id number that was entered during login
   */
  @Nullable String getIDNumber();

  /**
   * May be null; unboxing it without a check throws NullPointerException.
   */
  @Nullable Long getAccountID();

  @Nullable String getAccountName();

  @Nullable String getComment();

  /**
   * May be null, meaning unset rather than false; check before unboxing.
   */
  @Nullable Boolean getInvoiced();

  /**
   * @return the device session workflow, if any, to be followed by the device session
   */
  DeviceSessionWorkflow getDeviceSessionWorkflow();

}
