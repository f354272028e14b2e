/*
 * Bounds and default strings for the Sharp OSA configuration options: limits for seconds and
 * minutes settings, plus comma-separated defaults for ACL exclusions and page-count multipliers.
 */
package com.brarorex.device.web.sharposa;

import java.time.Duration;

public class SharpOsaConfigConstants {
  /**
   * The private constructor stops instantiation, since the class only holds static constants.
   */
  private SharpOsaConfigConstants() {
  }

  // CONFIG OPTIONS
  public static final int MIN_PERIOD_SECONDS = 1;
  /**
   * Works out to 3600 seconds; the int cast loses nothing.
   */
  public static final int MAX_PERIOD_SECONDS = (int) Duration.ofHours(1).getSeconds();
  public static final int MIN_TIMEOUT_SECONDS = 1;
  /**
   * Works out to 300 seconds.
   */
  public static final int MAX_TIMEOUT_SECONDS = (int) Duration.ofMinutes(5).getSeconds();
  public static final int MIN_INTERVAL_MINUTES = 1;
  /**
   * Works out to 1440 minutes.
   */
  public static final int MAX_INTERVAL_MINUTES = (int) Duration.ofDays(1).toMinutes();
  /**
   * Entries are joined by commas with no trailing comma, and every entry after the first carries
   * the #SYS. prefix.
   */
  public static final String DEFAULT_ACL_EXCLUSIONS = "SETTINGS.WEB-SETTINGS,"
      // User Interface
      + "#SYS.JOB-PROGRAM-STORE," // FUNCTION
      + "#SYS.CLOCK," // FUNCTION
      + "#SYS.KEYBOARD-SELECT," // FUNCTION
      + "#SYS.USER-CONTROL," // FUNCTION
      + "#SYS.ENERGY-SAVE," // FUNCTION
      // Operation Settings
      + "#SYS.OPERATION-SETTINGS," // FUNCTION
      + "#SYS.DEVICE-SETTINGS," // FUNCTION
      + "#SYS.COPY-SETTINGS," // FUNCTION
      + "#SYS.NETWORK-SETTINGS," // FUNCTION
      + "#SYS.PRINTER-SETTINGS," // FUNCTION
      + "#SYS.IMAGESEND-OPERATION-SETTINGS," // FUNCTION
      + "#SYS.IMAGESEND-SCANNER-SETTINGS," // FUNCTION
      + "#SYS.IMAGESEND-FAX-SETTINGS," // FUNCTION
      + "#SYS.IMAGESEND-IFAX-SETTINGS," // FUNCTION
      + "#SYS.DOC-FILING-SETTINGS," // FUNCTION
      // Administrator Settings
      + "#SYS.LIST-PRINT-ADMIN," // FUNCTION
      + "#SYS.SECURITY-SETTINGS," // FUNCTION
      + "#SYS.PRODUCT-KEY," // FUNCTION
      + "#SYS.ESCP-SETTINGS," // FUNCTION
      + "#SYS.ENABLE-DISABLE-SETTINGS," // FUNCTION
      + "#SYS.FIELD-SUPPORT-SYSTEM," // FUNCTION
      + "#SYS.CHANGE-ADMIN-PASSWORD," // FUNCTION
      + "#SYS.RETENTION-CALLING," // FUNCTION
      + "#SYS.OSA-SETTINGS"; // OSA config

  /**
   * The leading comma means that appending this directly to a list such as DEFAULT_ACL_EXCLUSIONS
   * gives one comma-separated list without a doubled or missing separator.
   */
  public static final String DISABLE_PRINT_ACL_EXCLUSIONS =
      "," + "PRINT," // FUNCTION
          + "PRINT.color-mode.monochrome," // FEATURE
          + "PRINT.color-mode.full-color," // FEATURE
          + "PRINT.color-mode.dual-color," // FEATURE
          + "PRINT.color-mode.triple-color," // FEATURE
          + "PRINT.color-mode.single-color"; // FEATURE

  /**
   * Also starts with a comma, so it can be appended the same way.
   */
  public static final String FORCED_ACL_EXCLUSIONS =
      "," + "doc-filing-print.display-loginuser-files-only";

  /**
   * Comma-separated PAPERSIZE:multiplier pairs; each of these three sizes has multiplier 0.5.
   */
  public static final String DEFAULT_PAGE_COUNT_MULTIPLIER = "A3:0.5,11X17:0.5,LEDGER:0.5";
}
