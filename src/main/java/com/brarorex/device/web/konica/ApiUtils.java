/*
 * Static helpers that build the device's extended Open API request and response types from session
 * data and localized text, render device-reported types as log strings, remap reported function
 * versions, and read function entries from a device description XML element. Screen, control and
 * button IDs pass through validateScreenId. Display strings are capped by UTF-8 byte length in
 * openAPIString, which logs and abbreviates anything longer. Booleans travel as shorts where 2
 * means true and 1 false, and the toString overloads read flags by that rule. The class keeps no
 * mutable state.
 */
package com.brarorex.device.web.konica;

import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.math.DoubleMath;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.AuthParameterList;
import com.konicaminolta.service.extopenapi.AuthenticationState;
import com.konicaminolta.service.extopenapi.BrowserCertificateDetails;
import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeAuthenticationDevice;
import com.konicaminolta.service.extopenapi.CmTypeAuthenticationInformation;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.CmTypeDeviceInformation;
import com.konicaminolta.service.extopenapi.CmTypeFunctionLimitation;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLinkButton;
import com.konicaminolta.service.extopenapi.CmTypeMessage;
import com.konicaminolta.service.extopenapi.CmTypePanelInformation;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSupportFunction;
import com.konicaminolta.service.extopenapi.CmTypeUserInformation;
import com.konicaminolta.service.extopenapi.DistinguishedName;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.ResAuthenticateTrack;
import com.konicaminolta.service.extopenapi.ResAuthenticateUser;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypePrimarySetting;
import com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList;
import com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication;
import com.konicaminolta.service.extopenapi.TypeSecondarySetting;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelection;
import com.konicaminolta.service.extopenapi.TypeUserInformationEmail;
import com.konicaminolta.service.extopenapi.UserDataInfo;
import com.brarorex.device.web.konica.model.KonicaVersion;
import com.brarorex.device.web.konica.session.UserSession;

import java.math.BigInteger;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiUtils {

    private static final Logger logger = LoggerFactory.getLogger(ApiUtils.class);
    /**
     * Resource class for localized strings; here it supplies the "ellipses" text that replaces
     * over-long button names.
     */
    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    public static final KonicaVersion MIN_BROWSER_AUTH_FUNCTION_VERSION = new KonicaVersion(1, 0);
    public static final KonicaVersion MIN_AUTH_FUNCTION_VERSION = new KonicaVersion(2, 0);

    /**
     * Returns null rather than zero when the list is null or empty, so the count field can be left
     * unset; otherwise it returns the size narrowed to short.
     */
    @Nullable
    public static Short controlCount(final ScreenPartsControlList controlList) {
        return controlList.getControl() != null && !controlList.getControl().isEmpty() ? (short) controlList.getControl().size() : null;
    }

    /**
     * Encodes true as 2 and false as 1, the inverse of booleanValue.
     */
    public static short deviceBoolean(final boolean value) {
        return value ? (short) 2 : (short) 1;
    }


    /**
     * Any value other than 2, including 0 and 1, reads as false.
     */
    public static boolean booleanValue(final short value) {
        return value == 2;
    }

    /**
     * Each present setting yields "<label>: <address>:<port> (SSL: <flag>)", and a present
     * secondary is prefixed with ", "; both null give an empty string. The SSL enable value of a
     * present setting must be non-null, because it is unboxed.
     */
    public static String toString(@Nullable final TypePrimarySetting primary, @Nullable final TypeSecondarySetting secondary) {
        StringBuilder sb = new StringBuilder(64);
        String format = "%s: %s:%d (SSL: %s)";
        if (primary != null) {
            sb.append(String.format(format, "Primary", primary.getAddress(), primary.getPortNo(),
                    BooleanUtils.toBoolean(primary.getSslSetting().getEnable().shortValue())));
        }
        if (secondary != null) {
            sb.append(", ").append(String.format(format, "Secondary", secondary.getAddress(), secondary.getPortNo(),
                    BooleanUtils.toBoolean(secondary.getSslSetting().getEnable().shortValue())));
        }
        return sb.toString();
    }

    /**
     * All comparisons allow a tolerance of 0.01. A general remap runs first for every application
     * type: about 3.6 becomes 3.7, and anything from 2.5 up to below 3.5 becomes 3.1, so 3.0
     * returns 3.1. Then authentication maps 2.0 and 2.1 to 3.1, 1.1 to 2.3 and 1.0 to 2.1, while
     * browser authentication maps 1.0 to 3.1 and 1.5 to 3.5. Any other value passes through
     * unchanged, e.g. 4.0 stays 4.0.
     */
    public static double getOpenAPIVersion(final short applicationType, final double functionVersion) {
        double version = functionVersion;
        if (DoubleMath.fuzzyCompare(version, 3.6, 0.01d) == 0) {
            version = 3.7;
        } else if (DoubleMath.fuzzyCompare(version, 3.5, 0.01d) < 0 && DoubleMath.fuzzyCompare(version, 2.5, 0.01d) >= 0) {
            version = 3.1;
        }
        if (applicationType == OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue()) {
            if (DoubleMath.fuzzyCompare(version, 2.0, 0.01d) == 0) {
                version = 3.1;
            } else if (DoubleMath.fuzzyCompare(version, 2.1, 0.01d) == 0) {
                version = 3.1;
            } else if (DoubleMath.fuzzyCompare(version, 1.1, 0.01d) == 0) {
                version = 2.3;
            } else if (DoubleMath.fuzzyCompare(version, 1.0, 0.01d) == 0) {
                version = 2.1;
            }
        } else if (applicationType == OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue()) {
            if (DoubleMath.fuzzyCompare(version, 1.0, 0.01d) == 0) {
                version = 3.1;
            } else if (DoubleMath.fuzzyCompare(version, 1.5, 0.01d) == 0) {
                version = 3.5;
            }
        }

        return version;
    }

    public static boolean isSolutionKeyError(SetupException ex) {
        // A null message gives false, because StringUtils.contains is null-safe.
        return StringUtils.contains(ex.getMessage(), "CMS Validity Check Error") || StringUtils.contains(ex.getMessage(), "SolutionKey");
    }

    /**
     * These toString overloads build one-line log descriptions with Guava's toStringHelper and
     * drop fields whose value is null.
     */
    static String toString(CmTypeDeviceInformation deviceInformation) {
        return MoreObjects.toStringHelper(CmTypeDeviceInformation.class)
                .add("productName", deviceInformation.getProductName())
                .add("deviceID", deviceInformation.getDeviceID())
                .add("serialNo", deviceInformation.getSerialNo())
                .omitNullValues()
                .toString();
    }

    static String toString(CmTypeAuthenticationInformation authenticationInformation) {
        return MoreObjects.toStringHelper(CmTypeAuthenticationInformation.class)
                .add("authSetting", authenticationInformation.getAuthSetting())
                .add("trackSetting", authenticationInformation.getTrackSetting())
                .add("publicSetting", authenticationInformation.getPublicSetting())
                .omitNullValues()
                .toString();
    }

    static String toString(CmTypePanelInformation panelInformation) {
        return MoreObjects.toStringHelper(CmTypeDeviceInformation.class)
                .add("physicalSizeX", panelInformation.getPhysicalSize().getX())
                .add("physicalSizeY", panelInformation.getPhysicalSize().getY())
                .add("colorDepth", panelInformation.getColorInformation().getDepth())
                .omitNullValues()
                .toString();
    }

    static String toString(CmTypeFunctionVersion functionVersion) {
        return MoreObjects.toStringHelper(CmTypeFunctionVersion.class)
                .add("applicationType", OpenApiMessageSpec.ApplicationType.valueOf(functionVersion.getApplicationType()))
                .add("major", functionVersion.getMajor())
                .add("minor", functionVersion.getMinor())
                .omitNullValues()
                .toString();
    }

    /**
     * Each flag is true only when its short equals 2. colorPrint is false when no output
     * limitation is present, and because the flags are non-null booleans, none is ever omitted.
     */
    static String toString(CmTypeFunctionLimitation limit) {
        return MoreObjects.toStringHelper(CmTypeFunctionLimitation.class)
                .add("copy", Objects.equal(limit.getCopy(), (short) 2))
                .add("scan", Objects.equal(limit.getScan(), (short) 2))
                .add("scanToUsb", Objects.equal(limit.getScanToUsb(), (short) 2))
                .add("fax", Objects.equal(limit.getFax(), (short) 2))
                .add("print", Objects.equal(limit.getPrint(), (short) 2))
                .add("colorPrint", limit.getOutputLimitation() != null
                        && Objects.equal(limit.getOutputLimitation().getColorPrint(), (short) 2))
                .omitNullValues()
                .toString();
    }

    /**
     * Applies the same equals-2 rule to each supported function, one boolean per function.
     */
    static String toString(CmTypeSupportFunction func) {
        return MoreObjects.toStringHelper(CmTypeSupportFunction.class)
                .add("copy", Objects.equal(func.getCopy(), (short) 2))
                .add("scan", Objects.equal(func.getScan(), (short) 2))
                .add("print", Objects.equal(func.getPrint(), (short) 2))
                .add("fax", Objects.equal(func.getFax(), (short) 2))
                .add("fax2", Objects.equal(func.getFax2(), (short) 2))
                .add("Ifax", Objects.equal(func.getIFax(), (short) 2))
                .add("Sipfax", Objects.equal(func.getSipFax(), (short) 2))
                .add("UsbHostBoard", Objects.equal(func.getUsbHostBoard(), (short) 2))
                .omitNullValues()
                .toString();
    }

    /**
     * Appends each device followed by ", ", then trims and removes the final comma, so two devices
     * give "A, B" and an empty list gives an empty string.
     */
    static String toString(List<CmTypeAuthenticationDevice> devs) {
        StringBuilder sb = new StringBuilder(128);
        for (CmTypeAuthenticationDevice dev : devs) {
            sb.append(MoreObjects.toStringHelper(CmTypeAuthenticationDevice.class)
                    .add("Manufacturer", dev.getManufacturer())
                    .add("Product", dev.getProduct())
                    .add("SerialNum", dev.getSerialNum())
                    .add("FwVersion", dev.getFwVersion())
                    .omitNullValues());
            sb.append(", ");
        }
        return StringUtils.removeEnd(sb.toString().trim(), ",");
    }

    /**
     * Subject and issuer go through the private distinguished-name overload; when either name is
     * null, that overload returns null and the entry is omitted.
     */
    public static String toString(BrowserCertificateDetails certificateDetails) {
        return MoreObjects.toStringHelper(BrowserCertificateDetails.class)
                .add("subject", toString(certificateDetails.getSubjectDN()))
                .add("issuer", toString(certificateDetails.getIssuerDN()))
                .add("serial", certificateDetails.getSerialNumber())
                .omitNullValues()
                .toString();
    }

    @Nullable
    private static String toString(@Nullable DistinguishedName distinguishedName) {
        if (distinguishedName == null) {
            return null;
        }
        return MoreObjects.toStringHelper(DistinguishedName.class)
                .add("CN", distinguishedName.getCommonName())
                .add("OU", distinguishedName.getOrganizationalUnit())
                .add("O", distinguishedName.getOrganization())
                .add("C", distinguishedName.getCountry())
                .omitNullValues()
                .toString();
    }

    /**
     * If the name is longer than 8 UTF-8 bytes, the localized "ellipses" string replaces the whole
     * text instead of truncating it. For example, "Print" (5 bytes) is kept, while three
     * characters of 3 bytes each (9 bytes) are replaced.
     */
    public static TypeControlListButton createControlListButton(final String controlId, final String message, final Locale locale) {
        validateScreenId(controlId);
        TypeControlListButton listButton = new TypeControlListButton();
        listButton.setID(controlId);
        listButton.setName(message.getBytes(Charsets.UTF_8).length <= 8
                ? message : Messages.getString(MESSAGES_CLASS, locale, "ellipses"));
        return listButton;
    }

    private static void validateScreenId(final String controlId) {
        // Throws IllegalArgumentException unless the ID is non-null, holds only letters and
        // digits, and fits 16 UTF-8 bytes. Non-ASCII letters pass the character check but count by
        // their encoded size.
        Preconditions.checkArgument(StringUtils.isAlphanumeric(controlId) && controlId.getBytes(Charsets.UTF_8).length <= 16, "Control ID must be alpha-numeric, 16 bytes max: %s", controlId);
    }

    /**
     * Abbreviate strings that exceed the max UTF-8 byte value to a third of that many characters,
     * ie. allowing for 3 bytes for the UTF-8 representation of each character in the string.
     */
    private static String openAPIString(final String string, final int maxBytes) {
        // Length is measured on the trimmed text, and null counts as empty, so a null string
        // passes through unchanged.
        boolean exceeded = StringUtils.trimToEmpty(string).getBytes(Charsets.UTF_8).length > maxBytes;
        if (exceeded) {
            logger.warn("Translation string exceeded allowed device limit of {} UTF-8 bytes: {}", maxBytes, string);
        }
        // StringUtils.abbreviate keeps at most maxBytes / 3 characters, counting its trailing
        // "...". A 192-byte limit therefore leaves 64 characters.
        return exceeded ? StringUtils.abbreviate(string, maxBytes / 3) : string;
    }

    static TypeScreenScreenAuthentication createAuthScreen(final String authScreenTitle) {
        TypeScreenScreenAuthentication screenAuth = new TypeScreenScreenAuthentication();
        // The title is capped at 192 bytes, and every auth screen gets the same custom message
        // setting.
        screenAuth.setTitle(openAPIString(authScreenTitle, 192));
        Msg1TypeCustomSetting customMsg = new Msg1TypeCustomSetting();
        customMsg.setID("CustomMsg");
        customMsg.setType((short) 1);
        screenAuth.setCustomSetting(customMsg);
        return screenAuth;
    }

    static CmTypeScreen createScreen(final short type, final String screenId, @Nullable final String message, @Nullable final TypeScreenLinkButtonList linkList) {
        validateScreenId(screenId);
        CmTypeScreen screen = new CmTypeScreen();
        screen.setID(screenId);
        // A null message becomes an empty string before the 768-byte cap, so the screen message is
        // never null.
        screen.setMessage(openAPIString(StringUtils.trimToEmpty(message), 768));
        screen.setType(type);
        screen.setLinkButtonList(linkList);
        return screen;
    }

    public static ScreenParts createScreenParts(final String screenId, @Nullable final String message, final ScreenPartsControlList screenPartsControlList, final CancelButton cancelButton) {
        validateScreenId(screenId);
        ScreenParts screenParts = new ScreenParts();
        screenParts.setCancelButton(cancelButton);
        screenParts.setControlList(screenPartsControlList);
        screenParts.setID(screenId);
        // Unlike in createScreen, a null message stays null here; non-null text is capped at 256
        // bytes.
        screenParts.setMessage(message == null ? null : openAPIString(message, 256));
        return screenParts;
    }

    public static CmTypeControl createControl(final String controlId, final String message, final String customName) {
        validateScreenId(controlId);
        CmTypeControl control = new CmTypeControl();
        control.setID(controlId);
        // The custom name and the message have separate caps of 48 and 384 UTF-8 bytes.
        control.setCustomName(openAPIString(customName, 48));
        control.setMessage(openAPIString(message, 384));
        return control;
    }

    /**
     * Unlike the other builders, this one neither validates the ID nor caps the name length.
     */
    static CmTypeLinkButton createDynamicLinkButton(final String buttonId, final String message) {
        CmTypeLinkButton button = new CmTypeLinkButton();
        button.setID(buttonId);
        button.setName(message);
        button.setEntry((short) 2);
        return button;
    }

    public static AuthParameterList makeAuthParams(final UserSession userSession) {
        AuthParameterList authParams = new AuthParameterList();
        // The declared array size of 1 matches the single parameter added, the session's auth ID.
        authParams.setArraySize(1);
        String sessionUuid = userSession.getSessionAuthId();
        authParams.getAuthParameter().add(sessionUuid);
        return authParams;
    }

    /**
     * The returned state carries a screen holding only the given ID; the ID does not go through
     * validateScreenId.
     */
    static AuthenticationState createAuthenticationIncompleteState(final String screenId) {
        AuthenticationState authState = new AuthenticationState();
        authState.setState((short) 2);
        CmTypeScreen screen = new CmTypeScreen();
        screen.setID(screenId);
        authState.setScreen(screen);
        return authState;
    }

    /**
     * Each call builds a fresh header with application ID 0 and version 101.0.
     */
    public static TypeHeaderDevRes getResponseHeader() {
        TypeHeaderDevRes responseHeader = new TypeHeaderDevRes();
        responseHeader.setApplicationID(BigInteger.ZERO);
        Version version = new Version();
        version.setMajor(101);
        version.setMinor(0);
        responseHeader.setVersion(version);
        return responseHeader;
    }

    public static CmTypeFunctionVersion getFunctionVersion(final Application application) {
        return getFunctionVersion(application.getApplicationType().getValue(), application.getVersionMajor(), application.getVersionMinor());
    }

    /**
     * Values are narrowed to short by plain casts, so numbers outside the short range wrap; for
     * example, 65537 becomes 1.
     */
    public static CmTypeFunctionVersion getFunctionVersion(final int applicationType, final long versionMajor, final long versionMinor) {
        CmTypeFunctionVersion functionVersion = new CmTypeFunctionVersion();
        functionVersion.setApplicationType((short) applicationType);
        functionVersion.setMajor((short) versionMajor);
        functionVersion.setMinor((short) versionMinor);
        functionVersion.setSpecial("");
        return functionVersion;
    }

    public static UserDataInfo createUserData(final UserSession userSession) {
        UserDataInfo userDataInfo = new UserDataInfo();
        // The external username goes in the first user data slot.
        userDataInfo.setUserData1(userSession.getExternalUsername());
        return userDataInfo;
    }

    public static ResAuthenticateTrack createUserTrack(final UserSession userSession) {
        ResAuthenticateTrack track = new ResAuthenticateTrack();
        // The track ID comes from the numeric session ID, and its name comes from the account
        // name.
        track.setID(BigInteger.valueOf(userSession.getId()));
        track.setName(userSession.getAccountName());
        return track;
    }

    public static CmTypeUserInformation createUserInformation(final UserSession userSession) {
        CmTypeUserInformation userInfo = new CmTypeUserInformation();
        TypeUserInformationEmail userEmail = new TypeUserInformationEmail();
        userEmail.setAddress(userSession.getEmailAddress());
        userInfo.setEmail(userEmail);
        return userInfo;
    }

    public static ResAuthenticateUser createAuthenticatedUser(final UserSession userSession) {
        ResAuthenticateUser user = new ResAuthenticateUser();
        // The user ID is sent as its decimal string, alongside the external username and a fixed
        // server name.
        user.setID(String.valueOf(userSession.getUserId()));
        user.setName(userSession.getExternalUsername());
        user.setServerName("papercut");
        return user;
    }

    static TypeSelectionDataSelection createSelectionDataItem(final String value, final int id) {
        TypeSelectionDataSelection selectionItem = new TypeSelectionDataSelection();
        selectionItem.setID(String.valueOf(id));
        selectionItem.setName(value);
        return selectionItem;
    }

    static CmTypeMessage createMessage(final String value) {
        CmTypeMessage message = new CmTypeMessage();
        message.setValue(value);
        return message;
    }

    public static String wordWrap(String text, int maxLineLength, String lineSeparator) {
        // With wrapLongWords true, a word longer than maxLineLength is split across lines instead
        // of overflowing.
        return WordUtils.wrap(text, maxLineLength, lineSeparator, true);
    }

    /**
     * Wraps each input line on its own and joins the results with "\n". The final trim drops the
     * trailing newline and any leading whitespace of the first line, so ["ab cd", "ef"] at width 2
     * gives "ab\ncd\nef".
     */
    public static String formatMultiline(final List<String> lines, int maxLineLength) {
        StringBuilder message = new StringBuilder();
        for (String line : lines) {
            message.append(wordWrap(line, maxLineLength, "\n")).append('\n');
        }
        return message.toString().trim();
    }

    /**
     * Keeps the FunctionInfo entries whose Type equals appType and turns their Major and Minor
     * into a number through "major.minor" in Locale.ROOT; Major 3 and Minor 5 give 3.5 whatever
     * the default locale. The TreeSet sorts ascending and merges duplicates. A missing Type or
     * version element throws NullPointerException, and a non-numeric or out-of-range value throws
     * NumberFormatException.
     */
    public static SortedSet<Double> getDeviceDescriptionFunctionVersions(final Element deviceDescription,
                                                                         final short appType) {
        return getFunctionListElement(deviceDescription).stream()
                .filter(java.util.Objects::nonNull)
                .filter(info -> Short.parseShort(info.element("Type").getText()) == appType)
                .map(info -> info.element("FunctionVersion"))
                .map(functionVersion -> Double.valueOf(
                        String.format(
                                Locale.ROOT,
                                "%d.%d",
                                Byte.valueOf(functionVersion.element("Major").getText()),
                                Byte.valueOf(functionVersion.element("Minor").getText())
                        )
                ))
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Maps each function Type to its FunctionName. distinct drops repeated identical pairs, but
     * one Type listed under two different names makes Collectors.toMap throw
     * IllegalStateException.
     */
    public static Map<Short, String> getDeviceDescriptionFunctionTypes(final Element deviceDescription) {
        List<Element> functionList = getFunctionListElement(deviceDescription);

        return functionList.stream()
                .map(info -> new AbstractMap.SimpleEntry<>(
                        Short.valueOf(info.element("Type").getText()),
                        info.element("FunctionName").getText()
                ))
                .distinct()
                .collect(Collectors.toMap(
                        AbstractMap.SimpleEntry::getKey,
                        AbstractMap.SimpleEntry::getValue
                ));
    }

    /**
     * Each step may find no element, so a null description or a missing External or
     * FunctionInfoList yields an empty list, never null.
     */
    private static List<Element> getFunctionListElement(
            @Nullable Element deviceDescription) {
        return Optional.ofNullable(deviceDescription)
                .map(e -> e.element("External"))
                .map(e -> e.element("FunctionInfoList"))
                .map(e -> e.elements("FunctionInfo"))
                .orElse(Collections.emptyList());
    }

}
