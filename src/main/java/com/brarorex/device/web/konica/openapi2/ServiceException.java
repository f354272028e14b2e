/*
 * Checked exception that carries a technical message and, optionally, a separate user-facing
 * message.
 */
package com.brarorex.device.web.konica.openapi2;

public class ServiceException extends Exception {

  private static final long serialVersionUID = 918678753159065129L;
  /**
   * Stays null when the one-argument constructor is used.
   */
  public String _userMessage;

  public ServiceException(String message) {

    super(message);
  }

  public ServiceException(String message, String userMessage) {

    super(message);
    _userMessage = userMessage;
  }

  public String getUserMessage() {

    return _userMessage;
  }
}
