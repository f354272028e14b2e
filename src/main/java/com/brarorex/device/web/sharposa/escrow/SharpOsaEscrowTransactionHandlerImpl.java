package com.brarorex.device.web.sharposa.escrow;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.Job;
import com.brarorex.device.web.sharposa.session.JobEntry;
import com.brarorex.device.web.sharposa.session.JobTransactionState;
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
public class SharpOsaEscrowTransactionHandlerImpl implements SharpOsaEscrowTransactionHandler {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaEscrowTransactionHandlerImpl.class);
    private final ExtDeviceAPI extDeviceAPI;
    private final SharpOsaManager sharpOsaManager;

    @Autowired
    public SharpOsaEscrowTransactionHandlerImpl(
            ExtDeviceAPI extDeviceAPI,
            SharpOsaManager sharpOsaManager
    ) {
        this.extDeviceAPI = extDeviceAPI;
        this.sharpOsaManager = sharpOsaManager;
    }

    /**
     * Synchronized on the single service instance, so concurrent begins from every device are
     * serialized. The complete and cancel methods are not synchronized.
     */
    @Override
    public synchronized EscrowTransactionDetails beginEscrowTransaction(
            long deviceId,
            String username,
            @Nullable Long accountId
    ) {
        return extDeviceAPI.beginEscrowTransaction(deviceId, username, accountId);
    }

    @Override
    public void completeEscrowTransaction(List<Job> jobList) {
        // This only checks for a non-empty list, no null jobs and non-empty entry lists. The
        // checks that the jobs belong to one integrated scan run later, job by job.
        validateJobList(jobList);
        // Arguments are evaluated before the call, so the escrows of every job after the first are
        // cancelled before the first job's escrow is completed. The single charge uses entry order
        // 1 of the first job and the merged page counts of all jobs.
        completeJobEscrowTransaction(
                jobList.getFirst(),
                jobList.getFirst().getJobEntryByEntryOrder(1),
                Collections.singletonList(getIntegratedScanJobDetails(jobList))
        );
    }

    @Override
    public void completeEscrowTransaction(Job job, JobEntry jobEntry) {
        validateNativeJob(job);
        completeJobEscrowTransaction(job, jobEntry, jobEntry.getJobDetails());
    }

    @Override
    public void cancelEscrowTransaction(List<Job> jobList) {
        validateJobList(jobList);

        Job prevJob = null;
        // Each job is checked against the one before it, so a mismatch partway through throws
        // after the earlier jobs were already cancelled.
        for (Job job : jobList) {
            // Ensure that all jobs in the list are valid within a single integrated scan job.
            validateIntegratedScanningJob(job, prevJob);
            // Safe to take the single entry because the validation just above requires exactly
            // one.
            cancelJobEscrowTransaction(job, job.getSingletonJobEntry());
            prevJob = job;
        }
    }

    @Override
    public void cancelEscrowTransaction(Job job, JobEntry jobEntry) {
        validateNativeJob(job);
        cancelJobEscrowTransaction(job, jobEntry);
    }

    @Override
    public void cancelEscrowTransaction(String escrowTransactionId) {
        // A blank id throws IllegalArgumentException. A server failure is only logged and never
        // reaches the caller.
        Preconditions.checkArgument(StringUtils.isNotBlank(escrowTransactionId), "Empty escrow transaction id.");
        try {
            extDeviceAPI.cancelEscrowTransaction(escrowTransactionId);
        } catch (Exception e) {
            logger.error("Failed to cancel escrow transaction: {}", escrowTransactionId);
        }
    }

    /**
     * Completes the escrow transaction. If the job is still in progress, a new escrow transaction is started for it.
     *
     * @param job        A job that will be completed.
     * @param jobDetails A list of job details containing job metrics.
     */
    private void completeJobEscrowTransaction(Job job, JobEntry jobEntry, List<JobDetails> jobDetails) {
        // Both lookups run outside the try. A job without an escrow or with an unknown device
        // throws, and the entry's transaction state is left unchanged.
        SharpOsaEscrowTransactionDetails escrowTransactionDetails = getEscrowTransactionDetailsFromJob(job);
        DeviceSession deviceSession = sharpOsaManager.getDeviceSession(job.getSharpDeviceId())
                .orElseThrow(() -> new IllegalArgumentException("Invalid device id found in the Job."));

        try {
            // Create a new escrow if old one has already been committed.
            if (escrowTransactionDetails.isCommitted()) {
                escrowTransactionDetails = new SharpOsaEscrowTransactionDetails(extDeviceAPI.beginEscrowTransaction(
                        deviceSession.getPapercutDeviceId(),
                        job.getAuthenticatedUsername(),
                        job.getPapercutSharedAccountId()
                ));
            }

            extDeviceAPI.completeEscrowTransaction(
                    escrowTransactionDetails.getEscrowTransactionId(),
                    -1d,
                    job.getPapercutSharedAccountComment(),
                    job.getPapercutSharedAccountInvoiced(),
                    jobDetails
            );
            // Set only after the server call returns, so if completion throws, this details object
            // stays uncommitted.
            escrowTransactionDetails.setCommitted(true);

            // If the job is in-progress, a new escrow needs to be created.
            if (job.isInProgress()) {
                job.setEscrowTransactionDetails(extDeviceAPI.beginEscrowTransaction(
                        deviceSession.getPapercutDeviceId(),
                        job.getAuthenticatedUsername(),
                        job.getPapercutSharedAccountId()
                ));
            }
        } catch (Exception e) {
            // Any failure, including from beginning a replacement escrow, is logged and not
            // rethrown.
            logger.error("Failed to complete escrow transaction: {}", escrowTransactionDetails.getEscrowTransactionId());
        } finally {
            // Runs even when the server call failed, so the entry is always marked completed once
            // the lookups above succeed.
            jobEntry.setTransactionState(JobTransactionState.COMPLETED_AND_CHARGED);
        }
    }

    /**
     * Cancels the escrow transaction.
     *
     * @param job A job that will be cancelled.
     */
    private void cancelJobEscrowTransaction(Job job, JobEntry jobEntry) {
        // Unlike completion, the device session is looked up before the escrow. Both still throw
        // before any state is set.
        DeviceSession deviceSession = sharpOsaManager.getDeviceSession(job.getSharpDeviceId())
                .orElseThrow(() -> new IllegalArgumentException("Invalid device id found in the Job."));
        SharpOsaEscrowTransactionDetails escrowTransactionDetails = getEscrowTransactionDetailsFromJob(job);

        try {
            // Create a new escrow if old one has already been committed.
            if (escrowTransactionDetails.isCommitted()) {
                escrowTransactionDetails = new SharpOsaEscrowTransactionDetails(extDeviceAPI.beginEscrowTransaction(
                        deviceSession.getPapercutDeviceId(),
                        job.getAuthenticatedUsername(),
                        job.getPapercutSharedAccountId()
                ));
            }

            extDeviceAPI.cancelEscrowTransaction(escrowTransactionDetails.getEscrowTransactionId());
            // A cancelled escrow is also marked committed, so a later complete or cancel on it
            // begins a fresh escrow first.
            escrowTransactionDetails.setCommitted(true);

            // If the job is in-progress, a new escrow needs to be created.
            if (job.isInProgress()) {
                job.setEscrowTransactionDetails(extDeviceAPI.beginEscrowTransaction(
                        deviceSession.getPapercutDeviceId(),
                        job.getAuthenticatedUsername(),
                        job.getPapercutSharedAccountId()
                ));
            }
        } catch (Exception e) {
            logger.error("Failed to cancel escrow transaction: {}", escrowTransactionDetails.getEscrowTransactionId());
        } finally {
            // Cancelled entries end in the same COMPLETED_AND_CHARGED state as completed ones.
            jobEntry.setTransactionState(JobTransactionState.COMPLETED_AND_CHARGED);
        }
    }

    /**
     * Constructs a new scan job details for the list of jobs part of an integrated scan.
     * Note: This method will implicitly cancel the escrows of the jobs
     * that are in the supplied list but not the first job in the list.
     *
     * @param jobList List of jobs belonging to an integrated scan.
     * @return An integrated scan job details.
     */
    private ScanJobDetails getIntegratedScanJobDetails(List<Job> jobList) {
        // Stays null if the first job's entry has no job details.
        String paperSize = null;
        int pages = 0;
        int colorPages = 0;

        Job prevJob = null;
        for (Job job : jobList) {
            validateIntegratedScanningJob(job, prevJob);
            JobEntry jobEntry = job.getSingletonJobEntry();

            // Only the first job is charged; the escrows of the remaining jobs are cancelled.
            if (prevJob != null) {
                cancelJobEscrowTransaction(job, jobEntry);
            }

            for (int i = 0; i < jobEntry.getJobDetails().size(); i++) {
                JobDetails jobDetails = jobEntry.getJobDetails().get(i);
                // Throwing here can happen after the escrows of earlier non-first jobs were
                // already cancelled.
                if (!(jobDetails instanceof ScanJobDetails)) {
                    throw new IllegalArgumentException(String.format(
                            "Unexpected job details type in Job: %s.",
                            job.getSharpJobId()
                    ));
                }

                ScanJobDetails scanJobDetails = (ScanJobDetails) jobDetails;
                // Totals span all jobs. For example, jobs of 2, 3 and 1 pages give 6 pages.
                pages += scanJobDetails.getPages();
                colorPages += scanJobDetails.getColorPages();

                // Only the first job's entries set the paper size. If that entry has several
                // details, the last one wins.
                if (prevJob == null) {
                    // Use the job paper size of the first job, since the main integrated scan job will be based on this first job.
                    // This will represent the paper size of all remaining jobs in this integrated scan job.
                    paperSize = scanJobDetails.getPaperSizeEnum().getName();
                }
            }

            prevJob = job;
        }

        return new ScanJobDetails(
                jobList.getFirst().getIntegratedScanDocumentName().orElse(null),
                pages,
                colorPages,
                paperSize
        );
    }

    private void validateJobList(List<Job> jobList) {
        Preconditions.checkArgument(jobList != null && !jobList.isEmpty(), "Empty job list.");

        jobList.forEach(job -> {
            Preconditions.checkArgument(job != null, "Null job in the list.");
            Preconditions.checkArgument(!job.getJobEntryList().isEmpty(), "Empty job entry list.");
        });
    }

    /**
     * Validates integrated scanning job by ensuring its critical fields are the same as the previous job.
     *
     * @param job         A job to be validated.
     * @param previousJob Previous job that was successfully validated.
     */
    private void validateIntegratedScanningJob(Job job, @Nullable Job previousJob) {
        validateNonNull(job);

        Preconditions.checkArgument(job.isIntegratedScanJob(), "Device job does not belong to an integrated scan.");
        // Integrated scan jobs must have exactly one entry, which getSingletonJobEntry relies on.
        Preconditions.checkArgument(job.getJobEntryList().size() == 1);

        if (previousJob != null) {
            // The scan id and username comparisons ignore case. A job without a scan id throws
            // from getIntegratedScanId.
            Preconditions.checkArgument(
                    getIntegratedScanId(job).equalsIgnoreCase(getIntegratedScanId(previousJob)),
                    "All jobs in the list do not belong to a single integrated scan."
            );

            Preconditions.checkArgument(
                    job.getAuthenticatedUsername().equalsIgnoreCase(previousJob.getAuthenticatedUsername()),
                    "All jobs in the list do not belong to a single user login session."
            );

            // Objects.equals treats two null account details as matching.
            Preconditions.checkArgument(
                    Objects.equals(job.getAccountDetails(), previousJob.getAccountDetails()),
                    "Mismatching account details found in jobs."
            );
        }
    }

    /**
     * Throws IllegalArgumentException when the job has no server-side integrated scan id.
     */
    public String getIntegratedScanId(Job job) {
        return job.getIntegratedScanServerId()
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        "No integrated scan job id found for the job %s",
                        job.getSharpJobId()
                )));
    }

    private void validateNativeJob(Job job) {
        validateNonNull(job);
        Preconditions.checkArgument(!job.isIntegratedScanJob(), "Device job belongs to an integrated scan.");
    }

    private void validateNonNull(Job job) {
        Preconditions.checkArgument(job != null, "Job cannot be null.");
    }

    private SharpOsaEscrowTransactionDetails getEscrowTransactionDetailsFromJob(Job job) {
        return job.getEscrowTransactionDetails()
                .orElseThrow(() -> new IllegalStateException(String.format("Escrow transaction is not created for %s.", job.getSharpJobId())));
    }

}
