/*
 * Checked exception built from a message, a cause, or both; it adds no state of its own.
 */
package com.brarorex.device.web.konica.openapi2;

public class SetupException extends Exception {

  private static final long serialVersionUID = 7940667199674740490L;

  public SetupException(String message) {
    super(message);
  }

  public SetupException(Throwable ex) {
    super(ex);
  }

  public SetupException(String message, Throwable ex) {
    super(message, ex);
  }
}
