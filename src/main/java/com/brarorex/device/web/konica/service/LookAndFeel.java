package com.brarorex.device.web.konica.service;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The settings that are used by the various panels to personalise the UI. These settings are sent to the device so they
 * can be used at the appropriate times in session to personalise the device interface and may also be applicable during
 * device setup.
 */
public interface LookAndFeel {

  /**
   * @return a list of tokens separated by ; indicating the order in which to display the columns in the
   * release list
   */
  String getReleaseListFormat();

  /**
   * @return a list of optional customized messages to be used at various times in the device workflow. Empty if there
   * are none.
   */
  Map<String, String> getCustomMessages();

  /**
   * Unlike the colour getters, width and height are primitives and never null, so an absent value
   * has to be encoded as a number.
   */
  int getScreenWidth();

  /**
   * Same as the width: a primitive that can never be null.
   */
  int getScreenHeight();

  /**
   * @return the colour (as a hex code) of the headers for buttons to display (in any theme).
   */
  @Nullable
  String getHeaderColor();

  /**
   * @return the colour (as a hex code) of text within the header/footer (in any theme).
   */
  @Nullable
  String getHeaderTextColor();

  /**
   * @return the colour (as a hex code) of icons within the header/footer (in any theme).
   */
  @Nullable
  String getHeaderImageColor();

  /**
   * @return {@code true} if we should show the device hostname on the navigation bar.
   */
  boolean isShowHostname();

  /**
   * @return {@code true} if we should show the log out button.
   */
  boolean isShowLogoutButton();

  /**
   * @return {@code true} if we should show the back button if it applies.
   */
  boolean isShowBackButton();

  /**
   * @return milliseconds for an inactivity timeout
   */
  int getInactivityTimeout();
}
