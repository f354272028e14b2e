/*
 * Defines the unchecked errors raised while validating a device. Each subclass with a no-argument
 * constructor looks up its localized text by message key when it is created, while the String
 * constructors use the caller's text as it is. Because they are RuntimeExceptions, they pass
 * through code that catches only IOException.
 */
package com.brarorex.device.web.ricoh.installer;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.ricoh.RicohMessagesPackage;

public class DeviceValidationException extends RuntimeException {
  public DeviceValidationException(String message) {
    super(message);
  }

  /**
   * Static and takes no input, so it returns the same fixed label whichever subclass was thrown.
   */
  public static String getErrorStatus() {
    return "Device Error";
  }

  /**
   * Resolves the key against the RicohMessagesPackage bundle; the text is fixed when the exception
   * is created.
   */
  public static String getLocalizedMessage(String key) {
    return Messages.getString(RicohMessagesPackage.class, key);
  }

  /**
   * Thrown by DeviceClient.validateAndGetSystemInfo when the device reports generation G2.
   */
  public static class UnsupportedDeviceGenerationException extends DeviceValidationException {
    public UnsupportedDeviceGenerationException() {
      super(getLocalizedMessage("ricoh.upgrade-error.generation-2"));
    }
  }

  /**
   * Used for a blank, unparseable or unrecognized display kind; DeviceClient catches it to drop a
   * URL and throws a fresh one once no URL succeeded.
   */
  public static class UnknownDeviceGenerationException extends DeviceValidationException {
    public UnknownDeviceGenerationException() {
      super(getLocalizedMessage("ricoh.error.unknown-device"));
    }
  }

  public static class AuthenticationFailedException extends DeviceValidationException {
    public AuthenticationFailedException() {
      super(getLocalizedMessage("ricoh.error.invalid-credentials"));
    }
  }

  public static class EmptyPasswordException extends DeviceValidationException {
    public EmptyPasswordException() {
      super(getLocalizedMessage("ricoh.error.empty-credentials"));
    }
  }

  public static class DeviceUnreachableException extends DeviceValidationException {
    public DeviceUnreachableException(String message) {
      super(message);
    }

    public DeviceUnreachableException() {
      super(getLocalizedMessage("ricoh.error.device.unreachable"));
    }
  }

  public static class CommunicationFailureException extends DeviceValidationException {
    public CommunicationFailureException(String message) {
      super(message);
    }

    public CommunicationFailureException() {
      super(getLocalizedMessage("ricoh.error.unable-to-communicate-with-device"));
    }
  }

  public static class DeviceConfigurationException extends DeviceValidationException {
    public DeviceConfigurationException(String message) {
      super(message);
    }

    public DeviceConfigurationException() {
      super(getLocalizedMessage("ricoh.error.invalid-device-details"));
    }
  }

  public static class InstallerCreationException extends DeviceValidationException {
    public InstallerCreationException(String message) {
      super(message);
    }

    public InstallerCreationException() {
      super(getLocalizedMessage("ricoh.error.failed-to-create-installer"));
    }
  }

}
