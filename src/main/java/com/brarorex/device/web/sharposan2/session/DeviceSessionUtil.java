/*
 * Static helpers that find and check a device session from a servlet request and decide, for each
 * device job request, whether the job may run and with which page limits and features.
 * applyLimitsToDeviceSession denies jobs when nobody is logged in, opens an escrow transaction,
 * and cancels it when a restricted user already holds an uncommitted one, when limit calculation
 * throws, or when the job was seen before. Otherwise it has applyDeviceLimitsAndAccess write page
 * limits into the session's limits document and set feature access, then records a new job in the
 * user session and hands it to the scan or native job monitor. Page limits come from available
 * credit divided by per-page cost, with -1 meaning no limit and 0 meaning the function is
 * disabled.
 */
package com.brarorex.device.web.sharposan2.session;

import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2MessagesPackage;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedIntegratedScanJobMonitor;
import com.brarorex.device.web.sharposan2.monitor.SharpOsaN2AuthorizedNativeJobMonitor;
import com.brarorex.device.web.sharposan2.osa.OsaAclUtil;
import com.brarorex.device.web.sharposan2.osa.OsaAuthorizeRequest;
import com.brarorex.device.web.sharposan2.osa.OsaLimitsUtil;
import com.brarorex.device.web.sharposan2.osa.OsaUtil;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.PerPageCostModel;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.JobType;

import jakarta.servlet.http.HttpServletRequest;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for {@link DeviceSession}
 */
public class DeviceSessionUtil {

	/**
	 * Page-limit value meaning no limit is set for a function; 0 is used separately to disable a
	 * function, so the two must not be confused.
	 */
	static final int DEFAULT_MAX_PAGES = -1;

	private static final Logger logger = LoggerFactory.getLogger(DeviceSessionUtil.class);

	private DeviceSessionUtil() {
		// static methods only
	}

	/**
	 * A request without a DeviceId parameter yields an empty Optional without calling the manager;
	 * otherwise the manager's lookup result is returned as is.
	 */
	public static Optional<DeviceSession> getSession(final SharpOsaN2Manager manager,
			final HttpServletRequest request) {
		String sharpDeviceId = request.getParameter("DeviceId");
		return Optional.ofNullable(sharpDeviceId).flatMap(manager::getDeviceSession);
	}

	/**
	 * Runs the base checks of validate with no extra required fields and turns its
	 * IllegalArgumentException into false; other runtime exceptions still propagate.
	 */
	public static boolean isValid(@Nullable DeviceSession deviceSession) {
		boolean isValid;
		try {
			validate(deviceSession);
			isValid = true;
		} catch (IllegalArgumentException ex) {
			isValid = false;
		}
		return isValid;
	}

	public static void validate(@Nullable DeviceSession deviceSession) {
		validate(deviceSession, EnumSet.noneOf(DeviceSessionField.class));
	}

	/**
	 * Non-null session, a valid PaperCut device ID and a non-blank endpoint address are always
	 * checked; each field in requiredFields adds one more check, and the first failing check
	 * throws IllegalArgumentException. SHARP_SCAN_JOB_ID and NO_SHARP_SCAN_JOB_ID test the same
	 * condition in opposite ways, so requiring both always fails.
	 */
	public static void validate(@Nullable DeviceSession deviceSession, final Set<DeviceSessionField> requiredFields) {
		if (deviceSession == null) {
			throw new IllegalArgumentException("Null device session");
		}
		if (!Device.isValidDeviceId(deviceSession.getPapercutDeviceId())) {
			throw new IllegalArgumentException("Invalid PaperCut device ID");
		}
		if (StringUtils.isBlank(deviceSession.getEndpointAddress())) {
			throw new IllegalArgumentException("Undefined SOAP endpoint address");
		}
		if (requiredFields.contains(DeviceSessionField.UI_SESSION_ID) && StringUtils.isBlank(deviceSession.getSharpUiSessionId())) {
			throw new IllegalArgumentException("Undefined UI session ID");
		}
		if (requiredFields.contains(DeviceSessionField.GENERIC) && StringUtils.isBlank(deviceSession.getGeneric())) {
			throw new IllegalArgumentException("Undefined generic");
		}
		if (requiredFields.contains(DeviceSessionField.ACL) && deviceSession.getAcl() == null) {
			throw new IllegalArgumentException("Undefined ACL");
		}
		if (requiredFields.contains(DeviceSessionField.LIMITS) && deviceSession.getLimits() == null) {
			throw new IllegalArgumentException("Undefined Limits");
		}
		if (requiredFields.contains(DeviceSessionField.PAPERCUT_HOSTNAME)
				&& StringUtils.isBlank(deviceSession.getPapercutHostname())) {
			throw new IllegalArgumentException("Undefined Papercut hostname");
		}
		if (requiredFields.contains(DeviceSessionField.SHARP_SCAN_JOB_ID) && !deviceSession.hasScanJobDetails()) {
			throw new IllegalArgumentException("Undefined scan job ID");
		}
		if (requiredFields.contains(DeviceSessionField.NO_SHARP_SCAN_JOB_ID) && deviceSession.hasScanJobDetails()) {
			throw new IllegalArgumentException("Scan job ID already defined");
		}
		if (requiredFields.contains(DeviceSessionField.ENABLED) && !deviceSession.isEnabled()) {
			throw new IllegalArgumentException("Device is not enabled");
		}
	}

	/**
	 * Empty when the request has no UISessionId parameter.
	 */
	public static Optional<String> getUiSessionId(final HttpServletRequest servletRequest) {
		return Optional.ofNullable(servletRequest.getParameter("UISessionId"));
	}

	public static void applyLimitsToDeviceSession(final OsaAuthorizeRequest parameters,
			final DeviceSession deviceSession, final DeviceUserSession deviceUserSession,
			final ExtDeviceAPI extDeviceAPI, final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
			final SharpOsaN2AuthorizedIntegratedScanJobMonitor integratedScanJobMonitor,
			final SharpOsaN2AuthorizedNativeJobMonitor nativeJobMonitor) {
		// Job type, mode and account ID together decide below whether a job without a logged-in
		// user is still allowed.
		EMFPJOBTYPE jobType = OsaUtil.getJobType(parameters.getMfpJobId());
		String jobMode = OsaUtil.getJobMode(parameters);
		String accountId = parameters.getUserInfo().getAccountId();

		// deny job if no user is logged in on the device unless its a system job
		// (printing or device internal) that is initiated by the system
		if (!OsaUtil.isOnDevicePrint(jobType, jobMode, accountId) && !OsaUtil.isLongRunningJob(parameters)
				&& !deviceUserSession.isLoggedIn()) {

			logger.debug("Denying job as no user is logged in to device: {}", deviceSession);

			// The job is denied by turning off every limit and feature in the session; no escrow
			// transaction has been started yet, so there is nothing to cancel.
			OsaLimitsUtil.disableAllDeviceLimits(deviceSession.getLimits());
			OsaAclUtil.disableAllDeviceFeatures(deviceSession.getAcl());
			return;
		}

		// The escrow transaction is begun before the restriction check because isRestricted reads
		// its details; from here on the transaction is either cancelled or attached to the new
		// job.
		EscrowTransactionDetails escrowTransactionDetails = escrowTransactionHandler
				.beginEscrowTransaction(deviceSession.getPapercutDeviceId(), deviceUserSession
								.getAuthenticatedUsername(),
						deviceUserSession.getPapercutSharedAccountId());

		// if the escrow transaction is restricted and new jobs are not allowed
		// the process is:
		// 1. deny access to device
		// 2. cancel the escrow transaction

		boolean isRestricted = SharpOsaN2EscrowTransactionHandler.isRestricted(escrowTransactionDetails);

		// getAllJobs returns a copy of the user's jobs, so this scan needs no further locking on
		// the user session.
		String jobId = OsaUtil.getJobId(parameters.getMfpJobId());
		// if new jobs are not allowed in a restricted transaction
		// we check if the new job is already known and continue to
		// allow the job through the system (for tracking / charging)
		// since credits were (probably) reserved before for this
		// job already - this check is needed to find multi function
		// jobs and integrated scan
		boolean alreadyProcessedJob = deviceUserSession.getAllJobs().stream()
				.anyMatch(job -> jobId.equals(job.getSharpJobId()));
		if (alreadyProcessedJob) {
			logger.debug("Already seen job Id: {}", jobId);
		}

		String username = deviceUserSession.getAuthenticatedUsername();
		// Only a restricted user's second, not-yet-seen job with an escrow transaction still open
		// reaches this branch; when the RESTRICTED_MULTIPLE_TXNS option is true the job continues
		// like any other.
		if (isRestricted && !alreadyProcessedJob && deviceSession.userHasUncommittedEscrowTx(username)) {
			boolean restrictMultipleTxns = ConfigUtil.getDeviceConfigBoolean(deviceSession,
					SharpOsaN2ConfigOption.RESTRICTED_MULTIPLE_TXNS, extDeviceAPI);
			if (restrictMultipleTxns) {
				logger.debug("Allowing multiple jobs for restricted user {} - Job ID: {}", username, jobId);
			} else {
				logger.debug("Denying multiple jobs for restricted user {} - Job ID: {}", username, jobId);
				OsaLimitsUtil.disableAllDeviceLimits(deviceSession.getLimits());
				OsaAclUtil.disableAllDeviceFeatures(deviceSession.getAcl());
				escrowTransactionHandler.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());
				return;
			}
		}

		// A failure while computing limits, such as the IllegalStateException raised when fax has
		// no cost model, cancels the just-begun escrow transaction before the exception is
		// rethrown.
		try {
			applyDeviceLimitsAndAccess(deviceSession, deviceUserSession, isRestricted,
					escrowTransactionDetails.getEscrowAmount(), extDeviceAPI);
		} catch (RuntimeException ex) {
			escrowTransactionHandler.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());
			throw ex;
		}

		// Show a friendly busy message with the session username
		extDeviceAPI.updateDeviceStatus(deviceSession.getPapercutDeviceId(), false,
				Messages.getString(SharpOsaN2MessagesPackage.class,
						"sharp-osa-n2.device-status.device-busy",
						new String[]{deviceUserSession.getAuthenticatedUsername()}));

		// Only a job ID not yet in the user session creates a Job; a repeated ID only triggers the
		// escrow cancellation in the else branch.
		if (!alreadyProcessedJob) {

			// if the job is brand new, we add to trackable jobs with escrow transaction details
			LIMITSDOCTYPE clonedLimits = OsaLimitsUtil.cloneLimitsDoc(deviceSession.getLimits());

			// Job type is derived from the MFP job ID again here; it matches the jobType read at
			// the top of the method.
			Job job = new Job.JobBuilder(deviceSession.getSharpDeviceId(), jobId,
					OsaUtil.getJobType(parameters.getMfpJobId()), clonedLimits
					,deviceUserSession.getAuthenticatedUsername())
					.setAccountDetails(deviceUserSession.getAccountDetails())
					.setIntegratedScanServerId(deviceSession.getPapercutScanJobId())
					.setIntegratedScanDocumentName(deviceSession.getScanDocumentName())
					.build();
			
			// Because alreadyProcessedJob was false for this ID, addNewJob's duplicate-ID check
			// does not throw in this path; the escrow details are attached right after the job is
			// stored.
			deviceUserSession.addNewJob(job);
			job.setEscrowTransactionDetails(escrowTransactionDetails);
			if (job.isIntegratedScanJob()) {
				integratedScanJobMonitor.monitorJob(deviceSession.getSharpDeviceId(), job);
			} else {
				nativeJobMonitor.monitorJob(deviceSession.getSharpDeviceId(), job);
			}
		} else {
			// cancel the escrow transaction
			escrowTransactionHandler.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());
		}
		logger.debug("Allowing access for Job ID: {}", jobId);
	}

	/**
	 * For an unrestricted login, limits come from copy permissions alone; for a restricted one,
	 * copy, scan and fax page counts are each derived from the credit and the per-page cost, and a
	 * function the device lacks keeps -1.
	 */
	public static void applyDeviceLimitsAndAccess(final DeviceSession deviceSession,
			final DeviceUserSession deviceUserSession, final boolean isRestricted, final double creditAvailable,
			final ExtDeviceAPI extDeviceAPI) {

		// Added 1 ulp to the value we apply credits to account to account for Java's
		// rounding errors with floating point numbers. We ONLY do this when applying
		// credit limits to the device, not when comparing the amount too)
		double maxCreditLimit = creditAvailable + Math.ulp(creditAvailable);

		long paperCutDeviceId = deviceSession.getPapercutDeviceId();

		if (!isRestricted) {
			applyDeviceLimitsForUnrestrictedLogin(paperCutDeviceId, deviceSession, deviceUserSession, extDeviceAPI);
			return;
		}

		// calculate maximum copy limit - and apply to device
		Set<ExtDeviceFunction> deviceFunctions = extDeviceAPI.getDeviceFunctions(paperCutDeviceId);
		// These stay -1 (unlimited) when the device has no copier function or when a page cost is
		// not a positive number.
		int maxGrayscalePages = DEFAULT_MAX_PAGES;
		int maxColorPages = DEFAULT_MAX_PAGES;

		if (deviceFunctions.contains(ExtDeviceFunction.COPIER)) {
			String limitReferencePaperSize = ConfigUtil.getDeviceConfigString(deviceSession,
					SharpOsaN2ConfigOption.LIMIT_REFERENCE_PAPER_SIZE, extDeviceAPI);
			boolean limitReferenceDuplex = ConfigUtil.getDeviceConfigBoolean(deviceSession,
					SharpOsaN2ConfigOption.LIMIT_REFERENCE_DUPLEX, extDeviceAPI);

			// Both costs are computed for the configured reference paper size and duplex setting,
			// so copy limits reflect that one reference page type.
			PaperSizeEnum limitReferencePaperSizeEnum = PaperSizeEnum.findMatchingSize(limitReferencePaperSize);
			double grayscaleCostPerPage = extDeviceAPI
					.calculatePageCost(paperCutDeviceId, deviceUserSession.getAuthenticatedUsername(),
							deviceUserSession.getPapercutSharedAccountId(), limitReferencePaperSizeEnum, true,
							limitReferenceDuplex);
			double colorCostPerPage = extDeviceAPI
					.calculatePageCost(paperCutDeviceId, deviceUserSession.getAuthenticatedUsername(),
							deviceUserSession.getPapercutSharedAccountId(), limitReferencePaperSizeEnum, false,
							limitReferenceDuplex);

			// if the user cannot copy - disable copy by setting limits to zero
			// Note that a limit of zero is disable copying
			if (!extDeviceAPI.allowCopying(paperCutDeviceId, deviceUserSession.getAuthenticatedUsername())) {
				// Zero on both disables copying entirely, even when credit would allow pages.
				maxGrayscalePages = 0;
				maxColorPages = 0;
			} else // the user can copy
			{
				// calculate limit for copying
				if (isValidCreditValue(grayscaleCostPerPage)) {
					// The cast truncates, which is why maxCreditLimit carries one extra ulp: with
					// 0.3 credit and 0.1 per page, 0.3 / 0.1 is 2.9999999999999996 and would cast
					// to 2, while 0.30000000000000004 / 0.1 gives 3.
					maxGrayscalePages = (int) (maxCreditLimit / grayscaleCostPerPage);
				}
				// Colour permission is checked separately from grayscale, so a user may copy in
				// grayscale with a credit-based limit while colour stays at 0.
				if (!extDeviceAPI.allowColorCopying(paperCutDeviceId, deviceUserSession
						.getAuthenticatedUsername())) {
					maxColorPages = 0;
				} else if (isValidCreditValue(colorCostPerPage)) {
					maxColorPages = (int) (maxCreditLimit / colorCostPerPage);
				}
			}
		}

		// calculate maximum scan limit - and apply to device
		int maxScanPages = DEFAULT_MAX_PAGES;
		// Scanning without a scan cost model stays unlimited.
		if (deviceFunctions.contains(ExtDeviceFunction.SCANNER)) {
			maxScanPages = getAccountMaxScanPages(deviceSession, deviceUserSession, maxCreditLimit, extDeviceAPI);
		}

		// calculate maximum fax limit - and apply to device
		int maxFaxPages = DEFAULT_MAX_PAGES;
		// Fax, unlike scan, throws when no cost model exists.
		if (deviceFunctions.contains(ExtDeviceFunction.FAX)) {
			maxFaxPages = getMaxFaxPages(extDeviceAPI, deviceSession, deviceUserSession, maxCreditLimit);
		}

		// Apply all the device limits
		OsaLimitsUtil.applyDeviceLimits(deviceSession.getLimits(), maxColorPages, maxGrayscalePages, maxScanPages, maxFaxPages);

		// configure user access restrictions - enable printing / scanning /
		// faxing etc...
		configureDeviceFeatureAccess(deviceSession, deviceUserSession.getSharpUserAccountId(), isRestricted,
				extDeviceAPI);
	}

	/**
	 * A null fax cost model throws IllegalStateException; in applyLimitsToDeviceSession this
	 * cancels the escrow transaction and fails the authorisation.
	 */
	private static int getMaxFaxPages(final ExtDeviceAPI extDeviceAPI, final DeviceSession deviceSession,
									  final DeviceUserSession deviceUserSession, final double creditAvailable) {
		PerPageCostModel costModel =
				extDeviceAPI.getJobCostModel(deviceSession.getPapercutDeviceId(), deviceUserSession
						.getAuthenticatedUsername(), deviceUserSession.getPapercutSharedAccountId(), JobType.FAX);

		if (costModel == null) {
			throw new IllegalStateException(String.format(
					"Cannot calculate page cost for device %d - %s not tracked",
					deviceSession.getPapercutDeviceId(), ExtDeviceFunction.FAX));
		}

		return getJobMaxPages(creditAvailable, costModel);
	}

	/**
	 * A null scan cost model means scanning is not charged here, so -1 (no limit) is returned
	 * instead of failing.
	 */
	private static int getAccountMaxScanPages(final DeviceSession deviceSession, final DeviceUserSession loginSession,
											  final double creditAvailable, final ExtDeviceAPI extDeviceAPI) {

		PerPageCostModel costModel = extDeviceAPI.getJobCostModel(deviceSession.getPapercutDeviceId(), loginSession
				.getAuthenticatedUsername(), loginSession.getPapercutSharedAccountId(), JobType.SCAN);

		if (costModel == null) {
			// no cost model - no scan limit applied
			logger.debug("No scan cost model.");
			return DEFAULT_MAX_PAGES;
		}

		logger.debug("scan cost model: {}", costModel);

		int maxScanPages = getJobMaxPages(creditAvailable, costModel);

		logger.debug("Setting scan limits on user: {} pages: {}", loginSession.getAuthenticatedUsername(),
				maxScanPages);

		return maxScanPages;
	}

	/**
	 * Feature access is set first regardless of the copy outcome; then copying disallowed gives
	 * colour 0 and grayscale 0, colour disallowed gives colour 0 with grayscale unlimited, and
	 * otherwise every limit is set to its maximum; scan and fax stay -1 in the first two cases.
	 */
	private static void applyDeviceLimitsForUnrestrictedLogin(final long paperCutDeviceId,
			final DeviceSession deviceSession, final DeviceUserSession deviceUserSession, final ExtDeviceAPI extDeviceAPI) {
		configureDeviceFeatureAccess(deviceSession, deviceUserSession.getSharpUserAccountId(), false, extDeviceAPI);

		String userName = deviceUserSession.getAuthenticatedUsername();
		LIMITSDOCTYPE limits = deviceSession.getLimits();

		// if the user cannot copy - disable copy by setting limits to zero
		if (!extDeviceAPI.allowCopying(paperCutDeviceId, userName)) {
			// Arguments are limits, colour, grayscale, scan, fax, matching the call in
			// applyDeviceLimitsAndAccess.
			OsaLimitsUtil.applyDeviceLimits(limits, 0, 0, DEFAULT_MAX_PAGES, DEFAULT_MAX_PAGES);
			return;
		}

		// the user can copy - but can they copy in colour
		if (!extDeviceAPI.allowColorCopying(paperCutDeviceId, userName)) {
			OsaLimitsUtil.applyDeviceLimits(limits, 0, DEFAULT_MAX_PAGES, DEFAULT_MAX_PAGES, DEFAULT_MAX_PAGES);
			return;
		}

		// Set limits figures to maximum to reflect unlimited credits
		// available
		OsaLimitsUtil.setMaxLimits(limits);
	}

	/**
	 * Builds a comma-separated deny list from the ACL_DENY_ACCESS config value plus a fixed
	 * document-filing entry, adds every PRINT colour-mode entry when on-device printing is not
	 * allowed, and replaces matches of OsaAclUtil.ACL_SYS_TOKEN_REGEX with
	 * SETTINGS.SYSTEM-SETTINGS before splitting on commas and passing the entries to the session.
	 */
	public static void configureDeviceFeatureAccess(final DeviceSession deviceSession,
			final String sharpUserAccountId, final boolean isRestricted, final ExtDeviceAPI extDeviceAPI) {
		String exclusionsCSV = ConfigUtil.getDeviceConfigString(deviceSession, SharpOsaN2ConfigOption.ACL_DENY_ACCESS,
				extDeviceAPI) + ",doc-filing-print.display-loginuser-files-only";

		// If on device printing is not allowed, then deny printing features
		if (!isOnDevicePrintingAllowed(deviceSession, sharpUserAccountId, isRestricted, extDeviceAPI)) {
			exclusionsCSV = exclusionsCSV + ",PRINT,PRINT.color-mode.monochrome,PRINT.color-mode.full-color,"
					+ "PRINT.color-mode.dual-color,PRINT.color-mode.triple-color,PRINT.color-mode.single-color";
			logger.debug("Disabling on-device printing");
		}

		// transform aliases that we don't store directly in config..
		String[] exclusions = exclusionsCSV.replaceAll(OsaAclUtil.ACL_SYS_TOKEN_REGEX, "SETTINGS.SYSTEM-SETTINGS")
				.split(",");

		deviceSession.enableFeaturesWithExclusions(exclusions);
	}

	/**
	 * True for an unrestricted login that has a user session under this account ID; otherwise the
	 * ALLOW_ON_DEVICE_PRINT config decides, and that config is read only when the first part is
	 * false.
	 */
	private static boolean isOnDevicePrintingAllowed(final DeviceSession deviceSession,
			@Nullable final String sharpUserAccountId, final boolean isRestricted, final ExtDeviceAPI extDeviceAPI) {
		return (!isRestricted && deviceSession.getUserSession(sharpUserAccountId).isPresent())
				|| ConfigUtil.getDeviceConfigBoolean(deviceSession, SharpOsaN2ConfigOption.ALLOW_ON_DEVICE_PRINT,
						extDeviceAPI);
	}

	/**
	 * Two-tier pricing: pages up to the volume page limit cost costPerPage, later pages cost
	 * volumeCostPerPage. With cost 0.5, volume limit 10 and volume cost 0.25, the volume threshold
	 * is 5.0; credit 3 gives 3 / 0.5 = 6 pages, and credit 8 gives 10 + 3 / 0.25 = 22 pages.
	 * Credit 0 gives 0, and a negative volume limit or a non-positive cost in the chosen tier
	 * gives -1.
	 */
	static int getJobMaxPages(final double creditAvailable, final PerPageCostModel costModel) {

		if (isValidCreditValue(creditAvailable) && costModel.getVolumePageLimit() >= 0) {
			double volumeLimit = costModel.getCostPerPage() * costModel.getVolumePageLimit();

			if (creditAvailable < volumeLimit && isValidCreditValue(costModel.getCostPerPage())) {
				// standard limit only
				return (int) (creditAvailable / costModel.getCostPerPage());

			} else if (creditAvailable >= volumeLimit && isValidCreditValue(costModel.getVolumeCostPerPage())) {
				return costModel.getVolumePageLimit() + (int) ((creditAvailable - volumeLimit)
						/ costModel.getVolumeCostPerPage());
			}
		} else if (!isValidCreditValue(creditAvailable)) {
			// user has no credit - disable access
			return 0;
		}

		// no page limit applies
		return DEFAULT_MAX_PAGES;
	}

	/**
	 * Double.MIN_VALUE is the smallest positive double, so this is true for any positive value and
	 * false for zero and negative values.
	 */
	public static boolean isValidCreditValue(final double cost) {
		final double minValidCost = Double.MIN_VALUE;

		// return false if we're dealing with zero or a negative value
		return Double.compare(cost, minValidCost) >= 0;
	}

}
