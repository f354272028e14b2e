/*
 * Checked exception for setup failures, with constructors taking a message, a cause, or both,
 * passed straight to Exception.
 */
package com.brarorex.device.web.konica;

public class SetupException extends Exception {

  private static final long serialVersionUID = -4112209846785366812L;

  public SetupException(final String message) {
    super(message);
  }

  public SetupException(final Throwable ex) {
    super(ex);
  }

  public SetupException(final String message, final Throwable ex) {
    super(message, ex);
  }
}
