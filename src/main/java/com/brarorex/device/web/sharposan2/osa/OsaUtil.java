/*
 * Static helpers sit between the SOAP device endpoint's generated request and response types and
 * the server's own job and user models. Incoming Hello, Event and GetUserInfo requests get
 * matching responses whose generic part is echoed from the request. SOAP faults are turned into
 * OsaDeviceError values, and authorize requests into limit documents, based on job type, job mode
 * and account id. Finished job results become JobDetails lists that turn each paper-out entry's
 * sheet or page counts into billable pages. The class keeps no mutable state. Its only blocking
 * call is a one-second sleep while access-denied faults are checked.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.LocalizedEnum;
import biz.papercut.pcng.util.tuple.Pair;

import com.brarorex.device.web.sharposan2.SharpOsaN2DevicePaperSize;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.ScanJobDetails;

import jakarta.xml.soap.DetailEntry;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.togglz.core.util.Preconditions;

/**
 * Every member is static. Most string constants are property or element names that are compared
 * against device data, often ignoring case.
 */
public class OsaUtil {

  /**
   * Local name of the child element, inside the detail entry, whose text value is the SOAP fault
   * sub-code.
   */
  public static final String SOAP_FAULT_SUB_CODE_ELEMENT_NAME = "sub-code";
  /**
   * Only a SOAP fault detail entry with exactly this local name is searched for a sub-code; the
   * match is case-sensitive.
   */
  public static final String SOAP_FAULT_OSA_DETAIL_ENTRY_NAME = "osa-detail";
  public static final String ENABLED = "enabled";
  /**
   * Auth-extension data type that is matched case-insensitively in Hello requests; a match is also
   * echoed back in the Hello response.
   */
  static final String AUTH_HID = "hid";
  static final String AUTH_OFFLINE_SUPPORT = "offline-support";
  /**
   * Metadata property name under which the awake timeout in minutes is sent back on an
   * offline-support extension.
   */
  static final String AUTH_INTERVAL = "interval";
  static final String DEV_ACM = "acm";
  /**
   * A print job counts as doc-filing on-device print when its doc-filing property value ends with
   * this text, ignoring case.
   */
  static final String PRINT_JOB_PROPERTY_DOC_FILING_AFFIX_VALUE_CALL = "CALL";

  private static final Logger logger = LoggerFactory.getLogger(OsaUtil.class);

  /**
   * Delay before the second check for uncommitted escrow transactions when an access-denied fault
   * arrives.
   */
  private static final long THREAD_SLEEP_MILLIS = 1000L;

  /**
   * Substring searched for in the duplex-mode property value, so any value containing it marks a
   * copy result as duplex.
   */
  private static final String DUPLEX_MODE_2_SIDED_VALUE = "2SIDED";

  /**
   * Private so the class is never instantiated.
   */
  private OsaUtil() {
  }

  /**
   * Path markers are tested in a fixed order, case-insensitively, so a URI holding more than one
   * marker gets the first match's type. Blank or unmatched URIs, and the third marker without
   * isSFP, keep the default type. isSFP has no effect on the first two markers. Example:
   * "/app/hp-osa-n2/hello" with isSFP true still gets the second type.
   */
  public static OsaDeviceType getDeviceType(final String requestUri, final boolean isSFP) {
    var osaDeviceType = OsaDeviceType.SHARP_OSA_N2;
    if (StringUtils.isNotBlank(requestUri)) {
      if (StringUtils.containsIgnoreCase(requestUri, "/toshiba-econnect-n2")) {
        osaDeviceType = OsaDeviceType.TOSHIBA_ECONN_N2;
      } else if (StringUtils.containsIgnoreCase(requestUri, "/hp-osa-n2")) {
        osaDeviceType = OsaDeviceType.HP_OSA_N2;
      } else if (StringUtils.containsIgnoreCase(requestUri, "/sharp-osa-n2")
          && isSFP) {
        osaDeviceType = OsaDeviceType.SHARP_OSA_N2_SFP;
      }
    }
    return osaDeviceType;
  }

  /**
   * Reads the OSA/API device version and returns true if it's 5.1 or later.
   *
   * @param deviceOSAVersion The OSA/API device version.
   * @return true if device version is 5.1 or greater.
   */
  static boolean isDeviceOsa51orLater(final String deviceOSAVersion) {
    // Example: "5.1" and "6.0" give true, while "5.0" and "4.9" give false; an unparsable version
    // gives false, not an exception.
    return getOsaMajorAndMinorVersion(deviceOSAVersion).map(
            p -> p.get0() > 5 || p.get0() == 5 && p.get1() >= 1)
        .orElse(false);
  }

  /**
   * Reads the OSA/API device version and returns true if it's 5.0 or later.
   *
   * @param deviceOSAVersion The OSA/API device version.
   * @return true if device version is 5.0 or greater.
   */
  static boolean isDeviceOsa50orLater(final String deviceOSAVersion) {
    // Only the major number counts here, so "5.0" and "5.9" both pass, and an unparsable string
    // gives false.
    return getOsaMajorAndMinorVersion(deviceOSAVersion).map(p -> p.get0() >= 5).orElse(false);
  }

  /**
   * Parse the OSA API version string such as 5.0 or 5.1 and return the major and minor version.
   *
   * @param deviceOSAVersion the effective API version returned by the device
   * @return a Pair of major and minor version
   */
  static Optional<Pair<Integer, Integer>> getOsaMajorAndMinorVersion(
      final String deviceOSAVersion) {

    // Blank or null input skips parsing and returns empty.
    if (StringUtils.isNotBlank(deviceOSAVersion)) {
      try {
        // The whole string has to match: digits, a dot, digits, and optionally one whitespace
        // character plus word characters. So "5.1" and "5.1 beta" give (5, 1), but "5.1.2" or
        // "v5.1" give empty.
        var p = Pattern.compile("^(\\d+)\\.(\\d+)(\\s\\w*)?");
        var m = p.matcher(deviceOSAVersion);
        if (m.matches()) {
          var majorVersion = Integer.parseInt(m.group(1));
          var minorVersion = Integer.parseInt(m.group(2));
          return Optional.of(Pair.from(majorVersion, minorVersion));
        }
      } catch (Exception e) {
        logger.error("Could not parse API version '{}' Error={}", deviceOSAVersion, e.getMessage(),
            e);
      }
    }
    return Optional.empty();
  }

  /**
   * True only when the Hello request carries a non-null, non-empty auth-extension list; each null
   * level short-circuits to false.
   */
  static boolean isAuthExtAvailable(Hello parameters) {
    return (parameters != null && parameters.getExtensions() != null
        && parameters.getExtensions().getAuthExtension() != null
        && !parameters.getExtensions().getAuthExtension().isEmpty());
  }

  /**
   * Null, empty and whitespace-only IDs are all rejected with IllegalArgumentException.
   */
  static void validateJobId(@Nullable final String jobId) {
    if (StringUtils.isBlank(jobId)) {
      throw new IllegalArgumentException("Invalid scan job ID");
    }
  }

  /**
   * Builds the inner job identifier from the three values given; nothing is validated here.
   */
  public static OSAJOBIDTYPE createJobType(final String deviceJobId,
      final String sharpUiSessionId, final EMFPJOBTYPE deviceJobType) {
    var osajobIdType = new OSAJOBIDTYPE();
    osajobIdType.setUid(deviceJobId);
    osajobIdType.setJobType(deviceJobType);
    osajobIdType.setUISessionId(sharpUiSessionId);

    return osajobIdType;
  }

  /**
   * The same UI session id goes into both the nested job id and the outer session id, so the two
   * always agree.
   */
  public static MFPJOBIDTYPE createMfpJobType(final String deviceJobId,
      final String sharpUiSessionId, final EMFPJOBTYPE deviceJobType) {
    var jobIdType = new MFPJOBIDTYPE();
    jobIdType.setJobId(createJobType(deviceJobId, sharpUiSessionId, deviceJobType));
    jobIdType.setSessionId(sharpUiSessionId);

    return jobIdType;
  }

  /**
   * Null-safe at each level; the loop returns at the first match, so duplicate "hid" entries have
   * no further effect.
   */
  static boolean isNativeCardAuthAvailable(Hello parameters) {
    if (parameters != null && parameters.getExtensions() != null
        && parameters.getExtensions().getAuthExtension() != null) {
      // search auth-extension list for "hid"
      for (AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {
        if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Both arguments are checked first, so a null request or a timeout of zero or less fails before
   * any response is built. If no auth extension matches, the response holds only the echoed
   * generic part and no extensions.
   */
  static HelloResponse createHelloResponse(final Hello parameters,
      final int awakeTimeoutInMinutes) {

    if (parameters == null) {
      throw new IllegalArgumentException("The parameters input cannot be null");
    }
    if (awakeTimeoutInMinutes <= 0) {
      throw new IllegalArgumentException(
          String.format("Invalid awakeTimeoutInMinutes input %d", awakeTimeoutInMinutes));
    }

    var r = new HelloResponse();
    r.setGeneric(parameters.getGeneric());

    if (isAuthExtAvailable(parameters)) {
      var mfpExtensionType = new MFPEXTENSIONSTYPE();
      // One extensions object is shared across the loop, so every matched extension ends up in the
      // same list; calling setSetExtensions again just stores the same object.
      for (AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {

        // If the device has a offline-support auth-extension, add the awake-interval metadata
        if (AUTH_OFFLINE_SUPPORT.equalsIgnoreCase(ext.getDataType())) {
          logger.debug(
              "Device Hello request has offline-support auth extension.  Will respond "
                  + "with awake timeout={}",
              awakeTimeoutInMinutes);

          // add the 'interval' MetaData
          var propType = new PROPERTYTYPE();
          propType.setSysName(AUTH_INTERVAL);
          propType.setValue(Integer.toString(awakeTimeoutInMinutes));

          var propTypeArr = new ArrayOfPROPERTYTYPE();
          propTypeArr.getProperty().add(propType);
          ext.setMetadata(propTypeArr);

          mfpExtensionType.getAuthExtension().add(ext);
          r.setSetExtensions(mfpExtensionType);
        }

        // A "hid" extension is echoed back with its data type only.
        if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
          // If the device supports Native Card Authentication ("hid") it wants this in the response
          var hidExt = new AUTHEXTENSIONTYPE();
          hidExt.setDataType(ext.getDataType());
          mfpExtensionType.getAuthExtension().add(hidExt);
          r.setSetExtensions(mfpExtensionType);
        }
      }
    }
    return r;
  }

  /**
   * Application Communication Module (MX-AMX2) must be enabled for scan integration. Locate in
   * the GetDeviceSettings response: <osa-info version="1.0"> <property> <sys-name>acm</sys-name>
   * <value>enabled</value>
   *
   * @param response GetDeviceSettingsResponse settings
   * @return true if the acm device setting is Enabled
   */
  public static boolean isACMInstalled(GetDeviceSettingsResponse response) {
    var isInstalled = false;

    if (response != null && response.getDeviceSetting() != null
        && response.getDeviceSetting().getOsaInfo() != null) {
      for (PROPERTYTYPE propertyType : response.getDeviceSetting().getOsaInfo().getProperty()) {
        if (DEV_ACM.equalsIgnoreCase(propertyType.getSysName())) {
          if (ENABLED.equalsIgnoreCase(propertyType.getValue())) {
            isInstalled = true;
          }
          break;
        }
      }
    }

    logger.debug("isACMInstalled: Application Communication Module (MX-AMX2) {}",
        isInstalled ? "is installed." : "is not installed. Scan integration is not available.");

    return isInstalled;
  }

  /**
   * Returns the sub-mode of the first screen that passes all three tests, or empty if none does. A
   * matching screen whose sub-mode is null also gives empty.
   */
  static Optional<String> getScanOsaAppFromDeviceSettingsResponse(
      final GetDeviceSettingsResponse response, final String scanAppUrl) {

    if (response != null && response.getScreens() != null
        && response.getScreens().getScreen() != null) {

      var list = response.getScreens().getScreen();
      for (var screen : list) {
        // Main mode is compared ignoring case, and sub-mode by a case-insensitive prefix; URLs are
        // compared through UrlUtil.equivalentUrls, not string equality.
        if (StringUtils.equalsIgnoreCase(screen.getMainMode(),
            "SHARP_OSA") && StringUtils.startsWithIgnoreCase(screen.getSubMode(),
            "OSA_APPLICATION_") && UrlUtil.equivalentUrls(screen.getAppAddress(),
            scanAppUrl)) {
          logger.debug("getScanOsaApp: Found scan app URL '{}'", scanAppUrl);
          return Optional.ofNullable(screen.getSubMode());
        }
      }
    }

    logger.debug("getScanOsaApp: Could not find the expected scan app URL '{}' "
        + "in the device's app list.", scanAppUrl);
    return Optional.empty();
  }

  /**
   * An event counts as usable only when the event and its event data, user info, device info and
   * details are all non-null.
   */
  static boolean isValidEvent(final Event event) {
    return event != null && event.getEventData() != null && event.getEventData().getUserInfo()
        != null && event.getEventData().getDeviceInfo() != null
        && event.getEventData().getDetails() != null;
  }

  /**
   * Throws for a null event; the response carries only the request's generic part.
   */
  static EventResponse createEventResponse(final Event event) {
    Preconditions.checkNotNull(event);
    EventResponse response = new EventResponse();
    response.setGeneric(event.getGeneric());
    return response;
  }

  /**
   * Returns three metadata properties and the account id copied from the request. The request's
   * arg, its user info and userDetails are dereferenced without null checks.
   */
  static GetUserInfoResponse createGetUserInfoResponse(final GetUserInfo request,
      final String username, final BasicUserDetails userDetails) {
    // Metadata extension
    OPAQUEDATATYPE properties = new OPAQUEDATATYPE();

    PROPERTYTYPE loginNameProp = new PROPERTYTYPE();
    loginNameProp.setSysName("login-name");
    loginNameProp.setValue(username);
    properties.getAny().add(loginNameProp);

    PROPERTYTYPE displayNameProp = new PROPERTYTYPE();
    displayNameProp.setSysName("display-name");
    // A null, empty or whitespace-only full name falls back to the username. Example: full name "
    // " with username "jdoe" gives display name "jdoe".
    if (userDetails.getFullName() == null || userDetails.getFullName().trim().isEmpty()) {
      displayNameProp.setValue(username);
    } else {
      displayNameProp.setValue(userDetails.getFullName());
    }
    properties.getAny().add(displayNameProp);

    PROPERTYTYPE emailAddressProp = new PROPERTYTYPE();
    emailAddressProp.setSysName("email-address");
    // The email value is copied as given, null included.
    emailAddressProp.setValue(userDetails.getEmailAddress());
    properties.getAny().add(emailAddressProp);

    CREDENTIALSTYPE userInfo = new CREDENTIALSTYPE();
    userInfo.setAccountId(request.getArg().getUserInfo().getAccountId());
    userInfo.setMetadata(properties);

    GetUserInfoResponse response = new GetUserInfoResponse();
    response.setGeneric(request.getGeneric());
    response.setUserInfo(userInfo);
    return response;
  }

  /**
   * Every main feature and sub-feature is set to allowed. Only sub-features whose system name
   * contains "WEB-SETTINGS", ignoring case, and that have details get their detail values set to
   * false.
   */
  static void disableWebSettingFeatures(ACLDOCTYPE aclDocType) {
    for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
      featureType.setAllow(true);
      for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
        subFeatureType.setAllow(true);

        // Turn off details for WebSetting SubFeatures
        if (StringUtils.containsIgnoreCase(subFeatureType.getSysName(), "WEB-SETTINGS")
            && subFeatureType.getDetails() != null) {
          logger.debug("Turning off details of: SUB-FEATURE:{}", subFeatureType.getSysName());
          OsaAclUtil.setSubFeatureDetailValues(subFeatureType, false);
        }
      }
    }
  }

  /**
   * A blank uuid is logged and then rejected with ApplicationException, so callers can key
   * sessions on the result.
   */
  public static String getSharpDeviceId(final DEVICEINFOTYPE deviceInfo) {
    var deviceId = deviceInfo.getUuid();

    if (StringUtils.isBlank(deviceId)) {
      logger.error("Vendor device information has an invalid, blank device ID");
      throw new ApplicationException("Blank vendor device ID");
    }
    return deviceId;
  }

  /**
   * Null or empty input gives 0. Entries with a null or empty copies list are skipped, and each
   * other entry replaces the running value, so the result is the page count of the last such
   * entry.
   */
  static int getScanJobPagesCount(final List<RESOURCEPAPERTYPE> jobResultsPaperOut) {
    var pageCount = 0;
    if (jobResultsPaperOut != null && !jobResultsPaperOut.isEmpty()) {

      for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
        if (paperOut.getCopiesCount() != null && !paperOut.getCopiesCount().isEmpty()) {
          pageCount = getPageCount(paperOut);
        }
      }
    }

    return pageCount;
  }

  /**
   * Only a SOAPFaultException with a detail section is examined, and only its first detail entry.
   * Any other exception, or a fault without detail, is logged and gives empty. The session and
   * flags are passed through for the access-denied case.
   */
  public static Optional<OsaDeviceError> getDeviceFaultType(final Exception exception,
      final DeviceSession deviceSession, final boolean denyMultipleJobs,
      final boolean isInsufficientCredit) {
    if (exception instanceof SOAPFaultException soapFaultException) {
      var soapFault = soapFaultException.getFault();
      var faultCode = soapFault.getFaultCode();
      if (soapFault.getDetail() != null) {
        Iterator<?> detailEntries = soapFault.getDetail().getDetailEntries();
        if (detailEntries.hasNext()) {
          // The cast assumes the detail iterator yields DetailEntry objects, as the SAAJ API
          // declares.
          var detailEntry = (DetailEntry) detailEntries.next();
          return processSoapFaultDetailEntry(faultCode, detailEntry, deviceSession,
              denyMultipleJobs, isInsufficientCredit);
        }
      }
    }
    logger.error("Failed to perform scan: {}", exception.getMessage());
    return Optional.empty();
  }

  /**
   * The entry must be named "osa-detail". Its children are scanned for the first SOAPElement named
   * "sub-code", and that element's text value is paired with the fault code. Non-element children
   * such as text nodes are skipped.
   */
  private static Optional<OsaDeviceError> processSoapFaultDetailEntry(final String faultCode,
      final DetailEntry detailEntry, final DeviceSession deviceSession,
      final boolean denyMultipleJobs, final boolean isInsufficientCredit) {
    if (detailEntry != null && SOAP_FAULT_OSA_DETAIL_ENTRY_NAME.equals(
        detailEntry.getLocalName())) {

      Iterator<?> childElements = detailEntry.getChildElements();
      while (childElements != null && childElements.hasNext()) {
        var soapElement = childElements.next();
        if (soapElement instanceof SOAPElement && SOAP_FAULT_SUB_CODE_ELEMENT_NAME.equals(
            ((SOAPElement) soapElement).getLocalName())) {
          var subCode = ((SOAPElement) soapElement).getValue();

          return getOsaErrorByFaultCode(faultCode, subCode, deviceSession, denyMultipleJobs,
              isInsufficientCredit);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Both the fault code and the sub-code must match an OsaFault constant; any other pair gives
   * empty. Access denied may also give empty when no session-based error applies.
   */
  private static Optional<OsaDeviceError> getOsaErrorByFaultCode(final String faultCode,
      final String subCode, final DeviceSession deviceSession, final boolean denyMultipleJobs,
      final boolean isInsufficientCredit) {
    OsaDeviceError deviceError = null;
    if (OsaFault.ORIGINAL_NOT_FOUND.getCode().equals(faultCode)
        && OsaFault.ORIGINAL_NOT_FOUND.getSubCode().equals(subCode)) {
      // The device SOAP fault occurs when none of the payload sources are available
      logger.debug("Device SOAP fault: No source media in the feeder or platen.");
      deviceError = OsaDeviceError.ORIGINAL_NOT_FOUND;
    } else if (OsaFault.ACCESS_DENIED.getCode().equals(faultCode)
        && OsaFault.ACCESS_DENIED.getSubCode().equals(subCode)) {
      deviceError = getOsaErrorForAccessDenied(deviceSession, denyMultipleJobs, isInsufficientCredit)
          .orElse(null);
    }
    return Optional.ofNullable(deviceError);
  }

  /**
   * If the user has insufficient credit, don't check for multiple jobs.
   *
   * @param deviceSession the device session
   * @param denyMultipleJobs deny multiple jobs flag
   * @param isInsufficientCredit does the user have insufficient credit
   * @return the error or empty if no errors.
   */
  private static Optional<OsaDeviceError> getOsaErrorForAccessDenied(
      final DeviceSession deviceSession, final boolean denyMultipleJobs,
      final boolean isInsufficientCredit) {
    // Without a logged-in user session the result is empty, whatever the flags say.
    return deviceSession.getLoggedInUserSession().flatMap(deviceUserSession -> {
      if (isInsufficientCredit) {
        // Don't check multiple jobs if the user doesn't have sufficient credit.
        return Optional.of(OsaDeviceError.INSUFFICIENT_CREDIT);
      }
      var username = deviceUserSession.getAuthenticatedUsername();
      // Example: with denyMultipleJobs true and an uncommitted escrow transaction, the thread
      // sleeps one second and checks again. If the transaction is still open, the result is
      // MULTIPLE_JOBS_FOUND; if it was committed in the meantime, the result is empty.
      if (denyMultipleJobs && deviceSession.userHasUncommittedEscrowTx(username)) {
        // The user might be trying to scan concurrently. Adding 1s delay...
        try {
          Thread.sleep(THREAD_SLEEP_MILLIS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        // If the user still has uncommitted jobs, deny this new job
        if (deviceSession.userHasUncommittedEscrowTx(username)) {
          return Optional.of(OsaDeviceError.MULTIPLE_JOBS_FOUND);
        }
      }
      return Optional.empty();
    });
  }

  /**
   * Get the authorized limits to use for the authorized job.
   *
   * @param parameters authorize request
   * @param sharpOsaN2Manager the device manager to use
   * @param extDeviceAPI the external device API to use
   * @param escrowTransactionHandler the escrow transaction handler
   * @param integratedSanJobMonitor the integrated scan monitor
   * @param nativeJobMonitor the native job monitor
   * @return the limits to use.
   */
  static LIMITSDOCTYPE getAuthorizeLimits(final OsaAuthorizeRequest parameters,
      final SharpOsaN2Manager sharpOsaN2Manager, final ExtDeviceAPI extDeviceAPI,
      final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
      final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedSanJobMonitor,
      final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor) {
    // The device id is validated and the session looked up before the job is classified. A blank
    // id or an unknown session throws ApplicationException.
    LIMITSDOCTYPE limits;
    var sharpDeviceId = parameters.getDeviceInfo().getUuid();
    if (StringUtils.isBlank(sharpDeviceId)) {
      throw new ApplicationException("GetUserInfo missing valid device ID");
    }
    var jobType = OsaUtil.getJobType(parameters.getMfpJobId());
    var jobMode = OsaUtil.getJobMode(parameters);
    var accountId = parameters.getUserInfo().getAccountId();
    var deviceSession =
        sharpOsaN2Manager.getDeviceSession(sharpDeviceId).orElseThrow(
            () -> new ApplicationException(
                String.format("Invalid vendor device id %s", sharpDeviceId)));

    // On-device print counts here alongside copy and scan; see isOnDevicePrint for how print jobs
    // are split.
    boolean isCopyScanPrintJob = (jobType.equals(EMFPJOBTYPE.COPY) || jobType.equals(EMFPJOBTYPE.SCAN)
            || isOnDevicePrint(jobType, jobMode, accountId));
    // These send-type modes override the copy, scan or print classification above. Example: a SCAN
    // job whose mode starts with the PC-fax send name gets maximum limits, not job limits.
    boolean isFaxAndSendOrPrintAndSend = isFaxAndSend(jobMode) || isPrintAndSend(jobMode, accountId);

    // Doc-filing jobs get job limits only for reprint or scan-to-HDD modes; other doc-filing modes
    // fall to the else branch.
    boolean isScanToDisk =
        jobType.equals(EMFPJOBTYPE.DOCFILING) && (isReprint(jobMode) || isScanToHdd(jobMode));

    if ((isCopyScanPrintJob && !isFaxAndSendOrPrintAndSend) || isScanToDisk) {
      // Copy, scan, on-device print and doc filing jobs get the job's own limits
      limits = OsaLimitsUtil.getJobLimits(parameters, deviceSession, extDeviceAPI,
          escrowTransactionHandler, integratedSanJobMonitor, nativeJobMonitor);
    } else {
      // All other jobs get a copy of the device limits set to the maximum
      limits = OsaLimitsUtil.cloneLimitsDoc(deviceSession.getLimits());
      OsaLimitsUtil.setMaxLimits(limits);
    }

    logger.debug(OsaLimitsUtil.limitsToString(limits));

    return limits;
  }

  /**
   * Exact name match only. Mode names that merely start with these names, which isPrintAndSend
   * does accept, give false here.
   */
  public static boolean isLongRunningJob(final OsaAuthorizeRequest parameters) {
    var jobMode = getJobMode(parameters);
    return OsaJobMode.JOB_MODE_BROADCAST.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_E_MAIL_SEND.name().equals(jobMode);
  }

  /**
   * Only PRINT jobs qualify. Any account id other than the device print session id qualifies on
   * its own; for that session id, one of the four direct-print modes is required. Example: the
   * device print session id with a direct-print USB mode gives true, with a broadcast mode false.
   */
  public static boolean isOnDevicePrint(final EMFPJOBTYPE jobType, final String jobMode,
      final String accountId) {
    return (jobType.equals(EMFPJOBTYPE.PRINT)
        && (!DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID.equals(accountId)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_USB.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_FTP.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_SMB.name().equals(jobMode)
        || OsaJobMode.JOB_MODE_DIRECT_PRINT_WEB.name().equals(jobMode)));
  }


  /**
   * A null property set, or one without a doc-filing property (which gives ""), returns false.
   */
  static boolean isDocFilingOnDevicePrintJob(ArrayOfPROPERTYSETTYPE properties) {
    return (properties != null && StringUtils.endsWithIgnoreCase(
        getDocFilingProperty(properties.getProperty()),
        PRINT_JOB_PROPERTY_DOC_FILING_AFFIX_VALUE_CALL));
  }

  /**
   * A prefix match, so fax modes with suffixes on the base name also count; a null mode throws.
   */
  static boolean isFaxJob(final String jobMode) {
    return jobMode.startsWith(OsaJobMode.JOB_MODE_FAX_SEND.name());
  }

  static boolean isScanToHttpJob(final String jobMode) {
    return jobMode.equals(OsaJobMode.JOB_MODE_SCAN_TO_HTTP.name());
  }


   /**
    * A prefix match on the PC-fax send name.
    */
   static boolean isFaxAndSend(final String jobMode) {
    return jobMode.startsWith(OsaJobMode.JOB_MODE_PC_FAX_SEND.name());
  }

  /**
   * Requires the device print session account id and a mode starting with the broadcast or e-mail
   * send name. The account id is the receiver of equals, so it must not be null.
   */
  static boolean isPrintAndSend(final String jobMode, final String accountId) {
    return accountId.equals(DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID) && (jobMode.startsWith(
        OsaJobMode.JOB_MODE_BROADCAST.name())
        || jobMode.startsWith(OsaJobMode.JOB_MODE_E_MAIL_SEND.name()));
  }

  private static boolean isReprint(final String jobMode) {
    return jobMode.equals(OsaJobMode.JOB_MODE_REPRINT.name());
  }

  private static boolean isScanToHdd(final String jobMode) {
    return jobMode.equals(OsaJobMode.JOB_MODE_SCAN_TO_HDD.name());
  }

  /**
   * Both a missing wrapper and a blank uid raise IllegalArgumentException, so a returned id is
   * never blank.
   */
  public static String getJobId(final MFPJOBIDTYPE jobIdType) {
    if (jobIdType == null || jobIdType.getJobId() == null) {
      throw new IllegalArgumentException("Invalid job ID - no job UID");
    }
    var jobId = jobIdType.getJobId().getUid();
    validateJobId(jobId);

    return jobId;
  }

  /**
   * The returned type may still be null if the device left it out; only the wrappers are checked.
   */
  public static EMFPJOBTYPE getJobType(final MFPJOBIDTYPE jobIdType) {
    if (jobIdType == null || jobIdType.getJobId() == null) {
      throw new IllegalArgumentException("Invalid job ID - no job type");
    }
    return jobIdType.getJobId().getJobType();
  }

  /**
   * Gives "" instead of null when job settings or the mode are absent, so the string checks above
   * can call startsWith and equals safely.
   */
  public static String getJobMode(final OsaAuthorizeRequest parameters) {
    return parameters.getJobSettings() != null && parameters.getJobSettings().getJobMode() != null
        ? parameters.getJobSettings().getJobMode().getSysName() : "";

  }

  /**
   * The access-point list must not be null. Its first element's toString becomes the document name
   * on every returned entry, or "" when the list is empty. Paper-out entries without a paper-size
   * property are dropped.
   */
  static List<JobDetails> scanJobResultsToJobDetails(
      final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
      final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {
    var scanDocumentName =
        jobResultsAccessPoint.isEmpty() ? "" : jobResultsAccessPoint.getFirst().toString();

    return jobResultsPaperOut.stream().filter(OsaUtil::hasPaperSize).map(paperOut -> {
      String paperSize = getPapercutPaperSize(getPaperSize(paperOut.getProperty()));
      boolean grayscale = isGrayscale(paperOut.getProperty());
      int pageCount = getPageCount(paperOut);
      // Grayscale entries report zero colour pages; all other entries count every page as colour.
      int colorPageCount = grayscale ? 0 : pageCount;
      return new ScanJobDetails(scanDocumentName, pageCount, colorPageCount, paperSize);
    }).collect(Collectors.toList());
  }

  private static boolean hasPaperSize(final RESOURCEPAPERTYPE paperOut) {
    return paperOut.getProperty().stream().anyMatch(OsaProperty.PAPER_SIZE::isNameMatch);
  }

  /**
   * Duplex is read once from the job-level properties and applies to every paper-out entry.
   * Entries without a paper size are dropped.
   */
  static List<JobDetails> copyJobResultsToJobDetails(
      final List<PROPERTYSETTYPE> jobResultsProperties,
      final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
      final Map<String, Double> pageCountMultipliers) {
    boolean duplex = isDuplex(jobResultsProperties);

    return jobResultsPaperOut.stream().filter(OsaUtil::hasPaperSize).map(paperOut -> {
      String paperSize = getPapercutPaperSize(getPaperSize(paperOut.getProperty()));
      // Looked up by the converted paper size name; sizes not in the map use 1.0.
      Double multiplier = pageCountMultipliers.getOrDefault(paperSize, 1.0);
      boolean grayscale = isGrayscale(paperOut.getProperty());
      // Example: a multiplier of 1.5 on 3 pages gives 4.5, which Math.round turns into 5; a
      // multiplier of 2.0 on 3 pages gives 6.
      int pageCount = (int) Math.round(multiplier * getPageCount(paperOut));
      return new CopyJobDetails(paperSize, grayscale, duplex, pageCount);
    }).collect(Collectors.toList());

  }

  /**
   * Tries the device-specific mapping first, then a direct lookup in PaperSizeEnum, and finally
   * the custom size. The fallback chain is built eagerly, even when the first lookup succeeds.
   */
  static String getPapercutPaperSize(final String devicePaperSize) {
    return SharpOsaN2DevicePaperSize.getPapercutPaperSize(devicePaperSize).map(LocalizedEnum::toString).orElse(
        Optional.ofNullable(PaperSizeEnum.getEnum(devicePaperSize)).map(LocalizedEnum::toString).orElse(PaperSizeEnum.CUSTOM.toString()));
  }

  /**
   * A positive sheet count wins; otherwise the completed page count is used. Example: sheet count
   * null and a COMPLETED count of 4 give 4, while a sheet count of 2 gives 2 whatever the page
   * counts say.
   */
  private static int getPageCount(final RESOURCEPAPERTYPE paperOut) {
    int sheetCount = paperOut.getSheetCount() != null ? paperOut.getSheetCount() : 0;
    int pageCount = getCompletedPageCount(paperOut.getPageCount());

    return sheetCount > 0 ? sheetCount : pageCount;
  }

  static List<JobDetails> faxJobResultsToJobDetails(
      final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
      final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {
    // Unlike the scan conversion, this uses the whole access-point list's toString as the
    // destination, with "[fax]" when the list is empty.
    var destination = !jobResultsAccessPoint.isEmpty() ? jobResultsAccessPoint.toString() : "[fax]";

    return jobResultsPaperOut.stream().filter(OsaUtil::hasPaperSize)
        .map(paperOut -> new FaxJobDetails(destination, getPageCount(paperOut)))
        .collect(Collectors.toList());
  }

  /**
   * Returns the first matching property's value, or "" if none matches; the list must not be null.
   */
  static String getDocFilingProperty(final List<PROPERTYSETTYPE> properties) {
    for (PROPERTYSETTYPE property : properties) {
      if (OsaProperty.DOC_FILING.isNameMatch(property)) {
        return property.getValue();
      }
    }
    return "";
  }

  /**
   * The first paper-size property wins, and "" is returned when none exists, though callers filter
   * those entries out beforehand.
   */
  private static String getPaperSize(final List<PROPERTYSETTYPE> properties) {
    for (PROPERTYSETTYPE property : properties) {
      if (OsaProperty.PAPER_SIZE.isNameMatch(property)) {
        return property.getValue();
      }
    }
    return "";
  }

  /**
   * True as soon as any colour-mode property has a value that OsaColorSetting treats as not
   * colour. With no colour-mode property the entry counts as colour.
   */
  private static boolean isGrayscale(final List<PROPERTYSETTYPE> properties) {
    for (PROPERTYSETTYPE property : properties) {
      if (OsaProperty.COLOR_MODE.isNameMatch(property)
          && OsaColorSetting.isNotColor(property.getValue())) {
        return true;
      }
    }
    return false;
  }

  /**
   * True if any duplex-mode property value contains the two-sided marker; otherwise simplex.
   */
  private static boolean isDuplex(final List<PROPERTYSETTYPE> properties) {
    for (PROPERTYSETTYPE property : properties) {
      if (OsaProperty.DUPLEX_MODE.isNameMatch(property) && OsaProperty.isValueContains(property,
          DUPLEX_MODE_2_SIDED_VALUE)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the first count marked COMPLETED is used; other marks are ignored. A null list, or no
   * COMPLETED entry, gives 0.
   */
  private static int getCompletedPageCount(final List<JOBCOUNTTYPE> jobCounts) {
    if (jobCounts != null) {
      for (JOBCOUNTTYPE jobCount : jobCounts) {
        if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
          return jobCount.getValue();
        }
      }
    }
    return 0;
  }

  /**
   * Converts a device job result to the PaperCut JobDetails.
   */
  @Nullable
  public static List<JobDetails> getJobResultDetails(final JOBRESULTSBASETYPE jobResults,
      final Map<String, Double> pageCountMultipliers) {
    // The returned list is null for unsupported or non-billable results, and empty when the needed
    // resources or properties are missing, so callers must handle both.
    var jobType = jobResults.getMfpJobId().getJobId().getJobType();
    // Scan and copy results are taken only when the job type agrees; otherwise they move on to the
    // later cases. Print and doc-filing results are passed on whatever their job type.
    return switch (jobResults) {
      case JOBRESULTSSCANTYPE jobresultsscantype when jobType == EMFPJOBTYPE.SCAN ->
          getScanJobDetails(jobresultsscantype);
      case JOBRESULTSPRINTTYPE jobresultsprinttype ->
          getPrintJobDetails(jobresultsprinttype, pageCountMultipliers);
      case JOBRESULTSCOPYTYPE jobresultscopytype when jobType == EMFPJOBTYPE.COPY ->
          getCopyJobDetails(jobresultscopytype, pageCountMultipliers);
      case JOBRESULTSDOCFILINGTYPE jobresultsdocfilingtype ->
          getDocFilingJobDetails(jobresultsdocfilingtype, pageCountMultipliers);
      default -> {
        logger.info("Skipped unsupported job result type: {}", jobResults.getClass().getName());
        yield null;
      }
    };
  }

  private static List<JobDetails> getScanJobDetails(final JOBRESULTSSCANTYPE scanJobResults) {
    // The job mode is read before the resources check, so a missing job mode fails even for
    // results without resources.
    var jobModeName = scanJobResults.getJobMode().getSysName();
    if (scanJobResults.getResources() == null) {
      return Collections.emptyList();
    }
    // Scan results in a fax mode are counted as fax pages with a destination; all others as scan
    // pages.
    return isFaxJob(jobModeName) ? faxJobResultsToJobDetails(
        scanJobResults.getResources().getPaperOut(),
        scanJobResults.getResources().getDeliveryInfo()) : scanJobResultsToJobDetails(
        scanJobResults.getResources().getPaperOut(),
        scanJobResults.getResources().getDeliveryInfo());
  }

  private static List<JobDetails> getCopyJobDetails(final JOBRESULTSCOPYTYPE copyJobResults,
      final Map<String, Double> pageCountMultipliers) {
    return (copyJobResults.getResources() == null || copyJobResults.getProperties() == null)
        ? Collections.emptyList()
        : copyJobResultsToJobDetails(copyJobResults.getProperties().getProperty(),
            copyJobResults.getResources().getPaperOut(), pageCountMultipliers);
  }

  @Nullable
  private static List<JobDetails> getPrintJobDetails(final JOBRESULTSPRINTTYPE printJobResults,
      final Map<String, Double> pageCountMultipliers) {
    // Both on-device print tests are tried; a print result that passes neither returns null, not
    // an empty list.
    var jobType = printJobResults.getMfpJobId().getJobId().getJobType();
    var jobModeName = printJobResults.getJobMode().getSysName();
    var accountId = printJobResults.getUserInfo().getAccountId();
    if (isOnDevicePrint(jobType, jobModeName, accountId) || isDocFilingOnDevicePrintJob(
        printJobResults.getProperties())) {

      // On-device print results are priced like copies, using paper size, colour, duplex and
      // multipliers.
      return (printJobResults.getResources() == null || printJobResults.getProperties() == null)
          ? Collections.emptyList()
          : copyJobResultsToJobDetails(printJobResults.getProperties().getProperty(),
              printJobResults.getResources().getPaperOut(), pageCountMultipliers);
    }
    return null;
  }

  @Nullable
  private static List<JobDetails> getDocFilingJobDetails(
      final JOBRESULTSDOCFILINGTYPE docFilingJobResults,
      final Map<String, Double> pageCountMultipliers) {
    // Scan-to-HDD results are counted as scans with no access points, so the document name is "".
    // Reprints are counted as copies. Other modes give null.
    var jobModeName = docFilingJobResults.getJobMode().getSysName();
    if (isScanToHdd(jobModeName)) {
      return (docFilingJobResults.getResources() == null) ? Collections.emptyList()
          : scanJobResultsToJobDetails(docFilingJobResults.getResources().getPaperOut(),
              Collections.emptyList());
    } else if (isReprint(jobModeName)) {
      return (docFilingJobResults.getResources() == null
          || docFilingJobResults.getProperties() == null) ? Collections.emptyList()
          : copyJobResultsToJobDetails(docFilingJobResults.getProperties().getProperty(),
              docFilingJobResults.getResources().getPaperOut(), pageCountMultipliers);
    }
    return null;
  }

  /**
   * Defaults to 1 when the set is null or has no entry-order property. An unparsable value also
   * falls back to 1 through getValueAsInt.
   */
  public static int getEntryOrder(final ArrayOfPROPERTYSETTYPE propertySet) {
    if (propertySet != null) {
      for (PROPERTYSETTYPE property : propertySet.getProperty()) {
        if (OsaProperty.ENTRY_ORDER.isNameMatch(property)) {
          return OsaProperty.getValueAsInt(property, 1);
        }
      }
    }
    return 1;
  }

  /**
   * Works like getEntryOrder, for the entry-number property, with the same default of 1.
   */
  public static int getEntryNumber(final ArrayOfPROPERTYSETTYPE propertySet) {
    if (propertySet != null) {
      for (PROPERTYSETTYPE property : propertySet.getProperty()) {
        if (OsaProperty.ENTRY_NUMBER.isNameMatch(property)) {
          return OsaProperty.getValueAsInt(property, 1);
        }
      }
    }
    return 1;
  }

  /**
   * A missing set or property counts as the last order. Only a value that isValueMatch accepts as
   * "true" gives true; any other value gives false.
   */
  public static boolean getIsLastOrder(final ArrayOfPROPERTYSETTYPE propertySet) {
    if (propertySet != null) {
      for (PROPERTYSETTYPE property : propertySet.getProperty()) {
        if (OsaProperty.LAST_ORDER.isNameMatch(property)) {
          return OsaProperty.isValueMatch(property, "true");
        }
      }
    }
    return true;
  }
}
