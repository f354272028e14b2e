/*
 * Links Sharp OSA jobs to escrow transactions in ExtDeviceAPI, charging released jobs and
 * cancelling dropped ones. Each public entry point first validates its job or job list, then calls
 * completeJobEscrowTransaction or cancelJobEscrowTransaction. Those helpers look up the
 * DeviceSession in SharpOsaN2Manager and reuse the job's transaction, or begin a new one if it is
 * already committed. They then call the API and open a fresh transaction if the job is still in
 * progress. An integrated scan's job list becomes one summed ScanJobDetails, charged on the first
 * job's transaction while the other jobs' transactions are cancelled. API failures are logged and
 * swallowed, and validation failures throw IllegalArgumentException.
 */
package com.brarorex.device.web.sharposan2.escrow;

import static com.google.common.base.Preconditions.checkArgument;

import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.session.JobEntry;
import com.brarorex.device.web.sharposan2.session.JobTransactionState;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.ScanJobDetails;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharpOsaN2EscrowTransactionHandlerImpl implements SharpOsaN2EscrowTransactionHandler {
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2EscrowTransactionHandlerImpl.class);

    private final ExtDeviceAPI extDeviceAPI;
    private final SharpOsaN2Manager sharpOsaN2Manager;

    @Autowired
    public SharpOsaN2EscrowTransactionHandlerImpl(
            final ExtDeviceAPI extDeviceAPI,
            final SharpOsaN2Manager sharpOsaN2Manager) {
        this.extDeviceAPI = extDeviceAPI;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Only this method is synchronized. The private helpers call
     * extDeviceAPI.beginEscrowTransaction directly, so their calls are not covered by this lock.
     */
    @Override
    public synchronized EscrowTransactionDetails beginEscrowTransaction(
            final long deviceId,
            final String authenticatedUser,
            @Nullable final Long papercutSharedAccountId) {
        return extDeviceAPI.beginEscrowTransaction(deviceId, authenticatedUser, papercutSharedAccountId);
    }

    @Override
    public void completeEscrowTransaction(final List<Job> jobList) {
        validateJobList(jobList);

        // Java evaluates arguments left to right, so the first job and its entry of order 1 are
        // read before getIntegratedScanJobDetails validates the list and cancels the other jobs'
        // transactions. For example, jobs of 2, 3 and 1 scanned pages yield one 6-page detail,
        // charged on job 1's transaction, while jobs 2 and 3 are cancelled.
        completeJobEscrowTransaction(
                jobList.getFirst(),
                jobList.getFirst().getJobEntryByEntryOrder(1),
                Collections.singletonList(getIntegratedScanJobDetails(jobList)));
    }

    @Override
    public void completeEscrowTransaction(
            final Job job,
            final JobEntry jobEntry) {
        validateNativeJob(job);

        // A native job is charged with its entry's own list of details, not aggregated.
        completeJobEscrowTransaction(job, jobEntry, jobEntry.getJobDetails());
    }

    @Override
    public void cancelEscrowTransaction(final List<Job> jobList) {
        validateJobList(jobList);

        Job prevJob = null;
        for (Job job : jobList) {
            // Each job is validated against the one before it as the loop goes. If job 3 fails
            // validation, jobs 1 and 2 are already cancelled.
            validateIntegratedScanningJob(job, prevJob);

            cancelJobEscrowTransaction(job, job.getSingletonJobEntry());

            prevJob = job;
        }
    }

    @Override
    public void cancelEscrowTransaction(
            final Job job,
            final JobEntry jobEntry) {
        validateNativeJob(job);

        cancelJobEscrowTransaction(job, jobEntry);
    }

    @Override
    public void cancelEscrowTransaction(final String escrowTransactionId) {
        // A blank id throws IllegalArgumentException. API failures are only logged, so the caller
        // cannot tell whether the cancel took effect.
        checkArgument(StringUtils.isNotBlank(escrowTransactionId),
                "Empty escrow transaction id.");
        try {
            extDeviceAPI.cancelEscrowTransaction(escrowTransactionId);
        } catch (final Exception e) {
            logger.error("Failed to cancel escrow transaction: {}", escrowTransactionId);
        }
    }

    private void completeJobEscrowTransaction(
            final Job job,
            final JobEntry jobEntry,
            final List<JobDetails> jobDetails) {
        // Both lookups run outside the try block. A job with no escrow details throws
        // IllegalStateException, an unknown device id throws IllegalArgumentException, and in
        // either case the entry's state is left unchanged.
        SharpOsaN2EscrowTransactionDetails escrowTransactionDetails = getEscrowTransactionDetailsFromJob(job);
        final DeviceSession deviceSession =
                sharpOsaN2Manager.getDeviceSession(job.getSharpDeviceId())
                        .orElseThrow(() -> new IllegalArgumentException("Invalid device id found in the Job."));

        try {
            // A committed transaction was already used by an earlier complete or cancel. A new one
            // is begun for the same PaperCut device, user and shared account, but it is held only
            // in this local wrapper.
            if (escrowTransactionDetails.isCommitted()) {
                escrowTransactionDetails =
                        new SharpOsaN2EscrowTransactionDetails(
                                extDeviceAPI.beginEscrowTransaction(
                                        deviceSession.getPapercutDeviceId(),
                                        job.getAuthenticatedUsername(),
                                        job.getPapercutSharedAccountId()));
            }

            extDeviceAPI.completeEscrowTransaction(
                    escrowTransactionDetails.getEscrowTransactionId(),
                    -1.0,
                    job.getPapercutSharedAccountComment(),
                    job.getPapercutSharedAccountInvoiced(),
                    jobDetails);

            // This is reached only if completeEscrowTransaction did not throw. It makes the next
            // call on this wrapper begin a fresh transaction.
            escrowTransactionDetails.setCommitted(true);

            // A job still in progress is given a new open transaction so that its later entries
            // have one to settle against.
            if (job.isInProgress()) {
                job.setEscrowTransactionDetails(extDeviceAPI.beginEscrowTransaction(
                        deviceSession.getPapercutDeviceId(),
                        job.getAuthenticatedUsername(),
                        job.getPapercutSharedAccountId()));
            }
        } catch (final Exception e) {
            // Exceptions are logged by transaction id and not rethrown, so a failed charge looks
            // the same to the caller as a successful one.
            logger.error("Failed to complete escrow transaction: {}",
                    escrowTransactionDetails.getEscrowTransactionId());
        } finally {
            // This runs whether the API calls succeeded or failed.
            jobEntry.setTransactionState(JobTransactionState.COMPLETED_AND_CHARGED);
        }
    }

    private void cancelJobEscrowTransaction(
            final Job job,
            final JobEntry jobEntry) {
        final DeviceSession deviceSession =
                sharpOsaN2Manager.getDeviceSession(job.getSharpDeviceId())
                        .orElseThrow(() -> new IllegalArgumentException("Invalid device id found in the Job."));

        // Unlike the complete helper, this looks up the device session before reading the escrow
        // details, so a job with both problems fails with IllegalArgumentException.
        SharpOsaN2EscrowTransactionDetails escrowTransactionDetails = getEscrowTransactionDetailsFromJob(job);

        try {
            if (escrowTransactionDetails.isCommitted()) {
                escrowTransactionDetails =
                        new SharpOsaN2EscrowTransactionDetails(
                                extDeviceAPI.beginEscrowTransaction(
                                        deviceSession.getPapercutDeviceId(),
                                        job.getAuthenticatedUsername(),
                                        job.getPapercutSharedAccountId()));
            }

            extDeviceAPI.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());

            escrowTransactionDetails.setCommitted(true);

            if (job.isInProgress()) {
                job.setEscrowTransactionDetails(extDeviceAPI.beginEscrowTransaction(
                        deviceSession.getPapercutDeviceId(),
                        job.getAuthenticatedUsername(),
                        job.getPapercutSharedAccountId()));
            }
        } catch (final Exception e) {
            logger.error("Failed to cancel escrow transaction: {}",
                    escrowTransactionDetails.getEscrowTransactionId());
        } finally {
            // This sets the same state as the complete path, whether or not the cancel succeeded.
            jobEntry.setTransactionState(JobTransactionState.COMPLETED_AND_CHARGED);
        }
    }

    /**
     * Validates and walks the jobs in order, summing pages and colour pages over all of their
     * ScanJobDetails. The paper size is taken only from the first job, and if that job has several
     * details, the last one wins.
     */
    private ScanJobDetails getIntegratedScanJobDetails(final List<Job> jobList) {
        String paperSize = null;
        int pages = 0;
        int colorPages = 0;

        Job prevJob = null;
        for (Job job : jobList) {
            validateIntegratedScanningJob(job, prevJob);

            final JobEntry jobEntry = job.getSingletonJobEntry();

            if (prevJob != null) {
                // Jobs after the first have their own transactions cancelled before their details
                // are inspected, so a later type error leaves those cancels already done.
                cancelJobEscrowTransaction(job, jobEntry);
            }

            for (int i = 0; i < jobEntry.getJobDetails().size(); i++) {
                JobDetails jobDetails = jobEntry.getJobDetails().get(i);

                if (jobDetails instanceof ScanJobDetails scanJobDetails) {
                    pages += scanJobDetails.getPages();
                    colorPages += scanJobDetails.getColorPages();
                    if (prevJob == null) {
                        paperSize = scanJobDetails.getPaperSizeEnum().getName();
                    }
                } else {
                    // Any detail that is not a ScanJobDetails aborts the whole aggregation with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException(
                            String.format("Unexpected job details type in Job: %s.", job.getSharpJobId()));
                }
            }

            prevJob = job;
        }

        // The document name comes from the first job and is null when that job has none.
        return new ScanJobDetails(
                jobList.getFirst().getIntegratedScanDocumentName().orElse(null),
                pages,
                colorPages,
                paperSize);
    }

    private void validateJobList(final List<Job> jobList) {
        // A null or empty list, a null job or a job with no entries each throw
        // IllegalArgumentException.
        checkArgument(
                jobList != null && !jobList.isEmpty(),
                "Empty job list.");
        jobList.forEach(job -> {
            checkArgument(
                    job != null,
                    "Null job in the list.");
            checkArgument(
                    !job.getJobEntryList().isEmpty(),
                    "Empty job entry list.");
        });
    }

    /**
     * Requires an integrated scan job with exactly one entry. Against the previous job, it must
     * match the scan id and username ignoring case and have equal account details. Because each
     * adjacent pair is checked, the whole list must match the first job.
     */
    private void validateIntegratedScanningJob(
            final Job job,
            @Nullable final Job previousJob) {
        validateNonNull(job);

        checkArgument(
                job.isIntegratedScanJob(),
                "Device job does not belong to an integrated scan.");
        checkArgument(
                job.getJobEntryList().size() == 1);

        if (previousJob != null) {
            checkArgument(
                    getIntegratedScanId(job).equalsIgnoreCase(getIntegratedScanId(previousJob)),
                    "All jobs in the list do not belong to a single integrated scan.");
            checkArgument(
                    job.getAuthenticatedUsername().equalsIgnoreCase(previousJob.getAuthenticatedUsername()),
                    "All jobs in the list do not belong to a single user login session.");
            checkArgument(
                    Objects.equals(job.getAccountDetails(), previousJob.getAccountDetails()),
                    "Mismatching account details found in jobs.");
        }
    }

    /**
     * Throws IllegalArgumentException naming the Sharp job id when the job has no integrated scan
     * server id.
     */
    public String getIntegratedScanId(final Job job) {
        return job.getIntegratedScanServerId()
                .orElseThrow(() -> new IllegalArgumentException(
                        String.format("No integrated scan job id found for the job %s",
                                job.getSharpJobId())));
    }

    /**
     * A native job is one outside any integrated scan. The single-job overloads accept only these,
     * and integrated scans must go through the list overloads.
     */
    private void validateNativeJob(final Job job) {
        validateNonNull(job);

        checkArgument(
                !job.isIntegratedScanJob(),
                "Device job belongs to an integrated scan.");
    }

    private void validateNonNull(final Job job) {
        checkArgument(
                job != null,
                "Job cannot be null.");
    }

    /**
     * Throws IllegalStateException when the job was never given an escrow transaction. Callers
     * reach this only after validation has passed.
     */
    private SharpOsaN2EscrowTransactionDetails getEscrowTransactionDetailsFromJob(final Job job) {
        return job.getEscrowTransactionDetails()
                .orElseThrow(() -> new IllegalStateException(
                        String.format("Escrow transaction is not created for %s.", job.getSharpJobId())));
    }

}
