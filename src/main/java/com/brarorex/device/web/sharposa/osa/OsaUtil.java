/*
 * Static helpers that sit between the device's OSA SOAP messages and the server's job and limit
 * model. They answer Hello, GetUserInfo and Event requests with responses that echo the request's
 * generic block, check device settings for the acm property and the scan app's screen, map SOAP
 * faults to OsaDeviceError values, choose how authorize limits are computed, and turn finished job
 * results into JobDetails lists. Job results enter through getJobResultDetails, which dispatches
 * on the result's class and job type to the scan, fax, copy, print or document filing converters.
 * Those converters share the property lookups and the sheet-first page count rule further down.
 * The class holds no mutable state; its only blocking step is a one-second sleep when access is
 * denied and an escrow transaction is still open.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.LocalizedEnum;
import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.sharposa.SharpOsaDevicePaperSize;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.escrow.SharpOsaEscrowTransactionHandler;
import com.brarorex.device.web.sharposa.monitor.SharpOsaAuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposa.monitor.SharpOsaAuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.util.UrlUtil;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.ScanJobDetails;

import jakarta.xml.soap.DetailEntry;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLMAINFEATURETYPE;
import jp.sc.schemas.mfp.osa_1_1.ACLSUBFEATURETYPE;
import jp.sc.schemas.mfp.osa_1_1.AUTHEXTENSIONTYPE;
import jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.ArrayOfPROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.DEVICEINFOTYPE;
import jp.sc.schemas.mfp.osa_1_1.EJOBMARKTYPE;
import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.Event;
import jp.sc.schemas.mfp.osa_1_1.EventResponse;
import jp.sc.schemas.mfp.osa_1_1.GetDeviceSettingsResponse;
import jp.sc.schemas.mfp.osa_1_1.GetUserInfo;
import jp.sc.schemas.mfp.osa_1_1.GetUserInfoResponse;
import jp.sc.schemas.mfp.osa_1_1.Hello;
import jp.sc.schemas.mfp.osa_1_1.HelloResponse;
import jp.sc.schemas.mfp.osa_1_1.JOBCOUNTTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSBASETYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSCOPYTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSDOCFILINGTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSPRINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSSCANTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPEXTENSIONSTYPE;
import jp.sc.schemas.mfp.osa_1_1.MFPJOBIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.OPAQUEDATATYPE;
import jp.sc.schemas.mfp.osa_1_1.OSAJOBIDTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYSETTYPE;
import jp.sc.schemas.mfp.osa_1_1.PROPERTYTYPE;
import jp.sc.schemas.mfp.osa_1_1.RESOURCEACCESSPOINTTYPE;
import jp.sc.schemas.mfp.osa_1_1.RESOURCEPAPERTYPE;
import jp.sc.schemas.mfp.osa_1_1.SCREENINFOTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.togglz.core.util.Preconditions;

public class OsaUtil {
  /**
   * The fault detail is searched for an entry with the second local name and, inside it, a child
   * element with the first; that child's text becomes the sub-code matched against OsaFault.
   */
  public static final String SOAP_FAULT_SUB_CODE_ELEMENT_NAME = "sub-code";
  public static final String SOAP_FAULT_OSA_DETAIL_ENTRY_NAME = "osa-detail";
  /**
   * Compared, ignoring case, with the acm property's value in isACMInstalled.
   */
  public static final String ENABLED = "enabled";
  /**
   * Auth extension data types and a property name, compared ignoring case when the device's Hello
   * request is answered; interval carries the awake timeout in minutes.
   */
  static final String AUTH_HID = "hid";
  static final String AUTH_OFFLINE_SUPPORT = "offline-support";
  static final String AUTH_INTERVAL = "interval";
  static final String DEV_ACM = "acm";
  /**
   * A print job counts as started from document filing when its DocFiling property value ends with
   * this text, ignoring case.
   */
  static final String PRINT_JOB_PROPERTY_DOC_FILING_AFFIX_VALUE_CALL = "CALL";
  private static final Logger logger = LoggerFactory.getLogger(OsaUtil.class);
  /**
   * Pause before the second escrow check when access is denied and multiple jobs are denied; it
   * blocks the calling thread.
   */
  private static final long THREAD_SLEEP_MILLIS = 1000; // 1 second
  /**
   * Matched as a substring of the duplex mode property value, so any value containing it marks a
   * copy as duplex.
   */
  private static final String DUPLEX_MODE_2_SIDED_VALUE = "2SIDED";

  /**
   * Only static helpers; the class is not instantiated.
   */
  private OsaUtil() {}

  /**
   * Picks the device family from the request path; the checks run in order and the first match
   * wins. A blank URI, no match, or the sharp-osa-n2 path with isSFP false all give the default
   * type; the same path with isSFP true gives the SFP type. Matching is by substring ignoring
   * case, so case differences in the path do not matter.
   */
  public static OsaDeviceType getDeviceType(String requestUri, boolean isSFP) {
    OsaDeviceType osaDeviceType = OsaDeviceType.SHARP_OSA_N2;

    if (StringUtils.isNotBlank(requestUri)) {
      if (StringUtils.containsIgnoreCase(requestUri, "/toshiba-econnect-n2")) {
        osaDeviceType = OsaDeviceType.TOSHIBA_ECONN_N2;
      } else if (StringUtils.containsIgnoreCase(requestUri, "/hp-osa-n2")) {
        osaDeviceType = OsaDeviceType.HP_OSA_N2;
      } else if (StringUtils.containsIgnoreCase(requestUri, "/sharp-osa-le")) {
        osaDeviceType = OsaDeviceType.SHARP_OSA_LE;
      } else if (StringUtils.containsIgnoreCase(requestUri, "/sharp-osa-n2") && isSFP) {
        osaDeviceType = OsaDeviceType.SHARP_OSA_N2_SFP;
      }
    }
    return osaDeviceType;
  }

  /**
   * True only for a parsable version of 5.1 or higher: "5.1" and "6.0" give true, "5.0" and "4.9"
   * give false, and a blank or unparsable string gives false.
   */
  static boolean isDeviceOsa51orLater(String deviceOSAVersion) {
    return getOsaMajorAndMinorVersion(deviceOSAVersion)
        .map(
            pair ->
                (pair.get0() > 5) || (pair.get0() == 5 && pair.get1() >= 1)) // version >= 5.1
        .orElse(false);
  }

  /**
   * Checks only the major number: "5.0" gives true and "4.9" gives false; blank or unparsable
   * input gives false.
   */
  static boolean isDeviceOsa50orLater(String deviceOSAVersion) {
    return getOsaMajorAndMinorVersion(deviceOSAVersion)
        .map(pair -> pair.get0() >= 5) // major version >= 5
        .orElse(false);
  }

  /**
   * Returns the major and minor numbers of a version such as "5.1" or "5.1 beta", or empty when
   * the input is blank or does not fit the pattern.
   */
  static Optional<Pair<Integer, Integer>> getOsaMajorAndMinorVersion(String deviceOSAVersion) {
    if (StringUtils.isNotBlank(deviceOSAVersion)) {
      try {
        // matches() requires the whole string to fit: two dot-separated digit runs, optionally
        // followed by one whitespace character and word characters. "5.1.2" and " 5.1" do not fit
        // and give empty.
        Pattern pattern = Pattern.compile("^(\\d+)\\.(\\d+)(\\s\\w*)?");
        Matcher matcher = pattern.matcher(deviceOSAVersion);
        if (matcher.matches()) {
          int majorVersion = Integer.parseInt(matcher.group(1));
          int minorVersion = Integer.parseInt(matcher.group(2));
          return Optional.of(Pair.from(majorVersion, minorVersion));
        }
      } catch (Exception e) {
        logger.error(
            "Could not parse API version '{}' Error={}", deviceOSAVersion, e.getMessage(), e);
      }
    }

    return Optional.empty();
  }

  /**
   * True when the Hello request carries a non-empty auth extension list; any null link in the
   * chain gives false.
   */
  static boolean isAuthExtAvailable(final Hello parameters) {
    return parameters != null
        && parameters.getExtensions() != null
        && parameters.getExtensions().getAuthExtension() != null
        && !parameters.getExtensions().getAuthExtension().isEmpty();
  }

  /**
   * Blank covers null, empty and whitespace-only IDs; getJobId relies on this to reject a UID
   * before returning it.
   */
  static void validateJobId(@Nullable String jobId) {
    if (StringUtils.isBlank(jobId)) {
      throw new IllegalArgumentException("Invalid scan job ID");
    }
  }

  /**
   * The same session ID string is set as the UI session ID here and, through createMfpJobType,
   * also as the outer session ID.
   */
  public static OSAJOBIDTYPE createJobType(
      String deviceJobId, final String sharpUiSessionId, final EMFPJOBTYPE deviceJobType) {
    final OSAJOBIDTYPE osajobIdType = new OSAJOBIDTYPE();
    osajobIdType.setUid(deviceJobId);
    osajobIdType.setJobType(deviceJobType);
    osajobIdType.setUISessionId(sharpUiSessionId);
    return osajobIdType;
  }

  public static MFPJOBIDTYPE createMfpJobType(
      String deviceJobId, final String sharpUiSessionId, final EMFPJOBTYPE deviceJobType) {

    // Convenience method - less verbose code to make MFPJOBIDTYPE objects
    final MFPJOBIDTYPE jobIdType = new MFPJOBIDTYPE();
    jobIdType.setJobId(createJobType(deviceJobId, sharpUiSessionId, deviceJobType));
    jobIdType.setSessionId(sharpUiSessionId);

    return jobIdType;
  }

  /**
   * Checks whether the hello request has the hid auth extension.
   *
   * @param parameters the hello request
   * @return true if available, otherwise false
   */
  static boolean isNativeCardAuthAvailable(final Hello parameters) {
    // A null request or missing extension list means no card auth; an empty list falls through the
    // loop to false.
    if (parameters == null
        || parameters.getExtensions() == null
        || parameters.getExtensions().getAuthExtension() == null) {
      return false;
    }

    // Only the data type is compared, ignoring case; the first hid entry ends the search.
    for (final AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {
      if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Create the hello response with the offline timeout and supported ext.
   *
   * @param parameters the hello request
   * @return return the response
   */
  static HelloResponse createHelloResponse(Hello parameters, final int awakeTimeoutInMinutes) {

    // Both arguments are checked before anything is built, so invalid input never yields a partial
    // response.
    if (parameters == null) {
      throw new IllegalArgumentException("The parameters input cannot be null");
    }

    // Zero or negative timeouts are rejected because the value is sent to the device as the
    // interval property.
    if (awakeTimeoutInMinutes <= 0) {
      throw new IllegalArgumentException(
          String.format("Invalid awakeTimeoutInMinutes input %d", awakeTimeoutInMinutes));
    }

    final HelloResponse helloResponse = new HelloResponse();

    // The response echoes the request's generic block, as the event and user info responses also
    // do.
    helloResponse.setGeneric(parameters.getGeneric());

    // Without auth extensions the response carries only the generic block.
    if (isAuthExtAvailable(parameters)) {
      final MFPEXTENSIONSTYPE mfpExtensionType = new MFPEXTENSIONSTYPE();

      // For each auth ext - create the adequate response
      for (final AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {
        // Data types other than offline-support and hid are not echoed back, so the device sees
        // only the extensions answered here.
        if (AUTH_OFFLINE_SUPPORT.equalsIgnoreCase(ext.getDataType())) {

          logger.debug(
              "Device Hello request has {} auth extension.  Will respond with awake timeout={}",
              AUTH_OFFLINE_SUPPORT,
              awakeTimeoutInMinutes);

          // Set the interval
          final PROPERTYTYPE propType = new PROPERTYTYPE();
          propType.setSysName(AUTH_INTERVAL);
          propType.setValue(Integer.toString(awakeTimeoutInMinutes));

          // Set AUTHEXTENSIONTYPE description
          final ArrayOfPROPERTYTYPE propTypeArr = new ArrayOfPROPERTYTYPE();
          propTypeArr.getProperty().add(propType);

          // The request's own extension object receives the interval metadata and is added to the
          // response, so the request object is changed as well.
          ext.setMetadata(propTypeArr);
          mfpExtensionType.getAuthExtension().add(ext);

        } else if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
          logger.debug(
              "Device Hello request has {} auth extension.",
              AUTH_HID);

          // For hid a new extension holding only the data type is sent back, leaving out any
          // metadata the request had.
          final AUTHEXTENSIONTYPE hidExt = new AUTHEXTENSIONTYPE();
          hidExt.setDataType(ext.getDataType());
          mfpExtensionType.getAuthExtension().add(hidExt);
        }
      }

      // Extensions are set only when at least one was answered; a request with only other data
      // types gets no extensions element.
      if (!mfpExtensionType.getAuthExtension().isEmpty()) {
        helloResponse.setSetExtensions(mfpExtensionType);
      }
    }

    return helloResponse;
  }

  /**
   * Checks if the Application Communication Module (MX-AMX2) is installed or not. This is needed
   * for scan integration to work.
   *
   * @param response Device settings response
   * @return TRUE if the Application Communication Module is installed
   */
  public static boolean isACMInstalled(GetDeviceSettingsResponse response) {
    // Stays false when the response, its device setting or its OSA info is missing, or when no acm
    // property is present.
    boolean isInstalled = false;

    if (response != null
        && response.getDeviceSetting() != null
        && response.getDeviceSetting().getOsaInfo() != null) {
      for (PROPERTYTYPE propertyType : response.getDeviceSetting().getOsaInfo().getProperty()) {
        // The first acm property decides: its value must equal enabled ignoring case, and the
        // break stops any later acm entry from being read.
        if (DEV_ACM.equalsIgnoreCase(propertyType.getSysName())) {
          if (ENABLED.equalsIgnoreCase(propertyType.getValue())) {
            isInstalled = true;
          }
          break;
        }
      }
    }

    logger.debug(
        "isACMInstalled: Application Communication Module (MX-AMX2) {}",
        isInstalled ? "is installed." : "is not installed. Scan integration is not available.");
    return isInstalled;
  }

  /**
   * Searches the device's screen list for the OSA application whose address is equivalent to the
   * given scan app URL and returns that screen's sub mode, or empty when no screen matches.
   */
  static Optional<String> getScanOsaAppFromDeviceSettingsResponse(
      GetDeviceSettingsResponse response, String scanAppUrl) {
    if (response != null
        && response.getScreens() != null
        && response.getScreens().getScreen() != null) {
      List<SCREENINFOTYPE> list = response.getScreens().getScreen();
      for (SCREENINFOTYPE screen : list) {
        // All three tests must hold: the main mode matched ignoring case, a sub mode with the
        // OSA_APPLICATION_ prefix, and an address UrlUtil treats as equivalent; the first such
        // screen wins.
        if (StringUtils.equalsIgnoreCase(screen.getMainMode(), "SHARP_OSA")
            && StringUtils.startsWithIgnoreCase(screen.getSubMode(), "OSA_APPLICATION_")
            && UrlUtil.equivalentUrls(screen.getAppAddress(), scanAppUrl)) {
          logger.debug("getScanOsaApp: Found scan app URL '{}'", scanAppUrl);
          return Optional.ofNullable(screen.getSubMode());
        }
      }
    }

    logger.debug(
        "getScanOsaApp: Could not find the expected scan app URL '{}' in the device's app list.",
        scanAppUrl);
    return Optional.empty();
  }

  /**
   * Guards event handling: the event, its data, and that data's user info, device info and details
   * must all be non-null.
   */
  static boolean isValidEvent(Event event) {
    return event != null
        && event.getEventData() != null
        && event.getEventData().getUserInfo() != null
        && event.getEventData().getDeviceInfo() != null
        && event.getEventData().getDetails() != null;
  }

  /**
   * Throws for a null event; the response holds only the echoed generic block.
   */
  static EventResponse createEventResponse(Event event) {
    Preconditions.checkNotNull(event);

    EventResponse response = new EventResponse();
    response.setGeneric(event.getGeneric());

    return response;
  }

  /**
   * Builds the user info reply with three metadata properties in fixed order: login-name,
   * display-name and email-address. The account ID is copied from the request, so the request's
   * arg and user info, and userDetails, must be non-null.
   */
  static GetUserInfoResponse createGetUserInfoResponse(
      GetUserInfo request, String username, BasicUserDetails userDetails) {

    OPAQUEDATATYPE properties = new OPAQUEDATATYPE();

    PROPERTYTYPE loginNameProp = new PROPERTYTYPE();
    loginNameProp.setSysName("login-name");
    loginNameProp.setValue(username);
    properties.getAny().add(loginNameProp);

    PROPERTYTYPE displayNameProp = new PROPERTYTYPE();
    displayNameProp.setSysName("display-name");

    // Fall back to the username when the full name is blank
    if (userDetails.getFullName() != null && !userDetails.getFullName().trim().isEmpty()) {
      displayNameProp.setValue(userDetails.getFullName());
    } else {
      displayNameProp.setValue(username);
    }
    properties.getAny().add(displayNameProp);

    PROPERTYTYPE emailAddressProp = new PROPERTYTYPE();
    emailAddressProp.setSysName("email-address");
    // The email is set as returned, with no fallback, so it may be null or blank.
    emailAddressProp.setValue(userDetails.getEmailAddress());
    properties.getAny().add(emailAddressProp);

    CREDENTIALSTYPE userInfo = new CREDENTIALSTYPE();
    userInfo.setAccountId(request.getArg().getUserInfo().getAccountId());
    userInfo.setMetadata(properties);

    // Create the response object
    GetUserInfoResponse response = new GetUserInfoResponse();
    response.setGeneric(request.getGeneric());
    response.setUserInfo(userInfo);
    return response;
  }

  /**
   * Sets allow to true on every main feature and sub-feature in the ACL, then, for sub-features
   * whose name contains WEB-SETTINGS ignoring case and that have details, sets the detail values
   * to false through OsaAclUtil.
   */
  static void disableWebSettingFeatures(ACLDOCTYPE aclDocType) {
    for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
      featureType.setAllow(true);
      for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
        subFeatureType.setAllow(true);
        // Sub-features without details keep only the allow flag set above.
        if (StringUtils.containsIgnoreCase(subFeatureType.getSysName(), "WEB-SETTINGS")) {
          if (subFeatureType.getDetails() != null) {
            logger.debug("Turning off details of: SUB-FEATURE:{}", subFeatureType.getSysName());
            OsaAclUtil.setSubFeatureDetailValues(subFeatureType, false);
          }
        }
      }
    }
  }

  /**
   * @param deviceInfo The SHARP-provided DEVICEINFOTYPE data
   * @return The SHARP-provided UUID which is guaranteed to be non-null.
   * @throws ApplicationException if the UUID is blank
   */
  public static String getSharpDeviceId(DEVICEINFOTYPE deviceInfo) {
    // deviceInfo must be non-null; the UUID is returned unchanged when it has any non-blank
    // content.
    String deviceId = deviceInfo.getUuid();
    if (StringUtils.isBlank(deviceId)) {
      logger.error("Vendor device information has an invalid, blank device ID");
      throw new ApplicationException("Blank vendor device ID");
    }
    return deviceId;
  }

  static int getScanJobPagesCount(final List<RESOURCEPAPERTYPE> jobResultsPaperOut) {

    int pageCount = 0;

    // Use the page count of the last paper out entry that has a copies count

    if (jobResultsPaperOut != null && !jobResultsPaperOut.isEmpty()) {
      // Each qualifying entry overwrites the count. For entries A (copies, 3 sheets), B (no
      // copies) and C (copies, 0 sheets, 5 completed pages) the result is 5; a null or empty list
      // gives 0.
      for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
        if (paperOut.getCopiesCount() != null && !paperOut.getCopiesCount().isEmpty()) {
          pageCount = getPageCount(paperOut);
        }
      }
    }

    return pageCount;
  }

  /**
   * Maps a failed device call to an OsaDeviceError. Only a SOAPFaultException is inspected, and
   * only its first detail entry; any other exception, or a fault without a detail entry, is logged
   * and gives empty. Once a detail entry is found, its result is returned without that log line.
   */
  public static Optional<OsaDeviceError> getDeviceFaultType(
      Exception exception,
      DeviceSession deviceSession,
      boolean denyMultipleJobs,
      boolean isInsufficientCredit) {

    if (exception instanceof SOAPFaultException) {
      SOAPFault soapFault = ((SOAPFaultException) exception).getFault();

      String faultCode = soapFault.getFaultCode();

      if (soapFault.getDetail() != null) {
        Iterator<?> detailEntries = soapFault.getDetail().getDetailEntries();
        if (detailEntries.hasNext()) {
          DetailEntry detailEntry = (DetailEntry) detailEntries.next();
          return processSoapFaultDetailEntry(
              faultCode, detailEntry, deviceSession, denyMultipleJobs, isInsufficientCredit);
        }
      }
    }

    logger.error("Failed to perform scan: {}", exception.getMessage());

    return Optional.empty();
  }

  /**
   * The detail entry must be named osa-detail; its children are scanned up to the first sub-code
   * element, whose text is matched together with the fault code. Without such a child the result
   * is empty.
   */
  private static Optional<OsaDeviceError> processSoapFaultDetailEntry(
      String faultCode,
      DetailEntry detailEntry,
      DeviceSession deviceSession,
      boolean denyMultipleJobs,
      boolean isInsufficientCredit) {

    if (detailEntry != null
        && OsaUtil.SOAP_FAULT_OSA_DETAIL_ENTRY_NAME.equals(detailEntry.getLocalName())) {
      Iterator<?> childElements = detailEntry.getChildElements();

      // Children that are not SOAPElement instances, such as text nodes, are skipped.
      while (childElements != null && childElements.hasNext()) {
        Object soapElement = childElements.next();

        if (soapElement instanceof SOAPElement
            && OsaUtil.SOAP_FAULT_SUB_CODE_ELEMENT_NAME.equals(
            ((SOAPElement) soapElement).getLocalName())) {
          return getOsaErrorByFaultCode(
              faultCode,
              ((SOAPElement) soapElement).getValue(),
              deviceSession,
              denyMultipleJobs,
              isInsufficientCredit);
        }
      }
    }

    return Optional.empty();
  }

  /**
   * Both the fault code and the sub-code must equal one OsaFault pair; a matching code with a
   * different sub-code gives empty.
   */
  private static Optional<OsaDeviceError> getOsaErrorByFaultCode(
      String faultCode,
      String subCode,
      DeviceSession deviceSession,
      boolean denyMultipleJobs,
      boolean isInsufficientCredit) {

    OsaDeviceError deviceError = null;

    if (OsaFault.ORIGINAL_NOT_FOUND.getCode().equals(faultCode)
        && OsaFault.ORIGINAL_NOT_FOUND.getSubCode().equals(subCode)) {

      logger.debug("Device SOAP fault: No source media in the feeder or platen.");
      deviceError = OsaDeviceError.ORIGINAL_NOT_FOUND;

    } else if (OsaFault.ACCESS_DENIED.getCode().equals(faultCode)
        && OsaFault.ACCESS_DENIED.getSubCode().equals(subCode)) {

      // For access denied the answer depends on the user session and the two flags, and may still
      // be empty.
      deviceError =
          getOsaErrorForAccessDenied(deviceSession, denyMultipleJobs, isInsufficientCredit)
              .orElse(null);
    }

    return Optional.ofNullable(deviceError);
  }

  /**
   * Gives empty when no user is logged in on the session. Insufficient credit wins over every
   * other check. Otherwise MULTIPLE_JOBS_FOUND is returned only if multiple jobs are denied and
   * the user still has an uncommitted escrow transaction one second after the first check; a
   * transaction committed within that second gives empty.
   */
  private static Optional<OsaDeviceError> getOsaErrorForAccessDenied(
      DeviceSession deviceSession, boolean denyMultipleJobs, boolean isInsufficientCredit) {

    return deviceSession
        .getLoggedInUserSession()
        .flatMap(
            deviceUserSession -> {
              if (isInsufficientCredit) {
                return Optional.of(OsaDeviceError.INSUFFICIENT_CREDIT);
              }

              String username = deviceUserSession.getAuthenticatedUsername();

              // When multiple jobs are denied and the user has an uncommitted escrow
              // transaction, wait briefly and check again
              if (denyMultipleJobs
                  && deviceSession.userHasUncommittedEscrowTx(username)) {

                try {
                  Thread.sleep(THREAD_SLEEP_MILLIS);
                } catch (InterruptedException e) {
                  // The interrupt flag is restored and the method goes on to the second check at
                  // once instead of waiting out the full second.
                  Thread.currentThread().interrupt();
                }

                // ask again if the user has uncommitted escrow
                // if the user still has an uncommitted
                // EscrowTx then they must have multiple jobs
                if (deviceSession.userHasUncommittedEscrowTx(username)) {
                  return Optional.of(OsaDeviceError.MULTIPLE_JOBS_FOUND);
                }
              }

              return Optional.empty();
            });
  }

  /**
   * @param parameters the authorize request parameters
   * @param sharpOsaManager SHARP OSA Manager instance
   * @param extDeviceAPI the PaperCut server API
   * @param escrowTransactionHandler The escrow transaction handler
   * @param integratedSanJobMonitor The integrated scan job monitor
   * @param nativeJobMonitor The native job monitor
   * @return The user's limits, determined depending on the job type.
   * @throws ApplicationException when the device ID is blank or no device session exists for it
   */
  static LIMITSDOCTYPE getAuthorizeLimits(
      final OsaAuthorizeRequest parameters,
      final SharpOsaManager sharpOsaManager,
      ExtDeviceAPI extDeviceAPI,
      SharpOsaEscrowTransactionHandler escrowTransactionHandler,
      SharpOsaAuthorizedIntegratedScanJobMonitor integratedSanJobMonitor,
      SharpOsaAuthorizedNativeJobMonitor nativeJobMonitor) {

    // Find the device
    String sharpDeviceId = parameters.getDeviceInfo().getUuid();
    if (StringUtils.isBlank(sharpDeviceId)) {
      throw new ApplicationException("GetUserInfo missing valid device ID");
    }

    // getJobType throws IllegalArgumentException when the request has no MFP job ID. getJobMode
    // gives the empty string when no mode is set, so the prefix and equality checks below always
    // get a non-null mode.
    final EMFPJOBTYPE jobType = getJobType(parameters.getMfpJobId());
    final String jobMode = getJobMode(parameters);
    // The account ID must be non-null, because isPrintAndSend calls equals on it.
    String accountId = parameters.getUserInfo().getAccountId();
    // A device ID with no session also ends the request with an ApplicationException, so nothing
    // is computed for unknown devices.
    DeviceSession deviceSession =
        sharpOsaManager
            .getDeviceSession(sharpDeviceId)
            .orElseThrow(
                () -> new ApplicationException(String.format("Invalid vendor device id %s", sharpDeviceId)));

    // This service request is made for several jobs
    // For copy and scan we need to get the data from the source of truth
    // otherwise just copy the cached device data from the deviceSession

    // Fax & send and print & send jobs are excluded from the first condition

    boolean isCopyScanPrintJob =
        (jobType == EMFPJOBTYPE.COPY
            || jobType == EMFPJOBTYPE.SCAN
            || isOnDevicePrint(jobType, jobMode, accountId));

    // Example: a print job from a user account in an e-mail send mode is on-device print and not
    // print and send, since the account is not the device print session account, so it gets fresh
    // limits.
    boolean isFaxAndSendOrPrintAndSend = isFaxAndSend(jobMode) || isPrintAndSend(jobMode, accountId);

    // Document filing counts only for the reprint and scan to HDD modes, compared exactly; other
    // document filing modes take the cached path.
    boolean isScanToDisk =
        (jobType == EMFPJOBTYPE.DOCFILING) && (isReprint(jobMode) || isScanToHdd(jobMode));

    LIMITSDOCTYPE limits;

    // Fresh limits come from OsaLimitsUtil for copy, scan and on-device print unless the mode is
    // PC fax send or print and send, and always for document filing reprint or scan to HDD.
    if ((isCopyScanPrintJob && !isFaxAndSendOrPrintAndSend) || isScanToDisk) {
      limits =
          OsaLimitsUtil.getJobLimits(
              parameters,
              deviceSession,
              extDeviceAPI,
              escrowTransactionHandler,
              integratedSanJobMonitor,
              nativeJobMonitor);
    } else {
      // Every other job, such as fax or PC fax send, works on the value cloneLimitsDoc returns for
      // the session's cached limits, which setMaxLimits then adjusts.
      limits = OsaLimitsUtil.cloneLimitsDoc(deviceSession.getLimits());
      OsaLimitsUtil.setMaxLimits(limits);
    }

    logger.debug(OsaLimitsUtil.limitsToString(limits));
    return limits;
  }

  /**
   * Long running jobs are broadcast and e-mail send jobs.
   *
   * @param parameters the authorize request parameters
   * @return true if the request is for a long running job false otherwise
   */
  public static boolean isLongRunningJob(final OsaAuthorizeRequest parameters) {
    // Exact name comparison, unlike the prefix check in isPrintAndSend, so a mode with text after
    // the broadcast or e-mail send name is not long running here.
    final String jobMode = getJobMode(parameters);
    return OsaJobMode.JOB_MODE_BROADCAST.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_E_MAIL_SEND.name().equals(jobMode);
  }

  /**
   * True for a print job when the account is not the device print session account, or when the
   * mode is one of the four direct print modes. Example: the device print session account with the
   * USB direct print mode gives true; the same account with the broadcast mode gives false.
   */
  public static boolean isOnDevicePrint(EMFPJOBTYPE jobType, String jobMode, String accountId) {
    // Note: this does not include:
    // - PC Fax
    // - Print & Send
    return (jobType == EMFPJOBTYPE.PRINT
        && (!DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID.equals(accountId)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_USB.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_FTP.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_SMB.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_WEB.name().equals(jobMode)));
  }

  /**
   * Checks whether a print job was caused by a document filing operation on the device.
   *
   * @param properties the ARRAYOFPROPERTYSET properties of the job results
   * @return true if the PROPERTY DocFiling, value is something ends with CALL
   */
  static boolean isDocFilingOnDevicePrintJob(final ArrayOfPROPERTYSETTYPE properties) {
    // A null property array gives false; a missing DocFiling property gives the empty string,
    // which never ends with CALL.
    return properties != null
        && StringUtils.endsWithIgnoreCase(
        getDocFilingProperty(properties.getProperty()),
        PRINT_JOB_PROPERTY_DOC_FILING_AFFIX_VALUE_CALL);
  }

  /**
   * These mode checks call methods on jobMode, so it must be non-null; the fax and PC fax checks
   * match by prefix, so modes with extra text after the name still match.
   */
  static boolean isFaxJob(String jobMode) {
    return jobMode.startsWith(OsaJobMode.JOB_MODE_FAX_SEND.name());
  }

  static boolean isScanToHttpJob(final String jobMode) {
    return jobMode.equals(OsaJobMode.JOB_MODE_SCAN_TO_HTTP.name());
  }

  static boolean isFaxAndSend(final String jobMode) {
    return jobMode.startsWith(OsaJobMode.JOB_MODE_PC_FAX_SEND.name());
  }

  /**
   * True only for the device print session account in a broadcast or e-mail send mode, matched by
   * prefix.
   */
  static boolean isPrintAndSend(final String jobMode, final String accountId) {
    return accountId.equals(DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID)
        && (jobMode.startsWith(OsaJobMode.JOB_MODE_BROADCAST.name())
        || jobMode.startsWith(OsaJobMode.JOB_MODE_E_MAIL_SEND.name()));
  }

  private static boolean isReprint(String jobMode) {
    return jobMode.equals(OsaJobMode.JOB_MODE_REPRINT.name());
  }

  private static boolean isScanToHdd(String jobMode) {
    return jobMode.equals(OsaJobMode.JOB_MODE_SCAN_TO_HDD.name());
  }

  /**
   * A missing job ID object and a blank UID both end in IllegalArgumentException, so a returned ID
   * is never blank.
   */
  public static String getJobId(final MFPJOBIDTYPE jobIdType) {
    if (jobIdType != null && jobIdType.getJobId() != null) {
      String jobId = jobIdType.getJobId().getUid();
      OsaUtil.validateJobId(jobId);
      return jobId;
    }
    throw new IllegalArgumentException("Invalid job ID - no job UID");
  }

  /**
   * Only the wrappers are checked; the job type itself is returned as set and may be null.
   */
  public static EMFPJOBTYPE getJobType(final MFPJOBIDTYPE jobIdType) {
    if (jobIdType != null && jobIdType.getJobId() != null) {
      return jobIdType.getJobId().getJobType();
    }
    throw new IllegalArgumentException("Invalid job ID - no job type");
  }

  /**
   * Gives the job mode's system name, or the empty string when the job settings or their job mode
   * are absent; the name itself is returned as set.
   */
  public static String getJobMode(final OsaAuthorizeRequest parameters) {
    return parameters.getJobSettings() != null && parameters.getJobSettings().getJobMode() != null
        ? parameters.getJobSettings().getJobMode().getSysName()
        : "";
  }

  /**
   * Builds one ScanJobDetails per paper out entry that has a paper size, all named after the first
   * delivery access point, or the empty string when there is none. Color pages are all or nothing
   * per entry: a grayscale entry with 6 pages gives 0 color pages, otherwise 6. Both list
   * arguments must be non-null; jobProperties may be null.
   */
  static List<JobDetails> scanJobResultsToJobDetails(
      final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
      final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint,
      final List<PROPERTYSETTYPE> jobProperties) {
    final String scanDocumentName =
        jobResultsAccessPoint.isEmpty() ? "" : jobResultsAccessPoint.getFirst().toString();

    // One job details entry per paper out entry that has a paper size
    final List<JobDetails> details =
        jobResultsPaperOut.stream()
            .filter(OsaUtil::hasPaperSize)
            .map(
                paperOut -> {
                  String paperSize =
                      getPapercutPaperSize(getPaperSize(paperOut.getProperty()));
                  boolean grayscale = isGrayscale(paperOut.getProperty());
                  int pageCount = getPageCount(paperOut);
                  int colorPageCount = grayscale ? 0 : pageCount;

                  return (JobDetails)
                      new ScanJobDetails(scanDocumentName, pageCount, colorPageCount, paperSize);
                })
            .collect(Collectors.toList());

    // Fallback if no paper out entry has a paper size
    // Count the number of pages and add them as one single entry using the original paper size
    if (details.isEmpty() && !jobResultsPaperOut.isEmpty()) {
      // The fallback counts pages from the last entry with a copies count; when that gives 0 no
      // entry is added and the list stays empty.
      int pageCount = OsaUtil.getScanJobPagesCount(jobResultsPaperOut);

      if (pageCount > 0) {

        // One grayscale entry is enough to record the whole fallback entry with no color pages.
        boolean grayscale =
            jobResultsPaperOut.stream().map(RESOURCEPAPERTYPE::getProperty).anyMatch(OsaUtil::isGrayscale);
        int colorPageCount = grayscale ? 0 : pageCount;
        // The size comes from the job's ORIGINAL_SIZE property because no paper out entry had one;
        // an absent property passes the empty string to the size lookup.
        String originalPaperSize = getPapercutPaperSize(getOriginalSize(jobProperties));

        // Update the job record part
        details.add(new ScanJobDetails(scanDocumentName, pageCount, colorPageCount, originalPaperSize));
      }
    }

    return details;
  }

  /**
   * An entry counts when any of its properties matches the PAPER_SIZE name; the value itself may
   * still be blank.
   */
  private static boolean hasPaperSize(RESOURCEPAPERTYPE paperOut) {
    return paperOut.getProperty().stream().anyMatch(OsaProperty.PAPER_SIZE::isNameMatch);
  }

  static List<JobDetails> copyJobResultsToJobDetails(
      final List<PROPERTYSETTYPE> jobResultsProperties,
      final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
      final Map<String, Double> pageCountMultipliers) {
    // Duplex is read once from the job-level properties and applied to every entry.
    boolean duplex = isDuplex(jobResultsProperties);

    return jobResultsPaperOut.stream()
        .filter(OsaUtil::hasPaperSize)
        .map(
            paperOut -> {
              String paperSize = getPapercutPaperSize(getPaperSize(paperOut.getProperty()));
              // Multipliers are keyed by the converted size string, so the map must use the
              // converted size names; a size missing from the map keeps the count unchanged.
              Double multiplier = pageCountMultipliers.getOrDefault(paperSize, 1D);
              boolean grayscale = isGrayscale(paperOut.getProperty());
              // Example: a multiplier of 2.0 and 3 pages give 6; a multiplier of 0.5 and 3 pages
              // give 1.5, which Math.round makes 2.
              int pageCount = (int) Math.round(multiplier * getPageCount(paperOut));

              return new CopyJobDetails(paperSize, grayscale, duplex, pageCount);
            })
        .collect(Collectors.toList());
  }

  /**
   * @param devicePaperSize The name of the paper size determined by the device
   * @return The PC native paper size string. If blank or unsupported, returns the "Custom" paper
   *         size string.
   */
  static String getPapercutPaperSize(final String devicePaperSize) {
    // The device size table is tried first, then PaperSizeEnum by name, then CUSTOM. Because
    // orElse takes a value rather than a supplier, the PaperSizeEnum lookup runs even when the
    // first lookup succeeds.
    return SharpOsaDevicePaperSize.getPapercutPaperSize(devicePaperSize)
        .map(LocalizedEnum::toString)
        .orElse(
            Optional.ofNullable(PaperSizeEnum.getEnum(devicePaperSize))
                .map(LocalizedEnum::toString)
                .orElse(PaperSizeEnum.CUSTOM.toString()));
  }

  /**
   * Example: 4 sheets and 8 completed pages give 4; a null or zero sheet count with 8 completed
   * pages gives 8; neither gives 0.
   */
  private static int getPageCount(RESOURCEPAPERTYPE paperOut) {
    int sheetCount = paperOut.getSheetCount() != null ? paperOut.getSheetCount() : 0;
    int pageCount = OsaUtil.getCompletedPageCount(paperOut.getPageCount());

    // Prefer the sheet count; fall back to the completed page count
    return sheetCount > 0 ? sheetCount : pageCount;
  }

  static List<JobDetails> faxJobResultsToJobDetails(
      final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
      final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {

    // With no access points the destination is "[fax]"; each paper out entry with a paper size
    // becomes one FaxJobDetails using the sheet-first page count.
    final String destination =
        !jobResultsAccessPoint.isEmpty() ? jobResultsAccessPoint.toString() : "[fax]";

    return jobResultsPaperOut.stream()
        .filter(OsaUtil::hasPaperSize)
        .map(
            paperOut -> {
              int pageCount = getPageCount(paperOut);
              return new FaxJobDetails(destination, pageCount);
            })
        .collect(Collectors.toList());
  }

  /**
   * Iterate properties and return first document filing one found, else the blank string
   *
   * @param properties the ARRAYOFPROPERTYSET properties of the job results
   * @return value of DocFiling property if it exists; otherwise, the blank string
   */
  static String getDocFilingProperty(final List<PROPERTYSETTYPE> properties) {
    // The first DocFiling property wins; the list must be non-null.
    for (final PROPERTYSETTYPE property : properties) {
      if (OsaProperty.DOC_FILING.isNameMatch(property)) {
        return property.getValue();
      }
    }
    return "";
  }

  /**
   * Unlike getOriginalSize, this expects a non-null list; the empty string means no paper size
   * property.
   */
  private static String getPaperSize(final List<PROPERTYSETTYPE> properties) {
    for (final PROPERTYSETTYPE property : properties) {
      if (OsaProperty.PAPER_SIZE.isNameMatch(property)) {
        return property.getValue();
      }
    }

    return "";
  }

  private static String getOriginalSize(final List<PROPERTYSETTYPE> properties) {
    if (properties != null) {
      for (final PROPERTYSETTYPE property : properties) {
        if (OsaProperty.ORIGINAL_SIZE.isNameMatch(property)) {
          return property.getValue();
        }
      }
    }

    return "";
  }

  /**
   * True when any color mode property has a value OsaColorSetting treats as not color; with no
   * color mode property the entry is treated as color.
   */
  private static boolean isGrayscale(List<PROPERTYSETTYPE> properties) {
    for (PROPERTYSETTYPE property : properties) {
      if (OsaProperty.COLOR_MODE.isNameMatch(property)
          && OsaColorSetting.isNotColor(property.getValue())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Any duplex mode property whose value contains 2SIDED marks the whole job as duplex; otherwise
   * it is simplex.
   */
  private static boolean isDuplex(List<PROPERTYSETTYPE> properties) {
    for (PROPERTYSETTYPE property : properties) {
      if (OsaProperty.DUPLEX_MODE.isNameMatch(property)
          && OsaProperty.isValueContains(property, DUPLEX_MODE_2_SIDED_VALUE)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns the count of the first entry marked COMPLETED; counts at other marks are ignored, and
   * a null or empty list gives 0.
   */
  private static int getCompletedPageCount(List<JOBCOUNTTYPE> jobCounts) {
    if (jobCounts != null) {
      for (final JOBCOUNTTYPE jobCount : jobCounts) {
        if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
          return jobCount.getValue();
        }
      }
    }

    return 0;
  }

  /**
   * Dispatches finished job results to a converter by result class and job type. Null means the
   * result is not recorded; an empty list means a recorded type carried nothing to count. A scan
   * result whose job type is not SCAN, or a copy result whose type is not COPY, reaches the
   * default branch and gives null.
   */
  @Nullable
  public static List<JobDetails> getJobResultDetails(
      JOBRESULTSBASETYPE jobResults, final Map<String, Double> pageCountMultipliers) {

    // The results must carry an MFP job ID wrapping a job ID, or this line throws before any
    // dispatch.
    EMFPJOBTYPE jobType = jobResults.getMfpJobId().getJobId().getJobType();

    switch (jobResults) {
      case JOBRESULTSSCANTYPE jobresultsscantype when jobType == EMFPJOBTYPE.SCAN -> {
        return getScanJobDetails(jobresultsscantype);
      }
      // Print and document filing results are dispatched on class alone; their converters decide
      // from the mode, account and properties whether to record them.
      case JOBRESULTSPRINTTYPE jobresultsprinttype -> {
        return getPrintJobDetails(jobresultsprinttype, pageCountMultipliers);
      }
      case JOBRESULTSCOPYTYPE jobresultscopytype when jobType == EMFPJOBTYPE.COPY -> {
        return getCopyJobDetails(jobresultscopytype, pageCountMultipliers);
      }
      case JOBRESULTSDOCFILINGTYPE jobresultsdocfilingtype -> {
        return getDocFilingJobDetails(jobresultsdocfilingtype, pageCountMultipliers);
      }
      default -> {
        logger.info("Skipped unsupported job result type: {}", jobResults.getClass().getName());
        return null;
      }
    }
  }

  /**
   * A job mode starting with the fax send name is converted as a fax; any other mode becomes scan
   * details. Missing resources give an empty list, and missing properties pass null to the
   * original size lookup.
   */
  private static List<JobDetails> getScanJobDetails(
      JOBRESULTSSCANTYPE scanJobResults) {
    String jobModeName = scanJobResults.getJobMode().getSysName();

    if (scanJobResults.getResources() == null) {
      return Collections.emptyList();
    } else if (isFaxJob(jobModeName)) {
      return faxJobResultsToJobDetails(
          scanJobResults.getResources().getPaperOut(),
          scanJobResults.getResources().getDeliveryInfo());
    } else {
      return scanJobResultsToJobDetails(
          scanJobResults.getResources().getPaperOut(),
          scanJobResults.getResources().getDeliveryInfo(),
          (scanJobResults.getProperties() != null)
              ? scanJobResults.getProperties().getProperty()
              : null);
    }
  }

  /**
   * Both resources and properties are needed, since paper sizes and duplex come from them; if
   * either is missing the result is an empty list.
   */
  private static List<JobDetails> getCopyJobDetails(
      JOBRESULTSCOPYTYPE copyJobResults, final Map<String, Double> pageCountMultipliers) {
    return ((copyJobResults.getResources() == null) || (copyJobResults.getProperties() == null))
        ? Collections.emptyList()
        : copyJobResultsToJobDetails(
        copyJobResults.getProperties().getProperty(),
        copyJobResults.getResources().getPaperOut(),
        pageCountMultipliers);
  }

  /**
   * Print results are recorded like copies only when they are on-device prints or were started
   * from document filing; other print jobs give null and are not recorded here.
   */
  @Nullable
  private static List<JobDetails> getPrintJobDetails(
      final JOBRESULTSPRINTTYPE printJobResults, final Map<String, Double> pageCountMultipliers) {

    EMFPJOBTYPE jobType = printJobResults.getMfpJobId().getJobId().getJobType();
    String jobModeName = printJobResults.getJobMode().getSysName();
    String accountId = printJobResults.getUserInfo().getAccountId();

    if (OsaUtil.isOnDevicePrint(jobType, jobModeName, accountId)
        || OsaUtil.isDocFilingOnDevicePrintJob(printJobResults.getProperties())) {

      // Once a print is recorded, missing resources or properties give an empty list rather than
      // null.
      if ((printJobResults.getResources() == null) || (printJobResults.getProperties() == null)) {
        return Collections.emptyList();
      } else {

        return copyJobResultsToJobDetails(
            printJobResults.getProperties().getProperty(),
            printJobResults.getResources().getPaperOut(),
            pageCountMultipliers);
      }
    }

    return null;
  }

  /**
   * Scan to HDD results are converted as scans with no delivery access points, so their document
   * name is the empty string; reprints are converted as copies; any other document filing mode
   * gives null.
   */
  @Nullable
  private static List<JobDetails> getDocFilingJobDetails(
      JOBRESULTSDOCFILINGTYPE docFilingJobResults,
      final Map<String, Double> pageCountMultipliers) {

    String jobModeName = docFilingJobResults.getJobMode().getSysName();

    if (OsaUtil.isScanToHdd(jobModeName)) {
      if (docFilingJobResults.getResources() == null) {
        return Collections.emptyList();
      } else {
        return scanJobResultsToJobDetails(
            docFilingJobResults.getResources().getPaperOut(),
            Collections.emptyList(),
            (docFilingJobResults.getProperties() != null)
                ? docFilingJobResults.getProperties().getProperty()
                : null);
      }
    } else if (OsaUtil.isReprint(jobModeName)) {
      if ((docFilingJobResults.getResources() == null)
          || (docFilingJobResults.getProperties() == null)) {
        return Collections.emptyList();
      } else {

        return copyJobResultsToJobDetails(
            docFilingJobResults.getProperties().getProperty(),
            docFilingJobResults.getResources().getPaperOut(),
            pageCountMultipliers);
      }
    } else {
      return null;
    }
  }

  /**
   * Returns the first ENTRY_ORDER property as an int through getValueAsInt with 1 as its fallback
   * argument; a null set or no such property also gives 1.
   */
  public static int getEntryOrder(final ArrayOfPROPERTYSETTYPE propertySet) {
    if (propertySet != null) {
      for (final PROPERTYSETTYPE property : propertySet.getProperty()) {
        if (OsaProperty.ENTRY_ORDER.isNameMatch(property)) {
          return OsaProperty.getValueAsInt(property, 1);
        }
      }
    }
    // Default to the first entry
    return 1;
  }

  /**
   * Same lookup for ENTRY_NUMBER: the first match's value through getValueAsInt with 1 as its
   * fallback argument, and 1 when the set is null or the property is absent.
   */
  public static int getEntryNumber(final ArrayOfPROPERTYSETTYPE propertySet) {
    if (propertySet != null) {
      for (final PROPERTYSETTYPE property : propertySet.getProperty()) {
        if (OsaProperty.ENTRY_NUMBER.isNameMatch(property)) {
          return OsaProperty.getValueAsInt(property, 1);
        }
      }
    }
    // Default to a single entry
    return 1;
  }

  /**
   * The first LAST_ORDER property decides by comparing its value with "true" through isValueMatch;
   * with no such property the entry is taken as the last, so a message lacking it is handled as
   * complete.
   */
  public static boolean getIsLastOrder(final ArrayOfPROPERTYSETTYPE propertySet) {
    if (propertySet != null) {
      for (final PROPERTYSETTYPE property : propertySet.getProperty()) {
        if (OsaProperty.LAST_ORDER.isNameMatch(property)) {
          return OsaProperty.isValueMatch(property, "true");
        }
      }
    }
    // Default to 'end of message' in case we miss something
    return true;
  }

  /**
   * @param osaVersion The OSA LE version
   * @return The validity pair has 2 values, first is the extraction result (false = error), second
   *         is version compatibility (false = unsupported)
   */
  public static Pair<Boolean, Boolean> isOsaLeVersionCompatible(String osaVersion) {
    // A blank version gives (false, false), the same as text that does not match the pattern.
    if (StringUtils.isBlank(osaVersion)) {
      return Pair.from(false, false);
    }

    // The pattern ignores case, runs on the trimmed text, and find() is anchored at the start, so
    // "le 2.0", "LE2.0" and "LE 2.0 build" all match while "OSA LE 2.0" does not.
    Matcher matcher =
        Pattern.compile("(?i)^LE\\s*(\\d+)\\.(\\d+)").matcher(osaVersion.trim());

    if (matcher.find()) {
      int major = Integer.parseInt(matcher.group(1));

      // Only the major number decides: "LE 2.0" gives (true, true) and "LE 1.9" gives (true,
      // false).
      boolean isCompatible = major >= 2;

      return Pair.from(true, isCompatible);
    }

    return Pair.from(false, false);
  }
}
