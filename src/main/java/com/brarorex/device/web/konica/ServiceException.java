/*
 * Checked exception for a failed service call that can carry a second, panel-facing message next
 * to the log message.
 */
package com.brarorex.device.web.konica;

/**
 * A failed service call. The optional user message is the text the device panel can show; it is
 * null when only the log message was given.
 */
public class ServiceException extends Exception {

  /**
   * Fixed serial version, so serialized instances stay compatible while the class shape is kept.
   */
  private static final long serialVersionUID = 918678753159065129L;

  /**
   * Public and mutable. It is set only by the two-string constructor and stays null after the
   * other two constructors.
   */
  public String _userMessage;

  public ServiceException(String message) {
    super(message);
  }

  public ServiceException(String message, String userMessage) {
    super(message);
    _userMessage = userMessage;
  }

  /**
   * Keeps the cause for the stack trace, but leaves the user message null.
   */
  public ServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public String getUserMessage() {
    return _userMessage;
  }
}
