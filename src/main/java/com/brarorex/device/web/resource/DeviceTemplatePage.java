/*
 * Maps each device page to the template path that is handed over as the view name, relative to the
 * current theme. Callers read the public page field directly. Login and scan pages sit in "login/"
 * and "scan/" subfolders, and all others sit at the theme root.
 */
package com.brarorex.device.web.resource;

/**
 * Define the pages for a device. These are relative to a particular theme. They
 * are plugged straight into <code>ModelAndView</code> as the "viewName".
 *
 */
public enum DeviceTemplatePage {

  /**
   * Each login-card variant has its own template under "login/", and the suffix is part of the
   * path, so these entries must stay distinct.
   */
  LOGIN_CARD_ID_USERNAME("login/login-card-id-username"),
  LOGIN_CARD_ID("login/login-card-id"),
  LOGIN_CARD_USERNAME("login/login-card-username"),
  LOGIN_CARD("login/login-card"),
  LOGIN_CARD_SUBMIT("login/login-card-submit"),
  LOGIN_CARD_PIN("login/login-card-pin"),
  LOGIN_CARD_SELF_ASSOCIATION("login/login-card-self-association"),
  LOGIN_CARD_SELF_ASSOCIATION_SUCCESS("login/login-card-self-association-success"),
  LOGIN_USERNAME_ID("login/login-username-id"),
  LOGIN_USERNAME("login/login-username"),
  LOGIN_ID("login/login-id"),
  LOGIN_ANONYMOUS("login/login-anonymous"),
  NEW_PIN("login/login-new-pin"),
  NEW_PIN_SUCCESS("login/login-new-pin-success"),

  ADMIN_LOGIN("admin-login"),
  LANGUAGE_SELECTION("language-selection"),
  HOME("home"),
  PRINT_RELEASE("print-release"),
  PRINT_SETTINGS("print-settings"),
  SCAN_LIST("scan/scan-list"),
  SCAN_ACTION("scan/scan-action"),
  /**
   * The path is the plural "scan-settings" even though the constant is singular.
   */
  SCAN_SETTING("scan/scan-settings"),
  SCAN_IN_PROGRESS("scan/scan-in-progress"),
  SCAN_PROMPT("scan/scan-prompt"),
  SCAN_SEND("scan/scan-send"),
  SCAN_COMPLETE("scan/scan-complete"),
  SCAN_PHONEBOOK("scan/scan-phonebook"),
  SCAN_MANUAL_ENTRY("scan/scan-manual-entry"),
  SHOW_MESSAGE("show-message"),
  SHOW_ERROR_MESSAGE("show-error-message"),
  /**
   * The constant name has a SHOW_ prefix that the template path does not.
   */
  SHOW_BROWSER_INDEPENDENT_ERROR_MESSAGE("browser-independent-error-message"),
  ACCOUNT_SELECTION("account-selection"),
  ACCOUNT_CONFIRMATION("account-confirmation"),
  ACCOUNT_DETAILS("account-details"),
  SCAN_TABLE_OPTION("scan/scan-table-option"),

  // Layouts:
  UNLOCK("unlock");

  /**
   * Holds the path relative to the theme with no file extension, for example "scan/scan-list".
   */
  public final String page;

  DeviceTemplatePage(final String templatePage) {
    page = templatePage;
  }
}
