/*
 * Holds shared string, numeric and class constants for the device integration; several names are
 * composed from APP_NAME_PREFIX, so changing it changes every folder, file and key name derived
 * from it below.
 */
package com.brarorex.device.web.konica;

import java.math.BigDecimal;

public interface Constants {

  String APP_NAME_PREFIX = "PaperCut";
  String APP_NAME_AUTH = APP_NAME_PREFIX + " Authentication";

  String REGISTRATION_ID = "PAPERCUT";

  String BROWSER_AUTH_FOLDER = APP_NAME_PREFIX + "Auth";
  String BROWSER_PRINT_FOLDER = APP_NAME_PREFIX + "Print";
  String BROWSER_SCAN_FOLDER = APP_NAME_PREFIX + "Scan";

  String BROWSER_CERTIFICATE_FILENAME = APP_NAME_PREFIX + "_BrowserCertificate";

  String NODE_NAME_PREFIX = "PPCT";

  String APP_BUTTON_TITLE = "APP";

  String PERSONAL_ACCOUNT_CODE = "0";

  String JOB_LIST_SCREEN_ID = "JobListScreen";
  String JOB_DETAILS_PREFIX = "JobDetail";

  String PULLPRINT_NODE = "ABCDEF";
  String PULLPRINT_CUSTOM_SETTING = "Custom";
  String PULLPRINT_LINK_BUTTON = "ServerStatus";

  /**
   * substring(1) drops the leading slash, giving the relative path device-web/konica/ioption,
   * unlike the absolute ROOT_PATH and RESOURCE_ROOT_PATH.
   */
  String BROWSER_BASE_URL = "/device-web".substring(1) + "/konica/ioption";

  String ROOT_PATH = "/device/konica/ioption";
  String RESOURCE_ROOT_PATH = "/device-web" + "/konica";

  String BROWSER_START_PAGE = "boot.html";

  /**
   * Each solution key name is SolKey_, an optional vendor tag, the prefix, then a region or Global
   * part and the .slk extension.
   */
  String SOLUTION_KEY_GLOBAL = "SolKey_" + APP_NAME_PREFIX + ".Global.slk";

  String SOLUTION_KEY_AU = "SolKey_" + APP_NAME_PREFIX + ".AU.slk";
  String SOLUTION_KEY_EU = "SolKey_" + APP_NAME_PREFIX + ".EU.slk";
  String SOLUTION_KEY_NA = "SolKey_" + APP_NAME_PREFIX + ".NA.slk";

  String SOLUTION_KEY_DEVELOP_OEM_EU = "SolKey_DevelopOEM_" + APP_NAME_PREFIX + ".EU.slk";
  String SOLUTION_KEY_OLIVETTI_EU = "SolKey_Olivetti_" + APP_NAME_PREFIX + ".EU.slk";

  /** bundle for resource messages */
  Class<KonicaMessagesPackage> MESSAGES_CLASS = KonicaMessagesPackage.class;

  double VERSION_TOLERANCE = 0.01;

  double MINIMUM_CREDIT_TOLERANCE = 0.000001;

  int MAX_SESSION_ID = 30000;
  int EXTERNAL_SESSION_ID = 30000;

  /**
   * One scaled down by six powers of ten is 0.000001, the same magnitude as
   * MINIMUM_CREDIT_TOLERANCE.
   */
  BigDecimal ZERO_CREDIT = BigDecimal.ONE.scaleByPowerOfTen(-6);

  int SESSION_MAX_LENGTH = 16;
  String SESSION_PREFIX_PULL_PRINT = "PS";
  String SESSION_PREFIX_SCAN = "SS";
}
