/*
 * Serves a device's pull-print screens for one user: it lists held print jobs from the external
 * device API, shows their summaries and details, and releases or cancels them. The device only
 * sees small integer ids; updateJobList rebuilds an immutable list of those ids and a map from
 * each one to the job's event id, and every job operation translates ids through that map.
 * updateJobList must run before any id can be resolved, and ids from an earlier listing stop
 * resolving once the list is rebuilt. Listing state is guarded by this object's monitor, while
 * disconnect locks the owning user session instead.
 */
package com.brarorex.device.web.konica.session;

import biz.papercut.pcng.util.ListUtils;

import com.google.common.base.MoreObjects;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.lang.RandomStringUtils;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.HeldPrintJob;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PullPrintSessionImpl implements PullPrintSession {
	private static final Logger logger = LoggerFactory
			.getLogger(PullPrintSessionImpl.class);

	/* External */
	private final DeviceSessionImpl deviceSession;
	private final UserSessionImpl userSession;
	private final String sessionID;

	/* Synchronized */
	private List<Integer> externalIdList = Collections.emptyList(); // immutable
	/**
	 * Keyed by the device-facing id and valued by the held job's event id. getInternalId throws
	 * for any key absent here, which includes every id before the first updateJobList.
	 */
	private Map<Integer, String> mapExternalToInternalId = Collections
			.emptyMap(); // immutable
	/**
	 * Next device-facing id. It keeps counting across rebuilds, so ids from an earlier listing are
	 * never reused; for example, two listings of three jobs give ids 0 to 2 and then 3 to 5.
	 */
	private int externalJobIdSerial;

	public PullPrintSessionImpl(final DeviceSessionImpl deviceSession,
			final UserSessionImpl userSession) {
		this.deviceSession = deviceSession;
		this.userSession = userSession;
		sessionID = RandomStringUtils.randomNumeric("PS", 16);
		logger.debug("{}{}", getDebugPrefix(), this);
	}

	@Override
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public void disconnect() {
		logger.debug("{}disconnect", getDebugPrefix());
		// Locks the user session so that clearing its pull-print reference does not interleave
		// with other code synchronizing on that session.
		synchronized (userSession) {
			userSession.resetPullPrintSession();
		}
	}

	@Override
	public void setPrintLimitation(
			final short bwPrint, final short colorPrint) {
		// Only logs the limits; nothing is stored or enforced here.
		logger.debug("{}setPrintLimitation: bwPrint={},colorPrint={}",
				getDebugPrefix(), bwPrint, colorPrint);
	}

	@Override
	public void getApplicationConfiguration() {
		logger.debug("{}getApplicationConfiguration", getDebugPrefix());
	}

	@Override
	public synchronized void updateJobList() {
		logger.debug("{}updateJobList", getDebugPrefix());

		// Builds into fresh collections and swaps them in at the end, so readers see either the
		// whole old listing or the whole new one.
		List<Integer> tempExternalIdList = new LinkedList<>();
		Map<Integer, String> tempMapExternalToInternalId = new HashMap<>();

		List<HeldPrintJob> heldJobs = deviceSession.getExtDeviceApi()
				.getHeldPrintJobs(deviceSession.getDeviceID(),
						userSession.getRealUsername(), -1, -1);

		for (HeldPrintJob job : heldJobs) {
			int externalJobId = externalJobIdSerial++;
			tempExternalIdList.add(externalJobId);
			tempMapExternalToInternalId
					.put(externalJobId, job.getJobEventId());
		}

		externalIdList = Collections.unmodifiableList(tempExternalIdList);
		mapExternalToInternalId = Collections
				.unmodifiableMap(tempMapExternalToInternalId);
	}

	@Override
	public synchronized int getJobCount() {
		logger.debug("{}getJobCount -> {}", getDebugPrefix(),
				externalIdList.size());
		return externalIdList.size();
	}

	@Override
	public synchronized List<Integer> getJobIDs(
			final int offset, final int count) {
		logger.debug("{}getJobIDs: offset={}, count={}", getDebugPrefix(),
				offset, count);
		return ListUtils.applyOffsetAndLimit(externalIdList, offset, count);
	}

	@Override
	public String getJobDisplaySummary(final int id) throws ServiceException {
		// getInternalId runs here just for logging, so an unlisted id already throws
		// ServiceException at this point.
		logger.debug("{}getJobDisplaySummary: id={}/{}", getDebugPrefix(), id,
				getInternalId(id));

		Locale locale = deviceSession.getDeviceConfigLocale();

		HeldPrintJob job = deviceSession.getExtDeviceApi()
				.getHeldPrintJob(deviceSession.getDeviceID(),
						userSession.getRealUsername(), getInternalId(id));

		// The release-any flag is the device config value compared case-insensitively with Y; when
		// it is set, the job owner's name prefixes the summary.
		boolean isReleaseAny = "Y"
				.equalsIgnoreCase(deviceSession
						.getExtDeviceApi()
						.getDeviceConfig(deviceSession.getDeviceID(),
								"system.is-release-any"));
		boolean isShowCost = deviceSession.getDeviceConfig()
				.isReleaseShowCost();

		// A job missing at lookup shows the bracketed expired text. Otherwise the summary is an
		// optional user and space, an optional cost, a space, then the name cut to 35 characters;
		// with both flags off, 'Report.pdf' gives ' Report.pdf' with a leading space.
		return job == null ? "["
				+ Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "job-expired")
				+ "]" : (isReleaseAny ? (job.getPrintedByUser() + " ") : "")
				+ (isShowCost ? job.getFormattedJobCost() : "") + " "
				+ job.getDocumentName().substring(
						0, Math.min(35, job.getDocumentName().length()));
	}

	@Override
	public List<String> getJobDisplayDetails(final int id)
			throws ServiceException {
		logger.debug("{}getJobDisplayDetails: id={}/{}", getDebugPrefix(), id,
				getInternalId(id));

		Locale locale = deviceSession.getDeviceConfigLocale();

		HeldPrintJob job = deviceSession.getExtDeviceApi()
				.getHeldPrintJob(deviceSession.getDeviceID(),
						userSession.getRealUsername(), getInternalId(id));

		// Same expired fallback as the summary, returned as a one-line list.
		if (job == null) {
			return Collections.singletonList("["
					+ Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "job-expired")
					+ "]");
		}

		String time = DeviceSessionImpl.MEDIUM_DATE_TIME_FORMAT.format(job.getTime());

		// The name is cut to 100 characters here, against 35 in the summary.
		String docName = job.getDocumentName().substring(
				0, Math.min(100, job.getDocumentName().length()));
		String grayscaleValue = Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
				job.isGrayscale() ? "grayscale-yes" : "grayscale-no");

		boolean isShowCost = deviceSession.getDeviceConfig()
				.isReleaseShowCost();

		// Always seven lines in fixed order; when cost is hidden the fifth line is an empty string
		// rather than being dropped, so the list length stays seven.
		return Arrays.asList(
				Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "time") + ": "
						+ time,
				Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "user") + ": "
						+ job.getPrintedByUser(),
				Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "document") + ": "
						+ docName,
				Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "pages") + ": "
						+ job.getTotalPages(),
				isShowCost ? (Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "cost")
						+ ": " + job.getFormattedJobCost()) : "",
				Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "grayscale") + ": "
						+ grayscaleValue,
				Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale, "paper-size") + ": "
						+ job.getPaperSizeName());
	}

	@Override
	public List<String> printJobs(final List<Integer> jobIDs)
			throws ServiceException {
		Locale locale = deviceSession.getDeviceConfigLocale();

		// toString resolves every id, so an unlisted id throws here before anything is released.
		logger.debug("{}printJobs: {}", getDebugPrefix(), toString(jobIDs));

		// Screen text starts with the status heading and a blank line, followed by one line for
		// the outcome.
		List<String> screenMessage = new LinkedList<>();
		screenMessage.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
				"job-status") + ":");
		screenMessage.add("");

		// All ids are translated first and then released in a single request.
		List<String> eventIdsToRelease = new ArrayList<>();
		for (Integer jobID : jobIDs) {
			eventIdsToRelease.add(getInternalId(jobID));
		}

		JobReleaseResponse response = deviceSession.getExtDeviceApi()
				.releaseHeldPrintEvents(deviceSession.getDeviceID(),
						userSession.getRealUsername(), eventIdsToRelease);

		switch (response.status) {
		case FILTER_RESTRICTION:
			// A non-blank server-supplied message wins; otherwise the generic release-failed text
			// is used. QUEUE_IN_ERROR follows the same rule.
			String displayMessage = StringUtils
					.isNotBlank(response.displayMessage) ? response.displayMessage
					: Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
							"job-release-failed");
			screenMessage.add(displayMessage);
			break;
		case NO_CREDIT:
			screenMessage.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
					"release-insufficient-balance2"));
			break;
		case NO_POTENTIAL_REDIRECT_QUEUES:
			screenMessage.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
					"no-redirect-queues"));
			break;
		case QUEUE_IN_ERROR:
			displayMessage = StringUtils
					.isNotBlank(response.displayMessage) ? response.displayMessage
					: Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
							"job-release-failed");
			screenMessage.add(displayMessage);
			break;
		case SUCCESS:
			// A success with no jobs released shows the released-or-deleted message instead of the
			// queueing one.
			if (response.jobsReleased > 0) {
				screenMessage.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
						"queueing2"));
			} else {
				screenMessage.add(Messages.getString(DeviceSessionImpl.MESSAGES_CLASS, locale,
						"job-released-or-deleted"));
			}
			break;
		default:
			// Any status not listed above produces an untranslated English line that carries the
			// status name.
			screenMessage.add("Unable to release print jobs. Error: "
					+ response.status.name());
			break;
		}

		return screenMessage;
	}

	/**
	 * Formats each id as external/internal for the logs, for example '3/abc 4/def '. It throws
	 * like getInternalId for any unlisted id.
	 */
	private String toString(final List<Integer> jobIDs)
			throws ServiceException {
		StringBuilder sb = new StringBuilder(32);
		for (Integer jobID : jobIDs) {
			sb.append(jobID).append("/").append(getInternalId(jobID))
					.append(" ");
		}
		return sb.toString();
	}

	@Override
	public synchronized List<String> printAllJobs() throws ServiceException {
		logger.debug("{}printAllJobs", getDebugPrefix());

		// Holding the lock keeps the listing from being replaced while the batch runs; the list is
		// unmodifiable, so printJobs only reads it.
		return printJobs(externalIdList);
	}

	@Override
	public void deleteJobs(final List<Integer> jobIDs) throws ServiceException {
		logger.debug("{}deleteJobs: {}", getDebugPrefix(), toString(jobIDs));

		// Each job is cancelled with its own call; a failed lookup partway through leaves the
		// earlier jobs cancelled and skips the refresh.
		for (Integer jobID : jobIDs) {
			deviceSession.getExtDeviceApi()
					.cancelHeldPrintEvent(getInternalId(jobID));
		}

		// Refreshes the listing, which gives the remaining jobs new ids.
		updateJobList();
	}

	@Override
	public synchronized void deleteAllJobs() throws ServiceException {
		logger.debug("{}deleteAllJobs", getDebugPrefix());

		// deleteJobs re-enters this monitor in updateJobList while iterating the old list. This
		// works because the lock is reentrant and updateJobList swaps in new collections rather
		// than changing the one being iterated.
		deleteJobs(externalIdList);
	}

	private synchronized String getInternalId(final int id)
			throws ServiceException {
		// Reads the map under the same lock that updateJobList uses to replace it.
		String internalID = mapExternalToInternalId.get(id);
		if (internalID == null) {
			throw new ServiceException(deviceSession.getDisplayName()
					+ "job id not listed: " + id);
		}
		return internalID;
	}

	private String getDebugPrefix() {
		return userSession.getDebugPrefix() + "(pullprint/" + sessionID + "): ";
	}

	@Override
	public String getJobDetailsTitle() {
		return Messages.getString(DeviceSessionImpl.MESSAGES_CLASS,
				deviceSession.getDeviceConfigLocale(), "job-details-title");
	}

	@Override
	public String getJobListTitle() {
		AvailableCreditAndBalance balance = getUserBalance();
		// Restricted users get a title with their external username and their balance, formatted
		// by the device API in the device locale; other users get the plain title.
		if (balance.isRestricted()) {
			return Messages
					.getString(DeviceSessionImpl.MESSAGES_CLASS,
							deviceSession.getDeviceConfigLocale(),
							"job-list-title-detailed",
							userSession.getExternalUsername(), deviceSession
									.getExtDeviceApi()
									.formatBalance(balance.getBalance(),
											deviceSession.getDeviceConfigLocale()));
		} else {
			return Messages.getString(DeviceSessionImpl.MESSAGES_CLASS,
					deviceSession.getDeviceConfigLocale(), "job-list-title");
		}
	}

	@Override
	public String getJobDetailsLink() {
		return Messages.getString(DeviceSessionImpl.MESSAGES_CLASS,
				deviceSession.getDeviceConfigLocale(), "job-details-link");
	}

	/* Utilities */
	AvailableCreditAndBalance getUserBalance() {
		// Queried from the device API on every call, so each job list title shows the current
		// balance.
		return deviceSession
				.getExtDeviceApi()
				.getAvailableCreditAndBalance(deviceSession.getDeviceID(),
						userSession.getRealUsername(), null);
	}

	@Override
	public String getDisplayName() {
		return deviceSession.getDisplayName() + sessionID + ":";
	}

	@Override
	public String toString() {
		// omitNullValues drops any field whose value is null, such as a missing external username.
		return MoreObjects.toStringHelper(getClass()).add("sessionID", sessionID)
				.add("externalUsername", userSession.getExternalUsername())
				.add("deviceId", deviceSession.getDeviceID())
				.omitNullValues().toString();
	}
}
