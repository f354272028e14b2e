package com.brarorex.device.web.sharposan2.session;

import biz.papercut.pcng.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.lang.StringUtils;

/**
 * Session data store for a logged-in device user.
 *
 * This is a thread-safe class.
 */
@ThreadSafe
public class DeviceUserSession {

	private final String sharpDeviceId;
	private final String authenticatedUsername; // this is the user's fully qualified name
	private final String sharpUserAccountId; // this is the user's sharp login username
	private final Date createdDate;
	private boolean isLoggedIn;
	private String appRedirectUrl;
	private PapercutAccountDetails accountDetails;
	private final Map<String, Job> jobMap;

	protected DeviceUserSession(final String sharpDeviceId, final String authenticatedUsername,
			final String sharpUserAccountId) {
		this.sharpDeviceId = sharpDeviceId;
		this.authenticatedUsername = authenticatedUsername;
		this.sharpUserAccountId = sharpUserAccountId;

		// A session starts logged in; only logoutSession clears the flag.
		isLoggedIn = true;
		createdDate = new Date();
		appRedirectUrl = null;
		jobMap = new HashMap<>();
	}

	public String getSharpDeviceId() {
		return sharpDeviceId;
	}

	public String getAuthenticatedUsername() {
		return authenticatedUsername;
	}

	public String getSharpUserAccountId() {
		return sharpUserAccountId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public synchronized boolean isLoggedIn() {
		return isLoggedIn;
	}

	/**
	 * Clears the redirect as well, since setAppRedirectUrl refuses a non-blank value once logged
	 * out.
	 */
	synchronized void logoutSession() {
		appRedirectUrl = null;
		isLoggedIn = false;
	}

	public synchronized String getAppRedirectUrl() {
		return appRedirectUrl;
	}

	/**
	 * Set the app redirect that applies on login. A non-blank redirect can only be
	 * set while the user is logged in.
	 */
	public synchronized void setAppRedirectUrl(String appRedirectUrl) {
		// Blank values are still accepted after logout so the redirect can be cleared.
		if (StringUtils.isNotBlank(appRedirectUrl) && !isLoggedIn) {
			throw new IllegalStateException("Cannot redirect to an app from a logged-out user session");
		}
		this.appRedirectUrl = appRedirectUrl;
	}

	public boolean hasAppRedirectUrl() {
		return StringUtils.isNotBlank(appRedirectUrl);
	}

	public boolean hasNoAppRedirectUrl() {
		return StringUtils.isBlank(appRedirectUrl);
	}

	public synchronized Optional<Job> getJobById(String jobId) {
		return Optional.ofNullable(jobMap.get(jobId));
	}

	/**
	 * Jobs tied to the integrated scan with the given ID are skipped, so that scan's own pending
	 * transaction does not block it. Jobs with no scan server ID always count, and a null ID skips
	 * none.
	 */
	public synchronized boolean hasUncommittedEscrowTx(@Nullable final String currentPapercutScanId) {
		return jobMap.values().stream()
			// A known integrated scan job will remain as an uncommitted escrow transaction until
			// it's correlated to a session. If the new job we're processing is also this same
			// integrated scan job, that's ok - do not exclude it.
			.filter(job -> job.getIntegratedScanServerId()
				.map(id -> !id.equals(currentPapercutScanId))
				.orElse(true))
			.anyMatch(Job::hasUncommittedEscrowTx);
	}

	public synchronized List<Job> getJobsWithUncommittedEscrowTx() {
		return jobMap.values().stream()
				.filter(Job::hasUncommittedEscrowTx)
				.collect(Collectors.toList());
	}

	public synchronized Optional<String> getIntegratedScanJobId() {
		return jobMap.values().stream()
				.filter(Job::hasUncommittedEscrowTx) // Assumption: a job will have only one uncommitted escrow tx at a time
				.findFirst()
				.flatMap(Job::getIntegratedScanServerId);
	}

	/**
	 * Returns a copy, so callers can iterate outside the lock while jobs are added.
	 */
	synchronized List<Job> getAllJobs() {
		return new ArrayList<>(jobMap.values());
	}

	/**
	 * Jobs are keyed by Sharp job ID; a second job with the same ID throws instead of replacing
	 * the first.
	 */
	public synchronized void addNewJob(final Job job) {
		if (jobMap.containsKey(job.getSharpJobId())) {
			throw new IllegalArgumentException(String.format("Job %s already exists in user session - %s",
					job.getSharpJobId(), job));
		}

		jobMap.put(job.getSharpJobId(), job);
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this).append("sharp-device-id", getSharpDeviceId())
				.append("sharp-user-account-id", getSharpUserAccountId()).append("username", getAuthenticatedUsername())
				.append("is-logged-in", isLoggedIn()).append("created-date", getCreatedDate()).toString();
	}

	/**
	 * Null when no account details are set.
	 */
	@Nullable
	public Long getPapercutSharedAccountId() {
		return Optional.ofNullable(accountDetails)
				.map(PapercutAccountDetails::getAccountId)
				.orElse(null);
	}

	@Nullable
	public synchronized PapercutAccountDetails getAccountDetails() {
		return accountDetails;
	}

	public synchronized void setAccountDetails(final PapercutAccountDetails accountDetails) {
		this.accountDetails = accountDetails;
	}

	/**
	 * Return all jobs associated with the given scan job ID.
	 * I.e. all jobs that correlate to a specified scan job.
	 */
	public synchronized List<Job> getJobsByScanJobId(final String papercutScanJobId) {
		// Scan job IDs are matched ignoring case.
		return jobMap.values().stream()
				.filter(job -> job.getIntegratedScanServerId().isPresent()
						&& papercutScanJobId.equalsIgnoreCase(job.getIntegratedScanServerId().get()))
				.collect(Collectors.toList());
	}

	/**
	 * A logged-out session stays active while any job has an uncommitted escrow transaction or is
	 * still in progress.
	 */
	synchronized boolean isActive() {
		return isLoggedIn
				|| jobMap.values().stream().anyMatch(job -> job.hasUncommittedEscrowTx() || job.isInProgress());
	}

	synchronized boolean isObsolete() {
		return !isActive();
	}
}
