package com.brarorex.device.web.konica.openapi2;

/**
 * Numeric codes for OpenAPI message fields, grouped under the name of the field they fill. The
 * numbers are wire codes, not ordinals. Most groups reuse 1 and 2, so a value only has meaning
 * together with its field. Several groups have gaps (screen types are 2, 3, 5, 7, 8, 10), so never
 * derive a code by arithmetic on another code. Interface fields are implicitly public static
 * final.
 */
@SuppressWarnings("SpellCheckingInspection")
public interface OpenAPIConstants {

  // ALL
  // --------------------------
  // NotifyStatus.SetupStatus
  byte RESULT_OK = 1;
  /**
   * SetupStatus codes are declared as byte, while every other group uses short.
   */
  byte RESULT_ERROR = 2;

  // LoginState, PullPrint.state
  // ------------------------------------------------------------------------
  short DISABLED = 1;
  /**
   * Here the lower code means off: DISABLED is 1 and ENABLED is 2.
   */
  short ENABLED = 2;

  // PullPrint.downloadStatus
  // --------------------------------------------------
  // no button to request to download
  short DOWNLOAD_DYNAMIC = 1;
  // have a button for download
  short DOWNLOAD_STATIC = 2;

  // LoginService (MFP side), LoginResult.limitationType
  // --------------------------------------------------------------------
  // check total only
  short LIMITATION_TOTAL = 1;
  // check color mono
  short LIMITATION_COLOR_MONO = 2;

  // AppInfo.appNoManagementTypes
  // --------------------------------------------------
  // are those app?not covered
  short LIMITATION_MANAGE = 1;
  // app not managed
  short LIMITATION_DONT_MANAGE = 2;

  // AppInfo.appNoManagementTypes
  // --------------------------------------------------
  // automatically managed free ID, others are?manually free ID
  short APP_NO_AUTOMATIC = 1;
  // freeID can not be changed in the future
  short APP_NO_OVERWRITE = 2;
  // all are manually manageable
  short APP_NO_MANUAL = 3;

  // AppInfo.authType
  // --------------------------------
  // mandatory authentication at the time of pull-print
  short PULL_AUTH_SILENT = 1;
  // used without authentication in pull-printing
  short PULL_AUTH_NONE = 2;
  // pull print
  short PULL_AUTH_CUSTOM = 3;

  // AppInfo.jobCompleteNotify
  // ----------------------------------------------
  short JOB_NOTIFY_ENABLED = 1;
  /**
   * This group runs the other way from LoginState: 1 is ENABLED and 2 is DISABLED. Don't carry a
   * "1 means off" assumption across groups.
   */
  short JOB_NOTIFY_DISABLED = 2;

  // AppInfo.printSettings
  // --------------------------------------------
  // print setting allowed
  short PRINT_SETTING_VALID = 1;
  // print setting not allowed
  short PRINT_SETTING_INVALID = 2;

  // InputScreen.screenType
  // -------------------------------------------
  // user name
  short SCREEN_TYPE_AUTH = 2;
  // explanation
  short SCREEN_TYPE_MESSAGE = 3;
  // custom setting
  short SCREEN_TYPE_CUSTOM = 5;
  // folder list
  short SCREEN_TYPE_DIRECTORY = 7;
  // file list
  short SCREEN_TYPE_FILE_LIST = 8;
  // processing
  short SCREEN_TYPE_POLLING = 10;

  // InputScreen.messageTopResetButton
  // ------------------------------------------------------------
  short BUTTON_HIDE = 1;
  /**
   * As with LoginState, the lower code is the "off" value: hide is 1 and display is 2.
   */
  short BUTTON_DISPLAY = 2;

  // InputScreen.dataType
  // ----------------
  // these messages
  short DATA_TYPE_MESSAGE = 3;
  // switch message
  short DATA_TYPE_CONTROL = 4;
  // these messages(bitmapimage)
  short DATA_TYPE_BITMAP_MESSAGE = 5;
  // folder hierarchy
  short DATA_TYPE_DIRECTORY = 6;
  // file hierarchy
  short DATA_TYPE_FILE = 7;

  // InputScreen.endFlag
  // --------------------------------------
  // last
  short END_FLAG_LAST = 1;
  // more data available
  short END_FLAG_MORE = 2;

  // HostPreferences.loginMode
  // ----------------------------------------
  // device lock
  short LOGIN_DEVICE_LOCK = 1;
  // non-blocking
  short LOGIN_NON_BLOCKING = 2;

  // HostPreferences.authLevel
  // ----------------------------------------
  // without authentication
  short NO_AUTHENTICATION = 1;
  // middle level authentication
  short MID_AUTHENTICATION = 4;

  // HostPreferences.copy, fax, scan, print
  // --------------------------------------------------------------
  // allow
  short ALLOW = 1;
  // prohibit
  short PROHIBIT = 2;

  // ApplicationManager.ApplicationType
  // --------------------------------------------------------------------
  short APP_TYPE_SETUP = 6; // setup
  /**
   * Application types are declared out of numeric order (6, 5, 3, 200). Look each one up by name.
   */
  short APP_TYPE_AUTH = 5;// authentication
  short APP_TYPE_PULL_PRINT = 3; //pull-print
  /**
   * This value sits far outside the range of the other application type codes.
   */
  short APP_TYPE_OTHER_A = 200; // other(for new setups)

  // InputScreen.edit
  // ---------------------------
  // display
  short CONTROL_EDIT_SHOW = 1;
  // hide
  short CONTROL_EDIT_HIDE = 2;
  // must be input
  short CONTROL_EDIT_MANDATORY = 3;
  // display protection
  short CONTROL_EDIT_PROTECTED = 4;


  // InputScreen.meaning
  // ---------------------------------------
  // normal
  short CONTROL_MEANING_NORMAL = 1;
  // for display as user name
  short CONTROL_MEANING_USERNAME = 2;
  // for display as password
  short CONTROL_MEANING_PASSWORD = 3;

  // InputScreen.usage
  // -----------------------------------
  // (user name, password) display in panel and log in by host
  short CONTROL_USAGE_ALL = 1;
  // display in panel and not use for host
  short CONTROL_USAGE_PANEL = 2;
  // not show in panel and use for host
  short CONTROL_USAGE_HOST = 3;

  // InputScreen.type
  // -----------------------------------
  // automatic recognization
  short CONTROL_TYPE_STRING = 1;
  // numbers only allow keyboard input method
  short CONTROL_TYPE_NUMERIC = 2;
  // alignment priority
  short CONTORL_TYPE_TOGGLE = 3;
  // for date and time
  short CONTROL_TYPE_DATE_TIME = 4;
  // for text such as memo
  short CONTROL_TYPE_TEXT = 5;
  // direct key for order priority
  short CONTROL_TYPE_SELECTION = 6;
  // direct key for order check box
  short CONTROL_TYPE_MULTIPLE_SELECTION = 7;
  // strings direct key for order
  short CONTROL_TYPE_STRING_SELECTION = 9;
  // search string
  short CONTROL_TYPE_SEARCH_STRING = 10;

  // InputScreen.setupScreenType
  // ----------------------------------------------------
  // authentication level setup
  short SCREEN_SETUP_AUTH = 2;
  // setup pull-print authentication
  short SCREEN_SETUP_PULL_PRINT_AUTH = 3;
  // app registration
  short SCREEN_SETUP_APP_REG = 4;
  // user setup
  short SCREEN_SETUP_CUSTOM_SETTING = 5;

  // InputScreen.eventType
  // --------------------------------------------
  short EVENT_TYPE_OTHER = 0;
  // initial setup (equivalent to app execution in kate series)
  short EVENT_TYPE_INIT = 1;
  // authentication event
  short EVENT_TYPE_AUTH = 2;

  // PullPrintObject.objectType
  // ---------------------------------------------------
  // treat all objects as the same target
  short PRINT_OBJECT_ALL = 1;
  // treat for separated lists
  short PRINT_OBJECT_LIST = 2;

  // CounterInfo.counterTicketType
  // --------------------------------------------------------------------------
  // count counters only once
  short COUNTER_TICKET_ONEOFF = 1;
  // count counters according to result
  short COUNTER_TICKET_REALTIME = 2;

  // PrintPermission.limitNUpItem
  // --------------------------------------------------------
  short PRINT_LIMIT_TOTAL = 1;
  // use color-mono limit to the limit of N-Up
  short PRINT_LIMIT_COLOR_MONO = 2;

  // InputScreen.display
  // -----------------------------------------------------------------------------
  short CONTROL_DISPLAY_NORMAL = 1;
  /**
   * InputScreen.display has only these two codes: 1 for normal and 2 for asterisks.
   */
  short CONTROL_DISPLAY_ASTERISKS = 2;

  // InputScreen.keyboardType
  // -----------------------------------------------------------------------------
  // adaptive keyboard. default value
  short KEYBOARD_TYPE_ADAPTIVE = 1;
  // ascii keyboard
  short KEYBOARD_TYPE_ASCII = 2;
  // alphanumeric keyboard
  short KEYBOARD_TYPE_ALPHANUM = 3;

  // IconData.type
  // ------------------------------------------------
  short ICON_TYPE_APPLOGO = 1;
  /**
   * IconData.type codes. 1 and 2 here have no relation to the same numbers in other groups.
   */
  short ICON_TYPE_COMMON = 2;

}
