/*
 * Static helpers for the OSA SOAP exchange with a device. They build replies to Hello, Event and
 * GetUserInfo requests, read device settings and version strings, and turn SOAP faults into
 * OsaDeviceError values. getAuthorizeLimits classifies an authorize request by job type, job mode
 * and account ID, then either asks OsaLimitsUtil for real job limits or returns maximum limits
 * that leave the job unrestricted. getJobResultDetails dispatches job results by class and job
 * type to builders that turn each paper-out entry into JobDetails, reading paper size, colour,
 * duplex and page counts from property lists. The class keeps no mutable state, but the
 * access-denied path reads the DeviceSession and may sleep the calling thread.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ApplicationException;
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

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.soap.SOAPFaultException;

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

	private OsaUtil() {
		// Static utility class - prevent instantiation
	}

	/**
	 * Local names matched in a SOAP fault detail: processSoapFaultDetailEntry reads a sub code
	 * only from an entry named osa-detail that has a child element named sub-code.
	 */
	public static final String SOAP_FAULT_SUB_CODE_ELEMENT_NAME = "sub-code";
	public static final String SOAP_FAULT_OSA_DETAIL_ENTRY_NAME = "osa-detail";
	/**
	 * Value compared case-insensitively against the acm property in isACMInstalled.
	 */
	public static final String ENABLED = "enabled";
	/**
	 * Auth extension data types recognised in a Hello request. An offline-support extension is
	 * answered with an interval property that holds the awake timeout in minutes.
	 */
	static final String AUTH_HID = "hid";
	static final String AUTH_OFFLINE_SUPPORT = "offline-support";
	static final String AUTH_INTERVAL = "interval";
	static final String DEV_ACM = "acm";
	/**
	 * Suffix that the doc filing property value must end with, ignoring case, for a print result
	 * to count as a doc-filing on-device print.
	 */
	static final String PRINT_JOB_PROPERTY_DOC_FILING_AFFIX_VALUE_CALL = "CALL";

	private static final Logger logger = LoggerFactory.getLogger(OsaUtil.class);

	/**
	 * Pause before the escrow transactions are checked again when an access-denied fault may come
	 * from a second job.
	 */
	private static final long THREAD_SLEEP_MILLIS = 1000L;
	/**
	 * Substring searched for in a duplex mode property value to mark a copy as two-sided.
	 */
	private static final String DUPLEX_MODE_2_SIDED_VALUE = "2SIDED";

	/**
	 * Maps a request URI to a device type by case-insensitive substring match. A blank URI, or one
	 * with neither path segment, falls back to SHARP_OSA_N2. The toshiba segment is tested first,
	 * so a URI holding both, such as /toshiba-econnect-n2/hp-osa-n2, gives TOSHIBA_ECONN_N2.
	 */
	public static OsaDeviceType getDeviceType(String requestUri) {
		OsaDeviceType osaDeviceType = OsaDeviceType.SHARP_OSA_N2;
		if (StringUtils.isNotBlank(requestUri)) {
			if (StringUtils.containsIgnoreCase(requestUri, "/toshiba-econnect-n2")) {
				osaDeviceType = OsaDeviceType.TOSHIBA_ECONN_N2;
			} else if (StringUtils.containsIgnoreCase(requestUri, "/hp-osa-n2")) {
				osaDeviceType = OsaDeviceType.HP_OSA_N2;
			}
		}
		return osaDeviceType;
	}

	/**
	 * True for 5.1 and any later version. "5.1" and "6.0" pass, "5.0" and "4.9" fail, and a blank
	 * or unparseable string gives false.
	 */
	static boolean isDeviceOsa51orLater(String deviceOSAVersion) {

		return getOsaMajorAndMinorVersion(deviceOSAVersion)
				.map(p -> p.get0() > 5 || p.get0() == 5 && p.get1() >= 1).orElse(false);
	}

	/**
	 * Only the major number counts here, so "5.0" and "5.9" pass and "4.9" fails. Unparseable
	 * input gives false.
	 */
	static boolean isDeviceOsa50orLater(String deviceOSAVersion) {

		return getOsaMajorAndMinorVersion(deviceOSAVersion).map(p -> p.get0() >= 5)
				.orElse(false);
	}

	/**
	 * Parses a version such as "5.1" or "5.1 beta" into (major, minor). matches() needs the whole
	 * string to fit the pattern, so "5.1.2" or "v5.1" yields empty. A number too big for int makes
	 * parseInt throw; the error is logged and the result is also empty.
	 */
	static Optional<Pair<Integer, Integer>> getOsaMajorAndMinorVersion(String deviceOSAVersion) {

		if (StringUtils.isNotBlank(deviceOSAVersion)) {
			try {
				Pattern p = Pattern.compile("^(\\d+)\\.(\\d+)(\\s\\w*)?");
				Matcher m = p.matcher(deviceOSAVersion);
				if (m.matches()) {
					final int majorVersion = Integer.parseInt(m.group(1));
					final int minorVersion = Integer.parseInt(m.group(2));
					return Optional.of(Pair.from(majorVersion, minorVersion));
				}
			} catch (Exception e) {
				logger.error("Could not parse API version '{}' Error={}", deviceOSAVersion, e.getMessage(), e);
			}
		}
		return Optional.empty();
	}

	/**
	 * The extension list must be present and non-empty. createHelloResponse checks this before it
	 * iterates the list.
	 */
	static boolean isAuthExtAvailable(Hello parameters) {
		return parameters != null && parameters.getExtensions() != null
				&& parameters.getExtensions().getAuthExtension() != null
				&& !parameters.getExtensions().getAuthExtension().isEmpty();
	}

	/**
	 * Null, empty and whitespace-only IDs are rejected with IllegalArgumentException.
	 */
	static void validateJobId(@Nullable String jobId) {

		if (StringUtils.isBlank(jobId)) {
			throw new IllegalArgumentException("Invalid scan job ID");
		}
	}

	/**
	 * createMfpJobType stores the same UI session ID here, inside the job ID, and again as the
	 * outer session ID.
	 */
	public static OSAJOBIDTYPE createJobType(String deviceJobId, String sharpUiSessionId, EMFPJOBTYPE deviceJobType) {

		OSAJOBIDTYPE osajobIdType = new OSAJOBIDTYPE();
		osajobIdType.setUid(deviceJobId);
		osajobIdType.setJobType(deviceJobType);
		osajobIdType.setUISessionId(sharpUiSessionId);
		return osajobIdType;
	}

	public static MFPJOBIDTYPE createMfpJobType(String deviceJobId, String sharpUiSessionId,
			EMFPJOBTYPE deviceJobType) {

		MFPJOBIDTYPE jobIdType = new MFPJOBIDTYPE();
		jobIdType.setJobId(createJobType(deviceJobId, sharpUiSessionId, deviceJobType));
		jobIdType.setSessionId(sharpUiSessionId);
		return jobIdType;
	}

	/**
	 * True if any auth extension has data type hid, ignoring case. An empty list simply yields
	 * false.
	 */
	static boolean isNativeCardAuthAvailable(Hello parameters) {
		if (parameters != null && parameters.getExtensions() != null
				&& parameters.getExtensions().getAuthExtension() != null) {
			for (AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {
				if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The timeout is checked before anything is built, so zero or negative minutes throws. The
	 * generic header of the request is echoed in the reply.
	 */
	static HelloResponse createHelloResponse(Hello parameters, int awakeTimeoutInMinutes) {

		if (parameters == null) {
			throw new IllegalArgumentException("The parameters input cannot be null");
		}

		if (awakeTimeoutInMinutes <= 0) {
			throw new IllegalArgumentException(String.format("Invalid awakeTimeoutInMinutes input %d",
					awakeTimeoutInMinutes));
		}

		HelloResponse r = new HelloResponse();
		r.setGeneric(parameters.getGeneric());

		// Check for supported auth extensions
		if (isAuthExtAvailable(parameters)) {
			// For offline-support, the device's own extension object gets the interval property
			// and is put in the reply. For hid, a new extension carrying only the data type is
			// added. Both share one MFPEXTENSIONSTYPE, so the reply lists two entries when both
			// are present and no extensions at all when neither is.
			final MFPEXTENSIONSTYPE mfpExtensionType = new MFPEXTENSIONSTYPE();
			for (AUTHEXTENSIONTYPE ext : parameters.getExtensions().getAuthExtension()) {
				if (AUTH_OFFLINE_SUPPORT.equalsIgnoreCase(ext.getDataType())) {
					logger.debug("Device Hello request has offline-support auth extension.  " +
							"Will respond with awake timeout={}", awakeTimeoutInMinutes);

					PROPERTYTYPE propType = new PROPERTYTYPE();
					propType.setSysName(AUTH_INTERVAL);
					// Example: awakeTimeoutInMinutes 15 gives the property interval=15.
					propType.setValue(Integer.toString(awakeTimeoutInMinutes));

					final ArrayOfPROPERTYTYPE propTypeArr = new ArrayOfPROPERTYTYPE();
					propTypeArr.getProperty().add(propType);

					ext.setMetadata(propTypeArr);
					mfpExtensionType.getAuthExtension().add(ext);
					r.setSetExtensions(mfpExtensionType);
				}

				if (AUTH_HID.equalsIgnoreCase(ext.getDataType())) {
					AUTHEXTENSIONTYPE hidExt = new AUTHEXTENSIONTYPE();
					hidExt.setDataType(ext.getDataType());

					mfpExtensionType.getAuthExtension().add(hidExt);
					r.setSetExtensions(mfpExtensionType);
				}
			}
		}
		return r;
	}

	/**
	 * Check if Application Communication Module (ACM) is installed
	 *
	 * @param response
	 * @return
	 */
	public static boolean isACMInstalled(GetDeviceSettingsResponse response) {

		// Only the first acm property decides, because the loop breaks on it whether or not its
		// value is enabled. A null response, missing settings or no acm property give false.
		boolean isInstalled = false;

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
	 * Try and find the PaperCut scan OSA app in the device. Example value:
	 * "OSA_APPLICATION_1".
	 *
	 * @param response
	 * @param scanAppUrl
	 * @return
	 */
	static Optional<String> getScanOsaAppFromDeviceSettingsResponse(GetDeviceSettingsResponse response,
			String scanAppUrl) {

		// Returns the sub mode of the first screen whose main mode is SHARP_OSA, whose sub mode
		// starts with OSA_APPLICATION_, and whose app address UrlUtil treats as equivalent to
		// scanAppUrl. If no screen matches, or any container is null, the result is empty.
		if (response != null && response.getScreens() != null && response.getScreens().getScreen() != null) {

			final List<SCREENINFOTYPE> list = response.getScreens().getScreen();

			for (SCREENINFOTYPE screen : list) {
				if (StringUtils.equalsIgnoreCase(screen.getMainMode(), "SHARP_OSA")
						&& StringUtils.startsWithIgnoreCase(screen.getSubMode(), "OSA_APPLICATION_")) {

					if (UrlUtil.equivalentUrls(screen.getAppAddress(), scanAppUrl)) {
						logger.debug("getScanOsaApp: Found scan app URL '{}'", scanAppUrl);
						return Optional.ofNullable(screen.getSubMode());
					}
				}
			}
		}

		logger.debug("getScanOsaApp: Could not find the expected scan app URL '{}' in the device's app list.", scanAppUrl);
		return Optional.empty();
	}

	/**
	 * All four parts must be present, so callers can read user, device and details without further
	 * null checks.
	 */
	static boolean isValidEvent(Event event) {

		return event != null && event.getEventData() != null &&
				event.getEventData().getUserInfo() != null &&
				event.getEventData().getDeviceInfo() != null &&
				event.getEventData().getDetails() != null;
	}

	/**
	 * Only the generic header is copied into the reply.
	 */
	static EventResponse createEventResponse(Event event) {

		Preconditions.checkNotNull(event);

		EventResponse response = new EventResponse();
		response.setGeneric(event.getGeneric());
		return response;
	}

	/**
	 * The reply carries login name, display name and e-mail address as metadata properties and
	 * echoes the account ID the device sent. request.getArg().getUserInfo() and userDetails are
	 * read without checks, so they must be non-null.
	 */
	static GetUserInfoResponse createGetUserInfoResponse(GetUserInfo request, String username,
														 BasicUserDetails userDetails) {

		// MetaData
		OPAQUEDATATYPE properties = new OPAQUEDATATYPE();

		PROPERTYTYPE loginNameProp = new PROPERTYTYPE();
		loginNameProp.setSysName("login-name");
		loginNameProp.setValue(username);
		properties.getAny().add(loginNameProp);

		PROPERTYTYPE displayNameProp = new PROPERTYTYPE();
		displayNameProp.setSysName("display-name");
		displayNameProp.setValue(userDetails.getFullName());
		properties.getAny().add(displayNameProp);

		PROPERTYTYPE emailAddressProp = new PROPERTYTYPE();
		emailAddressProp.setSysName("email-address");
		emailAddressProp.setValue(userDetails.getEmailAddress());
		properties.getAny().add(emailAddressProp);


		// Create UserInfo
		CREDENTIALSTYPE userInfo = new CREDENTIALSTYPE();
		userInfo.setAccountId(request.getArg().getUserInfo().getAccountId());
		userInfo.setMetadata(properties);


		// Create response
		GetUserInfoResponse response = new GetUserInfoResponse();
		response.setGeneric(request.getGeneric());
		response.setUserInfo(userInfo);

		return response;
	}

	/**
	 * Allows all features and sub-features, then turns off the details of any "WEB-SETTINGS" sub-feature.
	 *
	 * @param aclDocType
	 */
	static void disableWebSettingFeatures(ACLDOCTYPE aclDocType) {

		// Changes the ACL document in place. Sub-features whose name contains WEB-SETTINGS,
		// ignoring case, stay allowed but have their details switched off. Those without details
		// are left fully allowed.
		for (ACLMAINFEATURETYPE featureType : aclDocType.getMfpFeature()) {
			// Allow everything - we turn them off in the logic below if necessary
			featureType.setAllow(true);

			for (ACLSUBFEATURETYPE subFeatureType : featureType.getSubFeature()) {
				// Allow everything - we turn them off in the logic below if necessary
				subFeatureType.setAllow(true);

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
	 * Throws ApplicationException for a null, empty or blank UUID, so no blank device ID is passed
	 * on to callers.
	 */
	public static String getSharpDeviceId(DEVICEINFOTYPE deviceInfo) {
		String deviceId = deviceInfo.getUuid();
		if (StringUtils.isBlank(deviceId)) {
			logger.error("Vendor device information has an invalid, blank device ID");
			throw new ApplicationException("Blank vendor device ID");
		}
		return deviceId;
	}

	/**
	 * Get the count of scan pages to be committed, taken from the last paper-out entry that has copy counts.
	 * The sheet count is used if present, otherwise the completed page count.
	 *
	 * @param jobResultsPaperOut
	 * @return
	 */
	static int getScanJobPagesCount(List<RESOURCEPAPERTYPE> jobResultsPaperOut) {
		// Stays 0 for a null or empty list, or when no entry has copy counts.
		int pageCount = 0;

		if (jobResultsPaperOut != null && !jobResultsPaperOut.isEmpty()) {
			// Go through each entry in the ResourcePaperOut node.
			for (RESOURCEPAPERTYPE paperOut : jobResultsPaperOut) {
				// Each matching entry overwrites pageCount, so the last entry with copy counts
				// wins. Example: a first entry with 3 sheets and a last entry with 0 sheets and a
				// COMPLETED page count of 5 give 5.
				if (paperOut.getCopiesCount() != null && !paperOut.getCopiesCount().isEmpty()) {
					pageCount = getPageCount(paperOut);
				}
			}
		}
		return pageCount;
	}

	/**
	 * Get the device error type from the error exception by parsing for a SOAP fault detail entry.
	 */
	public static Optional<OsaDeviceError> getDeviceFaultType(Exception exception, DeviceSession deviceSession,
															  boolean denyMultipleJobs, boolean isInsufficientCredit) {
		// Only a SOAPFaultException with at least one detail entry is examined, and only its first
		// entry. Any other exception, or a fault with no detail entries, is logged as an error and
		// gives empty.
		if (exception instanceof SOAPFaultException) {
			SOAPFault soapFault = ((SOAPFaultException) exception).getFault();
			String faultCode = soapFault.getFaultCode();

			if (soapFault.getDetail() != null) {
				@SuppressWarnings("unchecked") final Iterator<DetailEntry> detailEntries = soapFault.getDetail()
						.getDetailEntries();

				if (detailEntries.hasNext()) {
					// Once an entry exists, its result is returned without the error log, even
					// when it maps to no error.
					final DetailEntry detailEntry = detailEntries.next();
					return processSoapFaultDetailEntry(faultCode, detailEntry, deviceSession, denyMultipleJobs,
							isInsufficientCredit);
				}
			}
		}
		logger.error("Failed to perform scan: {}", exception.getMessage());
		return Optional.empty();
	}

	/**
	 * Entries not named osa-detail are ignored. The text value of the sub-code element is then
	 * paired with the fault code to pick an error.
	 */
	private static Optional<OsaDeviceError> processSoapFaultDetailEntry(String faultCode, DetailEntry detailEntry,
																		DeviceSession deviceSession, boolean denyMultipleJobs, boolean isInsufficientCredit) {

		// Find the first child element that is actually a SOAP Element and has a
		// localName of "sub-code"
		if (detailEntry == null || !SOAP_FAULT_OSA_DETAIL_ENTRY_NAME.equals(detailEntry.getLocalName())) {
			return Optional.empty();
		}

		// Children that are not SOAPElement instances are skipped. Only the first sub-code child
		// is used.
		final Iterator<?> childElements = detailEntry.getChildElements();

		while (childElements != null && childElements.hasNext()) {
			final Object soapElement = childElements.next();
			if (soapElement instanceof SOAPElement && SOAP_FAULT_SUB_CODE_ELEMENT_NAME.equals(((SOAPElement) soapElement).getLocalName())) {
				return getOsaErrorByFaultCode(faultCode, ((SOAPElement) soapElement).getValue(), deviceSession, denyMultipleJobs, isInsufficientCredit);
			}
		}
		return Optional.empty();
	}

	/**
	 * Fault code and sub code must both match the same OsaFault constant. Any other pair gives
	 * empty, and so does an access-denied pair for which no cause is found.
	 */
	private static Optional<OsaDeviceError> getOsaErrorByFaultCode(String faultCode, String subCode,
																   DeviceSession deviceSession, boolean denyMultipleJobs, boolean isInsufficientCredit) {
		OsaDeviceError deviceError = null;

		if (OsaFault.ORIGINAL_NOT_FOUND.getCode().equals(faultCode)
				&& OsaFault.ORIGINAL_NOT_FOUND.getSubCode().equals(subCode)) {
			logger.debug("Device SOAP fault: No source media in the feeder or platen.");
			deviceError = OsaDeviceError.ORIGINAL_NOT_FOUND;
		} else if (OsaFault.ACCESS_DENIED.getCode().equals(faultCode)
				&& OsaFault.ACCESS_DENIED.getSubCode().equals(subCode)) {

			deviceError = getOsaErrorForAccessDenied(deviceSession, denyMultipleJobs, isInsufficientCredit).orElse(null);
		}
		return Optional.ofNullable(deviceError);
	}

	/**
	 * Applies only when the session has a logged-in user; otherwise the result is empty.
	 * Insufficient credit takes precedence over the multiple-jobs check. When denyMultipleJobs is
	 * set and the user has an uncommitted escrow transaction, the thread sleeps for one second and
	 * checks again. A transaction committed in that time by a late event therefore no longer
	 * counts as a second job.
	 */
	private static Optional<OsaDeviceError> getOsaErrorForAccessDenied(DeviceSession deviceSession, boolean denyMultipleJobs, boolean isInsufficientCredit) {
		return deviceSession.getLoggedInUserSession()
				.flatMap(deviceUserSession -> {

					if (isInsufficientCredit) {
						return Optional.of(OsaDeviceError.INSUFFICIENT_CREDIT);
					} else {
						String username = deviceUserSession.getAuthenticatedUsername();

						if (denyMultipleJobs && deviceSession.userHasUncommittedEscrowTx(username)) {
							// Wait briefly in the hope that any lagging events will fix the issue
							try {
								// Blocks the calling thread. An interrupt ends the wait early, and
								// the recheck still runs.
								Thread.sleep(THREAD_SLEEP_MILLIS);
							} catch (InterruptedException e) {
								// Restore interrupted state
								Thread.currentThread().interrupt();
							}

							// Check again
							if (deviceSession.userHasUncommittedEscrowTx(username)) {
								return Optional.of(OsaDeviceError.MULTIPLE_JOBS_FOUND);
							}
						}
						return Optional.empty();
					}
				});
	}

	/**
	 * Limits resource document for the job.
	 *
	 * @param parameters
	 * @param sharpOsaN2Manager
	 * @param extDeviceAPI
	 * @param escrowTransactionHandler
	 * @param integratedSanJobMonitor
	 * @param nativeJobMonitor
	 * @return
	 */
	static LIMITSDOCTYPE getAuthorizeLimits(final OsaAuthorizeRequest parameters,
											final SharpOsaN2Manager sharpOsaN2Manager,
											final ExtDeviceAPI extDeviceAPI,
											final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
											final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedSanJobMonitor,
											final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor) {
		LIMITSDOCTYPE limits;

		// A blank device UUID, or one with no session in the manager, causes an
		// ApplicationException before any limits are built.
		String sharpDeviceId = parameters.getDeviceInfo().getUuid();
		if (StringUtils.isBlank(sharpDeviceId)) {
			throw new ApplicationException("GetUserInfo missing valid device ID");
		}
		// getJobType throws IllegalArgumentException when the MFP job ID or its inner job ID is
		// missing. An absent job mode becomes an empty string.
		final EMFPJOBTYPE jobType = getJobType(parameters.getMfpJobId());
		final String jobMode = getJobMode(parameters);
		// accountId must be non-null, because isPrintAndSend calls equals on it.
		final String accountId = parameters.getUserInfo().getAccountId();
		final DeviceSession deviceSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
				.orElseThrow(() -> new ApplicationException(String.format("Invalid vendor device id %s", sharpDeviceId)));

		// Example: a PRINT job under the device print session account with mode
		// JOB_MODE_E_MAIL_SEND is not an on-device print but is print-and-send, so it takes the
		// maximum-limits branch. A COPY job gets real limits unless its mode starts with
		// JOB_MODE_PC_FAX_SEND.
		boolean isCopyScanPrintJob = jobType.equals(EMFPJOBTYPE.COPY) || jobType.equals(EMFPJOBTYPE.SCAN)
				|| isOnDevicePrint(jobType, jobMode, accountId);

		boolean isFaxAndSendOrPrintAndSend = isFaxAndSend(jobMode) || isPrintAndSend(jobMode, accountId);

		boolean isDocFiling = jobType.equals(EMFPJOBTYPE.DOCFILING);
		// Doc filing counts for limits only in reprint or scan-to-HDD mode.
		boolean isScanToDisk = isDocFiling && (isReprint(jobMode) || isScanToHdd(jobMode));

		// Real limits come from OsaLimitsUtil.getJobLimits. In the other branch, setMaxLimits is
		// applied to the value that cloneLimitsDoc returns, not to deviceSession.getLimits()
		// itself.
		if ((isCopyScanPrintJob && !isFaxAndSendOrPrintAndSend) || isScanToDisk) {
			limits = OsaLimitsUtil.getJobLimits(parameters, deviceSession, extDeviceAPI, escrowTransactionHandler,
					integratedSanJobMonitor, nativeJobMonitor);
		} else {
			// All other job types or modes
			limits = OsaLimitsUtil.cloneLimitsDoc(deviceSession.getLimits());
			// Set limits to the maximum so that they don't affect job flow
			OsaLimitsUtil.setMaxLimits(limits);
		}

		logger.debug(OsaLimitsUtil.limitsToString(limits));
		return limits;
	}

	/**
	 * Check if the email or fax job is broadcast in nature.
	 *
	 * @param parameters
	 * @return
	 */
	public static boolean isLongRunningJob(final OsaAuthorizeRequest parameters) {

		// Uses an exact name match, whereas isPrintAndSend accepts any mode that starts with these
		// names. An empty job mode gives false.
		String jobMode = getJobMode(parameters);
		return (OsaJobMode.JOB_MODE_BROADCAST.name().equals(jobMode) || OsaJobMode.JOB_MODE_E_MAIL_SEND.name().equals(jobMode));
	}

	/**
	 * Check if it is on device print job.
	 *
	 * @param jobType
	 * @param jobMode
	 * @param accountId
	 * @return true when the job type is print and either accountId is not the device print session account ID or
	 * the print job mode is USB/FTP/SMB/WEB, otherwise false
	 */
	public static boolean isOnDevicePrint(final EMFPJOBTYPE jobType, final String jobMode, final String accountId) {
		// Example: a PRINT job under a user's account ID is true whatever its mode. Under the
		// device print session account ID, only the four direct-print modes make it true.
		// Non-PRINT jobs are false, and jobType must be non-null.
		return jobType.equals(EMFPJOBTYPE.PRINT) &&
				(!DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID.equals(accountId) ||
						OsaJobMode.JOB_MODE_DIRECT_PRINT_USB.name().equals(jobMode) ||
						OsaJobMode.JOB_MODE_DIRECT_PRINT_FTP.name().equals(jobMode) ||
						OsaJobMode.JOB_MODE_DIRECT_PRINT_SMB.name().equals(jobMode) ||
						OsaJobMode.JOB_MODE_DIRECT_PRINT_WEB.name().equals(jobMode));
	}


	/**
	 * Checks if the printJobResults is an DocFilingOnDevicePrintJob.
	 * @param properties
	 * @return true when the print job is an DocFilingOnDevicePrintJob, otherwise false
	 */
	static boolean isDocFilingOnDevicePrintJob(final ArrayOfPROPERTYSETTYPE properties) {
		// A missing doc filing property yields an empty value, which does not end with CALL, so
		// the result is false.
		return properties != null && StringUtils.endsWithIgnoreCase(getDocFilingProperty(properties.getProperty()),
				OsaUtil.PRINT_JOB_PROPERTY_DOC_FILING_AFFIX_VALUE_CALL);
	}

	/**
	 * Checks if the job mode is Fax.
	 *
	 * @param jobMode
	 * @return true when the job mode starts with JOB_MODE_FAX_SEND, otherwise false
	 */
	static boolean isFaxJob(final String jobMode) {
		// This is a prefix match, so any mode starting with JOB_MODE_FAX_SEND counts. jobMode must
		// be non-null; getJobMode supplies an empty string rather than null.
		return jobMode.startsWith(OsaJobMode.JOB_MODE_FAX_SEND.name());
	}

	static boolean isScanToHttpJob(String jobMode) {
		// Exact match only; jobMode must be non-null.
		return jobMode.equals(OsaJobMode.JOB_MODE_SCAN_TO_HTTP.name());
	}

	/**
	 * Checks if the job mode is Fax-And-Send.
	 *
	 * @param jobMode
	 * @return true when the job mode starts with JOB_MODE_PC_FAX_SEND, otherwise false
	 */
	static boolean isFaxAndSend(final String jobMode) {
		return jobMode.startsWith(OsaJobMode.JOB_MODE_PC_FAX_SEND.name());
	}

	/**
	 * Checks if the job mode is Print-And-Send.
	 *
	 * @param jobMode
	 * @param accountId
	 * @return true when accountId is the device print session account ID and the job mode starts with
	 * JOB_MODE_BROADCAST or JOB_MODE_E_MAIL_SEND, otherwise false
	 */
	static boolean isPrintAndSend(final String jobMode, final String accountId) {
		// accountId is dereferenced first, so it must be non-null.
		return accountId.equals(DeviceSession.DEVICE_PRINT_SESSION_ACCOUNT_ID) &&
				(jobMode.startsWith(OsaJobMode.JOB_MODE_BROADCAST.name()) || jobMode.startsWith(OsaJobMode.JOB_MODE_E_MAIL_SEND.name()));
	}

	private static boolean isReprint(final String jobMode) {
		return jobMode.equals(OsaJobMode.JOB_MODE_REPRINT.name());
	}

	private static boolean isScanToHdd(final String jobMode) {
		return jobMode.equals(OsaJobMode.JOB_MODE_SCAN_TO_HDD.name());
	}

	/**
	 * A null wrapper, a null inner job ID or a blank UID is rejected with
	 * IllegalArgumentException.
	 */
	public static String getJobId(MFPJOBIDTYPE jobIdType) {
		if (jobIdType == null || jobIdType.getJobId() == null) {
			throw new IllegalArgumentException("Invalid job ID - no job UID");
		}
		final String jobId = jobIdType.getJobId().getUid();
		validateJobId(jobId);
		return jobId;
	}

	/**
	 * Returns the inner job type as stored, without further checks.
	 */
	public static EMFPJOBTYPE getJobType(MFPJOBIDTYPE jobIdType) {
		if (jobIdType == null || jobIdType.getJobId() == null) {
			throw new IllegalArgumentException("Invalid job ID - no job type");
		}
		return jobIdType.getJobId().getJobType();
	}

	/**
	 * Get the job mode if provided, otherwise an empty string.
	 * See {@link OsaJobMode}.
	 *
	 * @param parameters
	 * @return
	 */
	public static String getJobMode(final OsaAuthorizeRequest parameters) {
		return parameters.getJobSettings() != null && parameters.getJobSettings().getJobMode() != null
				? parameters.getJobSettings().getJobMode().getSysName() : "";
	}

	/**
	 * Get the details of the scanned job to be committed.
	 *
	 * @param jobResultsPaperOut The paperOut resource data being committed
	 * @param jobResultsAccessPoint The access resource data being committed
	 * @return The scanned job details
	 */
	static List<JobDetails> scanJobResultsToJobDetails(final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
													   final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {
		// The document name is the text form of the first access point only, or an empty string
		// when there is none. The doc-filing scan-to-HDD path passes an empty list here.
		final String scanDocumentName = jobResultsAccessPoint.isEmpty() ? "" : jobResultsAccessPoint.get(0).toString();
		// Entries without a paper size property are dropped, and each remaining entry becomes one
		// ScanJobDetails. Colour pages equal the page count unless the colour mode says not
		// colour, in which case they are 0.
		return jobResultsPaperOut.stream().filter(OsaUtil::hasPaperSize).map((paperOut) -> {
			final String paperSize = getPapercutPaperSize(getPaperSize(paperOut.getProperty()));
			final boolean grayscale = isGrayscale(paperOut.getProperty());
			final int pageCount = getPageCount(paperOut);
			final int colorPageCount = grayscale ? 0 : pageCount;
			return new ScanJobDetails(scanDocumentName, pageCount, colorPageCount, paperSize);
		}).collect(Collectors.toList());
	}

	private static boolean hasPaperSize(final RESOURCEPAPERTYPE paperOut) {
		// Only the property name is tested here. An unknown value still passes and maps to CUSTOM
		// later.
		return paperOut.getProperty().stream().anyMatch(OsaProperty.PAPER_SIZE::isNameMatch);
	}

	/**
	 * Get the details of a copied job to be committed.
	 *
	 * @param jobResultsProperties The properties of the copy job being committed
	 * @param jobResultsPaperOut The paperOut resource data being committed
	 * @param pageCountMultipliers paper size page count multipliers
	 * @return The copied job details
	 */
	static List<JobDetails> copyJobResultsToJobDetails(final List<PROPERTYSETTYPE> jobResultsProperties,
													   final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
													   final Map<String, Double> pageCountMultipliers) {
		// Duplex is read once from the job-level properties and applied to every paper-out entry.
		final boolean duplex = isDuplex(jobResultsProperties);
		return jobResultsPaperOut.stream().filter(OsaUtil::hasPaperSize).map(paperOut -> {
			final String paperSize = getPapercutPaperSize(getPaperSize(paperOut.getProperty()));
			// The multiplier is looked up by the converted paper size name and defaults to 1.
			// Example: 3 pages at multiplier 1.5 give Math.round(4.5) = 5, and at 2.0 they give 6.
			final Double multiplier = pageCountMultipliers.getOrDefault(paperSize, 1d);
			final boolean grayscale = isGrayscale(paperOut.getProperty());
			final int pageCount = (int)Math.round(multiplier * getPageCount(paperOut));
			return new CopyJobDetails(paperSize, grayscale, duplex, pageCount);
		}).collect(Collectors.toList());
	}

	/**
	 * Tries the device-specific mapping first, then the server enum by name, then CUSTOM. The
	 * argument to the outer orElse is built on every call, so getEnum runs even when the first
	 * mapping succeeds.
	 */
	static String getPapercutPaperSize(String devicePaperSize) {
		return SharpOsaN2DevicePaperSize.getPapercutPaperSize(devicePaperSize).map(PaperSizeEnum::toString)
				.orElse(Optional.ofNullable(PaperSizeEnum.getEnum(devicePaperSize)).map(PaperSizeEnum::toString)
						.orElse(PaperSizeEnum.CUSTOM.toString()));
	}

	private static int getPageCount(final RESOURCEPAPERTYPE paperOut) {
		// A positive sheet count wins. A null or zero sheet count falls back to the COMPLETED page
		// count. Example: a null sheet count with a completed count of 7 gives 7, while 4 sheets
		// give 4 whatever the page counts are.
		final int sheetCount = paperOut.getSheetCount() != null ?
				paperOut.getSheetCount().intValue() : 0;
		final int pageCount = getCompletedPageCount(paperOut.getPageCount());
		return sheetCount > 0 ? sheetCount : pageCount;
	}

	/**
	 * Get the details of a fax job to be committed.
	 *
	 * @param jobResultsPaperOut
	 * @param jobResultsAccessPoint
	 * @return
	 */
	static List<JobDetails> faxJobResultsToJobDetails(final List<RESOURCEPAPERTYPE> jobResultsPaperOut,
													  final List<RESOURCEACCESSPOINTTYPE> jobResultsAccessPoint) {
		// The destination is the text form of the whole access point list, or [fax] when the list
		// is empty. Each paper-out entry with a paper size becomes one FaxJobDetails sharing that
		// destination.
		final String destination = !jobResultsAccessPoint.isEmpty() ?
				jobResultsAccessPoint.toString() : "[fax]";
		return jobResultsPaperOut.stream().filter(OsaUtil::hasPaperSize).map(paperOut -> {
			final int pageCount = getPageCount(paperOut);
			return new FaxJobDetails(destination, pageCount);
		}).collect(Collectors.toList());
	}

	/**
	 * Get the detail doc filing value.
	 *
	 * @param properties The docFilingJobResults properties
	 * @return The property value
	 */
	static String getDocFilingProperty(final List<PROPERTYSETTYPE> properties) {
		// The first matching property wins; an empty string is returned when none matches.
		for (PROPERTYSETTYPE property : properties) {
			if (OsaProperty.DOC_FILING.isNameMatch(property)) {
				return property.getValue();
			}
		}
		return "";
	}

	private static String getPaperSize(final List<PROPERTYSETTYPE> properties) {
		for (PROPERTYSETTYPE property : properties) {
			if (OsaProperty.PAPER_SIZE.isNameMatch(property)) {
				return property.getValue();
			}
		}
		return "";
	}

	/**
	 * Any colour mode property whose value OsaColorSetting treats as not colour makes the entry
	 * grayscale. With no colour mode property, the entry counts as colour.
	 */
	private static boolean isGrayscale(final List<PROPERTYSETTYPE> properties) {
		for (PROPERTYSETTYPE property : properties) {
			if (OsaProperty.COLOR_MODE.isNameMatch(property) && OsaColorSetting.isNotColor(property.getValue())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDuplex(final List<PROPERTYSETTYPE> properties) {
		for (PROPERTYSETTYPE property : properties) {
			// Substring check, so any duplex mode value containing 2SIDED marks the job as
			// two-sided.
			if (OsaProperty.DUPLEX_MODE.isNameMatch(property) && OsaProperty.isValueContains(property,
					DUPLEX_MODE_2_SIDED_VALUE)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the first COMPLETED count is used, and its value must be non-null. A null list, or a
	 * list without a COMPLETED count, gives 0.
	 */
	private static int getCompletedPageCount(final List<JOBCOUNTTYPE> jobCounts) {
		if (jobCounts != null) {
			for (JOBCOUNTTYPE jobCount : jobCounts) {
				if (jobCount.getAt() == EJOBMARKTYPE.COMPLETED) {
					return jobCount.getValue().intValue();
				}
			}
		}
		return 0;
	}

	/**
	 * Get the jobResult details to commit to Papercut.
	 *
	 * @param jobResults The results data for the job
	 * @param pageCountMultipliers paper size page count multipliers
	 * @return The job details or null if the job is not supported
	 */
	@Nullable
	public static List<JobDetails> getJobResultDetails(final JOBRESULTSBASETYPE jobResults,
													   final Map<String, Double> pageCountMultipliers) {
		// Callers must tell null, meaning the result is not counted, apart from an empty list,
		// meaning a supported job with nothing to record. Scan and copy results also need a
		// matching job type, while print and doc-filing results are chosen by class alone. The job
		// ID chain is read without null checks.
		final EMFPJOBTYPE jobType = jobResults.getMfpJobId().getJobId().getJobType();
		if (jobResults instanceof JOBRESULTSSCANTYPE && jobType == EMFPJOBTYPE.SCAN) {
			return getScanJobDetails((JOBRESULTSSCANTYPE)jobResults);
		} else if (jobResults instanceof JOBRESULTSPRINTTYPE) {
			return getPrintJobDetails((JOBRESULTSPRINTTYPE)jobResults, pageCountMultipliers);
		} else if (jobResults instanceof JOBRESULTSCOPYTYPE && jobType == EMFPJOBTYPE.COPY) {
			return getCopyJobDetails((JOBRESULTSCOPYTYPE)jobResults, pageCountMultipliers);
		} else if (jobResults instanceof JOBRESULTSDOCFILINGTYPE) {
			return getDocFilingJobDetails((JOBRESULTSDOCFILINGTYPE)jobResults, pageCountMultipliers);
		} else {
			logger.info("Skipped unsupported job result type: {}", jobResults.getClass().getName());
			return null;
		}
	}

	private static List<JobDetails> getScanJobDetails(final JOBRESULTSSCANTYPE scanJobResults) {
		// Fax jobs arrive as scan results. A mode starting with JOB_MODE_FAX_SEND routes them to
		// fax details, with the delivery info as the destination. A null resources node gives an
		// empty list.
		final String jobModeName = scanJobResults.getJobMode().getSysName();
		if (scanJobResults.getResources() == null) {
			return Collections.emptyList();
		} else if (isFaxJob(jobModeName)) {
			return faxJobResultsToJobDetails(scanJobResults.getResources().getPaperOut(),
					scanJobResults.getResources().getDeliveryInfo());

		} else {
			return scanJobResultsToJobDetails(scanJobResults.getResources().getPaperOut(),
					scanJobResults.getResources().getDeliveryInfo());
		}
	}

	private static List<JobDetails> getCopyJobDetails(final JOBRESULTSCOPYTYPE copyJobResults,
													  final Map<String, Double> pageCountMultipliers) {
		// Both nodes are needed, because duplex comes from the properties and pages come from the
		// paper-out entries.
		if (copyJobResults.getResources() != null && copyJobResults.getProperties() != null) {
			return copyJobResultsToJobDetails(copyJobResults.getProperties().getProperty(),
					copyJobResults.getResources().getPaperOut(), pageCountMultipliers);
		} else {
			return Collections.emptyList();
		}
	}

	@Nullable
	private static List<JobDetails> getPrintJobDetails(final JOBRESULTSPRINTTYPE printJobResults,
													   final Map<String, Double> pageCountMultipliers) {
		final EMFPJOBTYPE jobType = printJobResults.getMfpJobId().getJobId().getJobType();
		final String jobModeName = printJobResults.getJobMode().getSysName();
		final String accountId = printJobResults.getUserInfo().getAccountId();
		// Print results are counted only for on-device prints or doc-filing CALL prints; all
		// others return null. Counted prints reuse the copy builder, so the paper size multipliers
		// apply to them too.
		if (!isOnDevicePrint(jobType, jobModeName, accountId) &&
				!isDocFilingOnDevicePrintJob(printJobResults.getProperties())) {
			return null;
		} else if (printJobResults.getResources() != null && printJobResults.getProperties() != null) {
			return copyJobResultsToJobDetails(printJobResults.getProperties().getProperty(),
					printJobResults.getResources().getPaperOut(), pageCountMultipliers);
		} else {
			return Collections.emptyList();
		}
	}

	@Nullable
	private static List<JobDetails> getDocFilingJobDetails(final JOBRESULTSDOCFILINGTYPE docFilingJobResults,
														   final Map<String, Double> pageCountMultipliers) {
		final String jobModeName = docFilingJobResults.getJobMode().getSysName();
		// Scan-to-HDD results are counted like scans with no access points, and reprints like
		// copies with multipliers. Any other doc-filing mode returns null.
		if (isScanToHdd(jobModeName)) {
			if (docFilingJobResults.getResources() != null) {
				return scanJobResultsToJobDetails(docFilingJobResults.getResources().getPaperOut(), Collections.emptyList());
			} else {
				return Collections.emptyList();
			}
		} else if (isReprint(jobModeName)) {
			if (docFilingJobResults.getResources() != null && docFilingJobResults.getProperties() != null) {
				return copyJobResultsToJobDetails(docFilingJobResults.getProperties().getProperty(),
						docFilingJobResults.getResources().getPaperOut(), pageCountMultipliers);
			} else {
				return Collections.emptyList();
			}
		}
		return null;
	}

	/**
	 * Defaults to 1 when the set is null or lacks the property. When the property is present, 1 is
	 * also passed to getValueAsInt as its default.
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
	 * Uses the same defaults as getEntryOrder: 1 when the set or the property is absent.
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
	 * Defaults to true when the set or the property is absent, so a job without ordering
	 * properties is treated as its own last entry. When the property is present, isValueMatch
	 * against true decides.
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
