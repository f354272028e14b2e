package com.brarorex.device.web.resource;

import com.brarorex.device.web.session.UserSession;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Supplies a device's look and login-screen behaviour: logos, colours, welcome messages, labels,
 * keyboard options and the inactivity timeout. The Optional results are empty when nothing is
 * configured. DefaultDeviceStyle then falls back to message-source labels for buttons and to true
 * for login field auto-focus. It also keeps one bundle per instance, so a deviceId other than the
 * first one it sees is rejected.
 */
public interface DeviceStyle {

  /** Returns a URI to the logo image for the specified device. */
  String getLogoSource(long deviceId);

  /** Returns a URI to the small logo image for the specified device. */
  String getSmallLogoSource(long deviceId);

  /** Returns a URI to the app icon image for the device, or empty string. */
  String getAppIconSource();

  /** Returns a list of URIs to the custom style sheet files for the device, in order. */
  List<String> getStyleSources();

  /** Returns the background color to use in the header of the device login main menu. */
  Optional<String> getHeaderBackgroundColor(long deviceId);

  /** Returns the text color to use in the header of the device login main menu. */
  Optional<String> getHeaderTextColor(long deviceId);

  /** Returns the device-specific welcome messages with the users name substituted in. */
  List<String> getWelcomeMessages(UserSession userSession);

  /** Returns <tt>true</tt> if this style requires custom scan progress page. */
  boolean isScanProgressPageCustomizable();

  /** Return <tt>true</tt> if the device supports a native keyboard for text entry. */
  boolean isNativeKeyboardSupported(long deviceId);

  /**
   * Return <tt>true</tt> if the device provides its own virtual number pad, <tt>false</tt>
   * if PaperCut provides the virtual keyboard for text entry.
   */
  boolean isVirtualNumberPadSupported(long deviceId);

  /** Returns a string showing any device specific login instructions. */
  Optional<String> getLoginInstruction(long deviceId);

  /**
   * @return <tt>true</tt> if the device access button on the login screen should include a Home
   * button.
   */
  boolean isShowHomeButtonOnAuthScreen();

  /**
   * @return <tt>true</tt> if the device access button on the login screen should include a Back
   * button.
   */
  boolean isShowBackButtonOnAuthScreen();

  /** Returns the appropriate label for the access device button on the login screen. */
  String getAccessDeviceButtonLabel(long deviceId, Locale locale);

  /** Returns the appropriate label for the Integrated Scanning button on the login screen. */
  String getIntegratedScanningButtonLabel(long deviceId, Locale locale);

  /**
   * @return the number of seconds to wait before automatically logging the user out due to
   * inactivity.
   */
  int getInactivityTimeout(long deviceId);

  /**
   * @return <tt>true</tt> if the Login/User ID field on the authentication screen should only
   * accept numeric input.
   */
  boolean isLoginIdFieldNumeric(long deviceId);

  /**
   * @return <tt>true</tt> if the cursor should be placed in the Login/User ID field text box on the
   * authentication screen.
   */
  boolean isAutoFocusLoginIdField(long deviceId, boolean masked);
}
