/*
 * Numeric codes for fields of the device's OpenAPI messages. Plain constants are grouped by a
 * shared name prefix, and many reuse the same small values (1, 2, …), so a code means something
 * only within its group. The nested enums give named codes through `NumericKeyedEnum`. Most of
 * them also build a static reverse map from code to constant with Guava `Maps.uniqueIndex`, so an
 * incoming number can be turned back into a constant through the enum's `valueOf(int)`.
 */
package com.brarorex.device.web.konica;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.EnumSet;
import java.util.Map;
import java.util.function.Function;

public interface OpenAPIConstants {
  /**
   * Call results use byte codes, while most other fields here are shorts; interface fields are
   * implicitly public static final.
   */
  byte RESULT_OK = 1;
  byte RESULT_ERROR = 2;
  short UNSUPPORT_ERROR_CODE = 37;
  short DISABLED = 1;
  short ENABLED = 2;
  short DOWNLOAD_DYNAMIC = 1;
  short DOWNLOAD_STATIC = 2;
  short LIMITATION_TOTAL = 1;
  short LIMITATION_COLOR_MONO = 2;
  short LIMITATION_MANAGE = 1;
  short LIMITATION_DONT_MANAGE = 2;
  /**
   * The account limit is sent as text, not as a number, so the value that means no limit is a
   * string of digits.
   */
  String ACCOUNT_LIMIT_INFINITE = "99999999";
  short JOB_NOTIFY_ENABLED = 1;
  short JOB_NOTIFY_DISABLED = 2;
  short PRINT_SETTING_VALID = 1;
  short PRINT_SETTING_INVALID = 2;
  short SCREEN_TYPE_AUTH = 2;
  short SCREEN_TYPE_MESSAGE = 3;
  short SCREEN_TYPE_CUSTOM = 5;
  short SCREEN_TYPE_DIRECTORY = 7;
  short SCREEN_TYPE_FILE_LIST = 8;
  short SCREEN_TYPE_POLLING = 10;
  short BUTTON_HIDE = 1;
  short BUTTON_DISPLAY = 2;
  short DATA_TYPE_MESSAGE = 3;
  short DATA_TYPE_CONTROL = 4;
  short DATA_TYPE_BITMAP_MESSAGE = 5;
  short DATA_TYPE_DIRECTORY = 6;
  short DATA_TYPE_FILE = 7;
  short END_FLAG_LAST = 1;
  short END_FLAG_MORE = 2;
  short LOGIN_DEVICE_LOCK = 1;
  short LOGIN_NON_BLOCKING = 2;
  short NO_AUTHENTICATION = 1;
  short MID_AUTHENTICATION = 4;
  short ALLOW = 1;
  short PROHIBIT = 2;
  short CONTROL_EDIT_SHOW = 1;
  short CONTROL_EDIT_HIDE = 2;
  short CONTROL_EDIT_MANDATORY = 3;
  short CONTROL_EDIT_PROTECTED = 4;
  short CONTROL_MEANING_NORMAL = 1;
  short CONTROL_MEANING_USERNAME = 2;
  short CONTROL_MEANING_PASSWORD = 3;
  short CONTROL_MEANING_PROJECT = 4;
  short CONTROL_MEANING_PROJECT_PASSWORD = 5;
  short CONTROL_MEANING_SERVER_NAME = 6;
  short CONTROL_MEANING_GROUP_NO = 7;
  short CONTROL_USAGE_ALL = 1;
  short CONTROL_USAGE_PANEL = 2;
  short CONTROL_USAGE_HOST = 3;
  short CONTROL_TYPE_STRING = 1;
  short CONTROL_TYPE_NUMERIC = 2;
  short CONTORL_TYPE_TOGGLE = 3;
  short CONTROL_TYPE_DATE_TIME = 4;
  short CONTROL_TYPE_TEXT = 5;
  short CONTROL_TYPE_SELECTION = 6;
  short CONTROL_TYPE_MULTIPLE_SELECTION = 7;
  short CONTROL_TYPE_STRING_SELECTION = 9;
  short CONTROL_TYPE_SEARCH_STRING = 10;
  short SCREEN_SETUP_AUTH = 2;
  short SCREEN_SETUP_PULL_PRINT_AUTH = 3;
  short SCREEN_SETUP_APP_REG = 4;
  short SCREEN_SETUP_CUSTOM_SETTING = 5;
  short EVENT_TYPE_OTHER = 0;
  short EVENT_TYPE_INIT = 1;
  short EVENT_TYPE_AUTH = 2;
  short EVENT_TYPE_OPTIONAL_MESSAGE = 3;
  short EVENT_TYPE_REGISTRATION = 4;
  short PRINT_OBJECT_ALL = 1;
  short PRINT_OBJECT_LIST = 2;
  short COUNTER_TICKET_ONEOFF = 1;
  short COUNTER_TICKET_REALTIME = 2;
  short PRINT_LIMIT_TOTAL = 1;
  short PRINT_LIMIT_COLOR_MONO = 2;
  short ICON_TYPE_APPLOGO = 1;
  short ICON_TYPE_COMMON = 2;
  short UNIT_INCHES = 1;
  short UNIT_MM = 2;
  short JOB_DELETE_RESUME = 1;
  short JOB_DELETE_DESTRUCT = 2;
  short JOB_DELETE_TIMEOUT = 3;
  short NOTIFY_USER_LOGOUT = 1;
  short NOTIFY_EACH_JOB = 2;
  short DISPLAY_BALANCE_RENTAL = 1;
  short DISPLAY_BALANCE_REMAIN = 2;
  short FAX_NOTIFY_DEFAULT = 1;
  short FAX_NOTIFY_RESERVED = 2;
  short LIMIT_TYPE_COUNTER = 1;
  short LIMIT_TYPE_CREDIT = 2;
  short SCAN_ACCOUNT_PER_SESSION = 1;
  short SCAN_ACCOUNT_PER_ADDRESS = 2;
  short SETTING_LOGOUT = 1;
  short SETTING_SCREEN_SAVER = 2;
  short SETTING_DEFAULT_PANEL = 3;
  short SETTING_BROWSER = 4;
  short SETTING_JOB_LOG = 5;
  short SETTING_FAX = 6;
  short SETTING_PREVIEW = 7;
  short SETTING_ATTESTATION = 8;
  short SETTING_PUBLIC_USER_FUNCTION_LIMITATION = 9;
  short SETTING_CACHE_MODE = 10;
  short SETTING_OFFLINE_LIMIT_MANAGEMENT = 11;
  short CLEAR_ALL_PROPS = 1;
  short CLEAR_SPECIFIED_PROPS = 2;
  short BOX_PROCESSING_TYPE_MFP_SETTING = 1;
  short BOX_PROCESSING_TYPE_DELETE = 2;
  short BOX_PROCESSING_TYPE_SET_PUBLIC = 3;

  /**
   * Shared key function for `Maps.uniqueIndex`; the `::apply` references below adapt this
   * `java.util.function.Function` to the Guava function type that `uniqueIndex` takes.
   */
  Function<NumericKeyedEnum, Integer> KEYED_ENUM_EXTRACTOR = NumericKeyedEnum::getNumericKey;

  /**
   * Gives each enum a single int code, so the one extractor above can index all the enums.
   */
  interface NumericKeyedEnum {
    int getNumericKey();
  }

  /**
   * Device user kinds; the three fixed accounts have codes 32001 to 32003, and `EXTERNAL_USER`
   * takes code 0 through the no-argument constructor.
   */
  enum UserType implements NumericKeyedEnum {
    EXTERNAL_USER(),
    PUBLIC_USER(32001),
    BOX_ADMINISTRATOR(32002),
    ADMINISTRATOR(32003);

    private final int _type;
    /**
     * Enum constants are initialized before this later static field, so `allOf` sees all four.
     * `uniqueIndex` throws on duplicate keys, so two constants with the same code would make the
     * enum fail to initialize.
     */
    static final Map<Integer, UserType> _lookup =
        ImmutableMap.copyOf(Maps.uniqueIndex(EnumSet.allOf(UserType.class), KEYED_ENUM_EXTRACTOR::apply));

    UserType() {
      _type = 0;
    }

    UserType(int type) {
      _type = type;
    }

    /**
     * Overloads the implicit `valueOf(String)`. An unknown code falls back to `EXTERNAL_USER`, so
     * this never returns null: `valueOf(32002)` gives `BOX_ADMINISTRATOR`, while `valueOf(0)` and
     * `valueOf(5)` both give `EXTERNAL_USER`.
     */
    public static UserType valueOf(final int type) {
      return _lookup.getOrDefault(type, EXTERNAL_USER);
    }

    @Override
    public int getNumericKey() {
      return _type;
    }
  }

  /**
   * Unlike the other enums, this one has no reverse map or `valueOf(int)`; its codes can only be
   * read through `getNumericKey`.
   */
  enum PaperType implements NumericKeyedEnum {
    PLAIN_PAPER(1),
    RECYCLED(17),
    POSTCARD(33),
    ENVELOPE(40),
    LABEL(69),
    USER_PAPER(113),
    GLOSSY_ONE(129),
    GLOSSY_TWO(130),
    LETTERHEAD(162),
    SPECIAL_PAPER(177),
    ONE_SIDE_ONLY(184),
    THICK_ONE(225),
    THICK_TWO(226);

    private final int type;

    PaperType(int type) {
      this.type = type;
    }

    @Override
    public int getNumericKey() {
      return type;
    }
  }

  enum ConfirmType implements NumericKeyedEnum {
    JOB_EXISTS(1),
    CONNECTION(2),
    MFP(3),
    LOGIN(4),
    JOB_FILE_CREATION(5),
    JOB_LOG_CREATION(6);

    private final int _type;
    static final Map<Integer, ConfirmType> _lookup =
        ImmutableMap.copyOf(
            Maps.uniqueIndex(EnumSet.allOf(ConfirmType.class), KEYED_ENUM_EXTRACTOR::apply));

    ConfirmType(int type) {
      _type = type;
    }

    /**
     * Plain `Map.get`: an unlisted code, such as 7, returns null, so callers must check for it.
     */
    public static ConfirmType valueOf(final int type) {
      return _lookup.get(type);
    }

    @Override
    public int getNumericKey() {
      return _type;
    }
  }

  enum NotifyJobType implements NumericKeyedEnum {
    COPY(1),
    PRINT(2),
    SCAN(3),
    FAX(4);

    private final int _type;
    static final Map<Integer, NotifyJobType> _lookup =
        ImmutableMap.copyOf(
            Maps.uniqueIndex(EnumSet.allOf(NotifyJobType.class), KEYED_ENUM_EXTRACTOR::apply));

    NotifyJobType(int type) {
      _type = type;
    }

    public static NotifyJobType valueOf(final int type) {
      // An unknown code returns null, unlike in `UserType` and `AuthServerType`.
      return _lookup.get(type);
    }

    @Override
    public int getNumericKey() {
      return _type;
    }
  }

  enum NotifyErrorStatus implements NumericKeyedEnum {
    SUCCESS(1),
    ERROR(2);

    private final int _type;
    static final Map<Integer, NotifyErrorStatus> _lookup =
        ImmutableMap.copyOf(
            Maps.uniqueIndex(EnumSet.allOf(NotifyErrorStatus.class), KEYED_ENUM_EXTRACTOR::apply));

    NotifyErrorStatus(int type) {
      _type = type;
    }

    public static NotifyErrorStatus valueOf(final int type) {
      // Only 1 and 2 map to constants; any other code gives null.
      return _lookup.get(type);
    }

    @Override
    public int getNumericKey() {
      return _type;
    }
  }

  enum NotifyContinueStatus implements NumericKeyedEnum {
    CONTINUE(1),
    FINAL(2);

    private final int _type;
    static final Map<Integer, NotifyContinueStatus> _lookup =
        ImmutableMap.copyOf(
            Maps.uniqueIndex(EnumSet.allOf(NotifyContinueStatus.class), KEYED_ENUM_EXTRACTOR::apply));

    NotifyContinueStatus(int type) {
      _type = type;
    }

    public static NotifyContinueStatus valueOf(final int type) {
      // Only 1 and 2 map to constants; any other code gives null.
      return _lookup.get(type);
    }

    @Override
    public int getNumericKey() {
      return _type;
    }
  }

  enum AuthServerType implements NumericKeyedEnum {
    NOT_SET(1),
    ACTIVE_DIRECTORY(2),
    NTLM_V1(3),
    NTLM_V2(4),
    NDS(5),
    LDAP(6),
    NDS_TCP_IP(7);

    private final int _type;
    static final Map<Integer, AuthServerType> _lookup =
      ImmutableMap.copyOf(
        Maps.uniqueIndex(EnumSet.allOf(AuthServerType.class), KEYED_ENUM_EXTRACTOR::apply));

    AuthServerType(int type) {
      _type = type;
    }

    @Override
    public int getNumericKey() {
      return _type;
    }

    /**
     * An unknown code becomes `NOT_SET` (code 1), so this never returns null; for example,
     * `valueOf(9)` gives `NOT_SET`.
     */
    public static AuthServerType valueOf(final int type) {
      return _lookup.getOrDefault(type, NOT_SET);
    }
  }
}
