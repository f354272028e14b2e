/*
 * Maps the numeric and string codes exchanged with the device's OpenAPI service onto named Java
 * enums, so requests can be built from constants through getValue() and received codes can be
 * turned back into constants. Most enums implement ValuedEnum and store their code as a short
 * narrowed from the int constructor argument. A few add reverse lookups: either a linear scan over
 * values() that yields null on a miss, or a static map built once at class initialization.
 * ApplicationType and AppTypeMinFunctionalVersion share the same numeric type codes, so one
 * received code can be checked both for its category and for the minimum functional version it
 * needs.
 */
package com.brarorex.device.web.konica;

import com.brarorex.device.web.konica.model.KonicaVersion;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Holds only nested types and no instance state, so everything here is reached through the nested
 * enums and never through an instance of this class.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class OpenApiMessageSpec {

  // Codes start at 1 and run in declaration order, so ordinal() is always one less than
  // getValue(); only getValue() is the code to send.
  public enum ResolutionSettings implements ValuedEnum {
    _200_100(1),
    _200_200(2),
    _300_300(3),
    _400_400(4),
    _600_600(5);

    private final short value;

    ResolutionSettings(final int value) {
      this.value = (short) value;
    }

    public short getValue() {
      return value;
    }

    /**
     * Linear scan over values() that stops at the first match; a code with no constant, such as
     * getEnum((short) 6), returns null, so callers must handle a missing match.
     */
    public static ResolutionSettings getEnum(final short value) {
      ResolutionSettings res = null;
      for (final ResolutionSettings val : values()) {
        if (val.value == value) {
          res = val;
          break;
        }
      }
      return res;
    }
  }

  public enum TransmitDataMode implements ValuedEnum {
    NON_PASSIVE(1), PASSIVE(2);

    private final short value;

    TransmitDataMode(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ProxySettings implements ValuedEnum {
    NO_PROXY(1), USE_PROXY(2);

    private final short value;

    ProxySettings(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Unlike its neighbours, it does not implement ValuedEnum and exposes its code as a public final
  // field, so it cannot be passed where a ValuedEnum is expected.
  public enum JobType {
    PRINT(1),
    SCAN(2),
    BOX_TRANSMISSION(3),
    /**
     * The code carried by _255_RESERVED is 4; codes must be read from value and never inferred
     * from constant names.
     */
    _255_RESERVED(4);

    public final short value;

    JobType(final int value) {
      this.value = (short) value;

    }
  }


  public enum EncryptionSettings implements ValuedEnum {
    ENCRYPTED(1),
    NOT_ENCRYPTED(2);

    private final short value;

    EncryptionSettings(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum PdfEncryptionSetting implements ValuedEnum {
    OFF(1),
    ON(2);

    private final short value;

    PdfEncryptionSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ImageTransferProtocolType implements ValuedEnum {
    FTP(1),
    WEB_DAV(2),
    EMAIL(3),
    SMB(4);

    private final short value;

    ImageTransferProtocolType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum SslSetting implements ValuedEnum {
    NO_SSL(1),
    SSL(2);

    private final short value;

    SslSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum DuplexSetting implements ValuedEnum {
    SIMPLEX(1),
    DUPLEX(2),
    COVER_AND_DUPLEX(3);

    private final short value;

    DuplexSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum DirectionSetting implements ValuedEnum {
    TOP(1),
    BOTTOM(2),
    LEFT(3),
    RIGHT(4);

    private final short value;

    DirectionSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum SeparateScanSetting implements ValuedEnum {
    OFF(1),
    ON(2);

    private final short value;

    SeparateScanSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // CUSTOM_SIZE jumps from 3 to 255, so codes are not contiguous and cannot be derived from
  // ordinal(); ordinal 3 maps to code 255.
  public enum ScanSizeSetting implements ValuedEnum {
    AUTO(1),
    STANDARD_SIZE(2),
    PHOTO_SIZE(3),
    CUSTOM_SIZE(255
    );

    private final short value;

    ScanSizeSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Codes run 1 to 28 in declaration order, so ordinal() + 1 equals getValue(); for example,
  // LETTER_LEF has ordinal 13 and code 14. There is no reverse lookup, so a received size code
  // cannot be mapped back through this enum alone.
  public enum FixedFormSize implements ValuedEnum {
    A3_SEF(1),
    A4_SEF(2),
    A4_LEF(3),
    A5_SEF(4),
    A5_LEF(5),
    A6_SEF(6),
    B4_SEF(7),
    B5_SEF(8),
    B5_LEF(9),
    B6_SEF(10),
    SIZE_11X17_SEF(11),
    LEGAL_SEF(12),
    LETTER_SEF(13),
    LETTER_LEF(14),
    EXECUTIVE_SEF(15),
    EXECUTIVE_LEF(16),
    STATEMENT_SEF(17),
    STATEMENT_LEF(18),
    SIZE_8K_SEF(19),
    SIZE_16K_SEF(20),
    SIZE_16K_LEF(21),
    FOOLSCAP(22),
    POSTCARD_SEF(23),
    A6_CARD_SEF(24),
    SIZE_4X6_SEF(25),
    POSTCARD_LEF(26),
    A6_CARD_LEF(27),
    SIZE_4X6_LEF(28);

    private final short value;

    FixedFormSize(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum JobInformationConfigurationStatus implements ValuedEnum {
    CREATE(1),
    COMPLETE(2),
    ERROR_COMPLETE(3);

    /**
     * Built once during class initialization from values(); Collectors.toMap throws
     * IllegalStateException on a duplicate key, so giving two constants the same code would make
     * the enum fail to load.
     */
    private static final Map<Short, JobInformationConfigurationStatus> LOOKUP = Arrays.stream(values())
        .collect(Collectors.toMap(
            JobInformationConfigurationStatus::getValue, e -> e));

    private final short value;

    JobInformationConfigurationStatus(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }

    /**
     * Overloads the String-based valueOf that every enum has; the short argument is boxed to a
     * Short key, and an unknown code returns null instead of throwing.
     */
    @Nullable
    public static JobInformationConfigurationStatus valueOf(final short value) {
      return LOOKUP.get(value);
    }
  }

  // Codes start at 101, so ordinal() has no relation to getValue() and the LOOKUP map is the only
  // way to go from a received code to a constant.
  public enum ScreenType implements ValuedEnum {
    BROWSER_RELOAD(101),
    READ_SETTING_SCREEN(103);

    private static final Map<Short, ScreenType> LOOKUP = Arrays.stream(values())
        .collect(Collectors.toMap(
            ScreenType::getValue, st -> st));

    private final short value;

    ScreenType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }

    /**
     * Returns null for any code other than 101 or 103; for example, valueOf((short) 102) gives
     * null.
     */
    @Nullable
    public static ScreenType valueOf(final short value) {
      return LOOKUP.get(value);
    }
  }

  public enum PageSetting implements ValuedEnum {
    MULTI_PAGE(1),
    PAGE_SEPARATION(2);

    private final short value;

    PageSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum OriginalTypeSetting implements ValuedEnum {
    TEXT(1),
    TEXT_PHOTO_PRINTED(2),
    PHOTO_PRINTED(3),
    DOT_MATRIX_ORIGINAL(4),
    COPIED_PAPER(5);

    private final short value;

    OriginalTypeSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ScanColorType implements ValuedEnum {
    FULL_COLOR(1),
    BLACK_AND_WHITE(2),
    GRAYSCALE(3);

    private final short value;

    ScanColorType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum FileTypeSettingValue implements ValuedEnum {
    PDF(1),
    COMPACT_PDF(2),
    JPEG(3),
    TIFF(4);

    private final short value;

    FileTypeSettingValue(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }

    /**
     * Same null-on-miss linear scan as ResolutionSettings.getEnum; getEnum((short) 5) finds no
     * constant and returns null.
     */
    public static FileTypeSettingValue getEnum(final short value) {
      FileTypeSettingValue res = null;
      for (final FileTypeSettingValue val : values()) {
        if (val.value == value) {
          res = val;
          break;
        }
      }
      return res;
    }
  }

  public enum FileTypeSettingProtect implements ValuedEnum {
    PROTECT(1),
    PROTECT_NOT_SELECTED(2),
    PROTECT_GRAYOUT(3),
    PROTECT_DISABLED(4);

    private final short value;

    FileTypeSettingProtect(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Codes are sparse (1, 2, 4, 6), so values 3 and 5 have no constant and ordinal() cannot stand
  // in for the code.
  public enum ColorSettingValue implements ValuedEnum {
    FULL_COLOR(1),
    BLACK(2),
    GRAYSCALE(4),
    AUTO(6);

    private final short value;

    ColorSettingValue(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }

    /**
     * A gap code such as 3 runs the loop to the end without a match, so res stays null and null is
     * returned.
     */
    public static ColorSettingValue getEnum(final short value) {
      ColorSettingValue res = null;
      for (final ColorSettingValue val : values()) {
        if (val.value == value) {
          res = val;
          break;
        }
      }
      return res;
    }
  }

  public enum ScanJobPreview implements ValuedEnum {
    NO(1),
    YES(2);

    private final short value;

    ScanJobPreview(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum StartKeyState implements ValuedEnum {
    UNABLE_TO_ACCEPT(1),
    ABLE_TO_ACCEPT(2);

    private final short value;

    StartKeyState(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum StartJobResultInfo implements ValuedEnum {
    ACK(1),
    NACK(2);

    private final short value;

    StartJobResultInfo(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Holds its code as a String made by String.valueOf, so MFP_SETTING yields "1" and START_APP
  // yields "2". It is not a ValuedEnum and cannot be used where a short code is required.
  public enum DefaultApplicationInfoEnable {
    MFP_SETTING(1),
    START_APP(2);

    private final String value;

    DefaultApplicationInfoEnable(final int value) {
      this.value = String.valueOf(value);
    }

    public String getValue() {
      return value;
    }
  }

  // Uses the same ACK = 1 and NACK = 2 codes as StartJobResultInfo but is a separate type, so
  // their constants never compare equal even when the codes match.
  public enum UserConfigResultInfo implements ValuedEnum {
    ACK(1),
    NACK(2);

    private final short value;

    UserConfigResultInfo(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum EnableDefaultApplication implements ValuedEnum {
    NO(1),
    YES(2);

    private final short value;

    EnableDefaultApplication(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Codes 1 to 12 are consecutive and OTHER_A jumps to 200; AppTypeMinFunctionalVersion repeats
  // these same codes.
  public enum ApplicationType implements ValuedEnum {
    STA_TYPE_D(1),
    STA_TYPE_S(2),
    PULL_PRINT(3),
    JOB_MANAGEMENT(4),
    AUTHENTICATION(5),
    SETUP(6),
    BROWSER_AUTH(7),
    BROWSER_SCAN(8),
    BROWSER_PULL_PRINT(9),
    BROWSER_SCREEN_SAVER(10),
    BROWSER_LAUNCHER(11),
    BROWSER_INTEGRATED_APPLICATION(12),
    OTHER_A(200);

    private final short value;

    /**
     * Package-private, unlike the private LOOKUP maps elsewhere, so other classes in this package
     * can read it directly. Like those maps, it is built at class initialization and would fail to
     * load on a duplicate code.
     */
    static final Map<Short, ApplicationType> lookup = Arrays.stream(values()).collect(Collectors.toMap(
        ApplicationType::getValue,
        e -> e
    ));

    ApplicationType(final int value) {
      this.value = (short) value;
    }

    /**
     * Unknown codes fall back to OTHER_A instead of null; for example, valueOf((short) 50) returns
     * OTHER_A. That constant answers false to isAuthentication, isPullPrint and isScan.
     */
    public static ApplicationType valueOf(final short type) {
      return lookup.getOrDefault(type, OTHER_A);
    }

    /**
     * Each predicate groups a category's non-browser and browser variants; isScan checks only
     * BROWSER_SCAN because no non-browser scan type exists in this enum.
     */
    public boolean isAuthentication() {
      return this.equals(AUTHENTICATION) || this.equals(BROWSER_AUTH);
    }

    public boolean isPullPrint() {
      return this.equals(PULL_PRINT) || this.equals(BROWSER_PULL_PRINT);
    }

    public boolean isScan() {
      return this.equals(BROWSER_SCAN);
    }

    @Override
    public short getValue() {
      return value;
    }

    /**
     * Takes a raw int instead of a constant; each short code widens to int for the comparison.
     * Codes 1 to 6, 12 … 200 and any unknown value give false, and only 7 to 12 give true.
     */
    public static boolean isBrowserType(final int appType) {
      return BROWSER_AUTH.getValue() == appType
          || BROWSER_PULL_PRINT.getValue() == appType
          || BROWSER_SCAN.getValue() == appType
          || BROWSER_LAUNCHER.getValue() == appType
          || BROWSER_SCREEN_SAVER.getValue() == appType
          || BROWSER_INTEGRATED_APPLICATION.getValue() == appType;
    }
  }

  /**
   * Minimum functional version required of various application types
   */
  public enum AppTypeMinFunctionalVersion {
    /**
     * Type codes repeat ApplicationType's codes, so a received type code can be looked up here
     * directly. Only BROWSER_INTEGRATED_APPLICATION needs 4.0; JOB_MANAGEMENT, the browser types
     * and OTHER_A need 1.0, and the rest need 2.0.
     */
    STA_TYPE_D(1, new KonicaVersion(2, 0)),
    STA_TYPE_S(2, new KonicaVersion(2, 0)),
    PULL_PRINT(3, new KonicaVersion(2, 0)),
    JOB_MANAGEMENT(4, new KonicaVersion(1, 0)),
    AUTHENTICATION(5, new KonicaVersion(2, 0)),
    SETUP(6, new KonicaVersion(2, 0)),
    BROWSER_AUTH(7, new KonicaVersion(1, 0)),
    BROWSER_SCAN(8, new KonicaVersion(1, 0)),
    BROWSER_PULL_PRINT(9, new KonicaVersion(1, 0)),
    BROWSER_SCREEN_SAVER(10, new KonicaVersion(1, 0)),
    BROWSER_LAUNCHER(11, new KonicaVersion(1, 0)),
    BROWSER_INTEGRATED_APPLICATION(12, new KonicaVersion(4, 0)),
    OTHER_A(200, new KonicaVersion(1, 0));

    private final short applicationType;
    private final KonicaVersion value;

    AppTypeMinFunctionalVersion(final int applicationType, final KonicaVersion value) {
      this.applicationType = (short) applicationType;
      this.value = value;
    }

    public KonicaVersion getValue() {
      return value;
    }

    /**
     * Linear scan on the int type code. An unmatched code returns a new KonicaVersion(1, 0), the
     * same requirement as OTHER_A; for example, code 50 yields 1.0 and code 12 yields 4.0.
     */
    public static KonicaVersion getFunctionVersion(final int applicationType) {
      for (final AppTypeMinFunctionalVersion type : values()) {
        if (type.applicationType == applicationType) {
          return type.value;
        }
      }
      return new KonicaVersion(1, 0);    // Lowest common version
    }
  }

  /**
   * Device versions of the integrated scanning application that enable specific features.
   */
  public enum ScanAppTypePaperCutSupportedVersion {
    /**
     * Each constant holds only a KonicaVersion with no numeric code, so this enum is not a
     * ValuedEnum and has no code lookup.
     */
    INTEGRATED_SCANNING_4_0(new KonicaVersion(4, 0)),
    INTEGRATED_SCANNING_4_9(new KonicaVersion(4, 9));

    private final KonicaVersion value;

    ScanAppTypePaperCutSupportedVersion(final KonicaVersion value) {
      this.value = value;
    }

    public KonicaVersion getValue() {
      return value;
    }
  }

  /**
   * Represents the AplNo types that we use
   */
  public enum AppNo implements ValuedEnum {
    /**
     * These codes differ from ApplicationType's: AUTH is 1 here while AUTHENTICATION is 5 there,
     * so the two enums cannot be converted into each other by code.
     */
    AUTH(1),
    PULL_PRINT(2),
    SCAN(3);

    private final short value;

    AppNo(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum RegistrationType implements ValuedEnum {
    AUTOMATIC(1),
    NUMBER_SPECIFIED_OVERWRITE(2),
    NUMBER_SPECIFIED_NO_OVERWRITE(3);

    private final short value;

    RegistrationType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum AuthenticationType implements ValuedEnum {
    SILENT(1),
    NONE(2),
    CUSTOM(3);

    private final short value;

    AuthenticationType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }


  public enum MyPanelInitialScreen implements ValuedEnum {
    SHORTCUT_SCREEN(1),
    COPY(2),
    SCAN_FAX(3),
    BOX(4),
    IMAGE_DEALER(5),
    BROWSER(6);

    private final short value;

    MyPanelInitialScreen(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum MyPanelEnabled implements ValuedEnum {
    NO(1),
    YES(2);

    private final short value;

    MyPanelEnabled(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ChangeMyPanelThroughMFP implements ValuedEnum {
    NO(1),
    YES(2);

    private final short value;

    ChangeMyPanelThroughMFP(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ChangeDefaultApplication implements ValuedEnum {
    DISABLED(1),
    ENABLED(2);

    private final short value;

    ChangeDefaultApplication(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum EntryProgramMemoryShortCut implements ValuedEnum {
    NO(1),
    YES(2);

    private final short value;

    EntryProgramMemoryShortCut(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ShortCutType implements ValuedEnum {
    NO_SETTINGS(1),
    DEFAULT_FUNCTION(2),
    COPY_FUNCTION(3),
    SCAN_FAX_FUNCTION(4),
    SETTING_MEMORY_COPY(5),
    SETTING_MEMORY_SCAN_FAX(6),
    OPEN_API_APPLICATION(7),
    APPLICATION_LIST_DISPLAY(8),
    SYSTEM_BOX(9),
    OPEN_API_APPLICATION_GROUP(10),
    ACCESSIBILITY(11),
    SECURITY_SETTING(12),
    USER_CONFIGURATION(13),
    WIDGET_FUNCTION_SETTING(14),
    ECHO_FUNCTION_SETTING(15),
    CONTROLLER_MENU(16);

    private final short value;

    ShortCutType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum PanelLanguage implements ValuedEnum {
    /**
     * The only constant, so getValue() on this enum always returns 255.
     */
    DEFAULT_SETTING(255);

    private final short value;

    PanelLanguage(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum KeyboardType implements ValuedEnum {
    ADAPTIVE(1),
    ASCII(2),
    ALPHANUMERIC(3);

    private final short value;

    KeyboardType(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum ControlDisplay implements ValuedEnum {
    NORMAL(1),
    ASTERISKS(2);

    private final short value;

    ControlDisplay(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  public enum AuthInfoPublicSetting implements ValuedEnum {
    ON_WITH_LOGIN(1),
    RESTRICT(2),
    ON_WITHOUT_LOGIN(3);

    private final short value;

    AuthInfoPublicSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Codes are consecutive from 1, so ordinal() + 1 equals the code, but there is no reverse lookup
  // for received values.
  public enum UserAuthenticationSetting implements ValuedEnum {
    OFF(1),
    EXTERNAL_SERVER_AUTHENTICATION(2),
    ON_MFP(3),
    AUTHENTICATION_APPLICATION(4),
    MAIN_PLUS_EXT_SERVER(5),
    MAIN_PLUS_AUTH_APPLICATION(6);

    private final short value;

    UserAuthenticationSetting(final int value) {
      this.value = (short) value;
    }

    @Override
    public short getValue() {
      return value;
    }
  }

  // Package-private contract for enums whose code fits in a short. Implementers narrow an int with
  // a cast, so a code above 32767 would change value; every code in this file is at most 255.
  interface ValuedEnum {
    short getValue();
  }
}
