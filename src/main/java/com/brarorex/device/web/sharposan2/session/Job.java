package com.brarorex.device.web.sharposan2.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionDetails;
import com.brarorex.device.web.sharposan2.osa.OsaLimitsUtil;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.lang.StringUtils;

/**
 * A class to encapsulate job information, this class is partially threadsafe according to the following usage:
 * 1. If there's no possibility for concurrent job creation requests for the same SHARP job UUID, this class is thread safe;
 * 2. In the scenario where there are concurrent requests for job creation with the same SHARP job UUID, 
 *    the {@link #isCompleted()} and {@link #isInProgress()} methods are still threadsafe, but the other getter methods 
 *    are not guaranteed to be thread safe.
 */
@ThreadSafe
public class Job {

    // attributes during job initialization, these are all immutable, stay the same during the whole job life
    private final String sharpDeviceId;
    private final String sharpJobId;
    private final EMFPJOBTYPE sharpJobType;
    private final String integratedScanServerId; // only scan to my computer job
    private final String integratedScanDocumentName;
    private final LIMITSDOCTYPE limits;
    private final String authenticatedUsername;
    /**
     * Taken when build() constructs the job, not when the builder is created.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    private final PapercutAccountDetails accountDetails;
    
    // attributes that can be updated
    private SharpOsaN2EscrowTransactionDetails escrowTransactionDetails;    
    private long escrowTimeMillis;
    private List<JobEntry> jobEntryList;

    private Job(
            final JobBuilder jobBuilder) {
        this.sharpDeviceId = jobBuilder.sharpDeviceId;
        this.sharpJobId = jobBuilder.sharpJobId;
        this.sharpJobType = jobBuilder.sharpJobType;
        this.integratedScanServerId = jobBuilder.integratedScanServerId;
        this.integratedScanDocumentName = jobBuilder.integratedScanDocumentName;
        this.limits = jobBuilder.limits;
        this.authenticatedUsername = jobBuilder.authenticatedUsername;
        this.accountDetails = jobBuilder.accountDetails;
    }

    /**
     * False until the first device result creates the entry list. After that it is true only when
     * every entry has a completed device state, so placeholder entries keep the job incomplete.
     */
    public synchronized boolean isCompleted() {
        return jobEntryList != null && jobEntryList.stream().allMatch(JobEntry::isCompleted);
    }
    
    /**
     * This is the complement of isCompleted: no entry list counts as in progress, and any entry
     * without a completed state keeps the job in progress.
     */
    public synchronized boolean isInProgress() {
        return jobEntryList == null
            || jobEntryList.stream().anyMatch(JobEntry::isInProgress);
    }

    public synchronized LIMITSDOCTYPE getLimits() {
        return OsaLimitsUtil.cloneLimitsDoc(limits);
    }

    /**
     * If the job has escrow transaction details, the object is returned, otherwise the return object is Optional.empty()
     * @return SharpOsaN2EscrowTransactionDetails
     */
    public synchronized Optional<SharpOsaN2EscrowTransactionDetails> getEscrowTransactionDetails() {
        return Optional.ofNullable(escrowTransactionDetails);
    }

    /**
     * Store the escrow transaction details in the Job object and record the time they were set,
     * this will be used to commit/cancel the transaction if job status changes in SHARP
     * @param escrowTransactionDetails
     */
    public synchronized void setEscrowTransactionDetails(
            final EscrowTransactionDetails escrowTransactionDetails) {
        // The timestamp is recorded on every call, so setting details again restarts the timeout
        // measured by isTransactionTimeout.
        this.escrowTimeMillis = System.currentTimeMillis();
        this.escrowTransactionDetails = new SharpOsaN2EscrowTransactionDetails(escrowTransactionDetails);
    }

    /**
     * Checks if the job with an escrow transaction is still in progress after the given timeout
     * @throws IllegalArgumentException timeout time is negative
     */
    public synchronized boolean isTransactionTimeout(final Duration timeout) {
        // A zero timeout is accepted and makes any in-progress job with escrow details time out at
        // once.
        if (timeout.toMillis() < 0L) {
            throw new IllegalArgumentException("job timeout cannot be negative");
        }
        // Example: details set at 10,000 ms with a 30 s timeout gives true from 40,000 ms, for as
        // long as the job stays in progress.
        return this.escrowTransactionDetails != null && this.isInProgress()
                && System.currentTimeMillis() - this.escrowTimeMillis >= timeout.toMillis();
    }
    
    public boolean hasUncommittedEscrowTx() {
        // Before any device result the entry list is null, so a job with escrow details counts as
        // uncommitted.
        return escrowTransactionDetails != null && !hasCommittedEscrowTx();
    }

    public synchronized boolean hasCommittedEscrowTx() {
        // A null list gives false. An empty list, from a result reporting zero entries, gives
        // true.
        return jobEntryList != null && jobEntryList.stream().allMatch(JobEntry::hasCommittedEscrowTx);
    }

    public String getSharpJobId() {
        return sharpJobId;
    }

    /**
     * Check if this job is an integrated scan job.
     * 
     * @return true if this job is an integrated scan job (i.e. its integratedScanServerId is not null/blank)
     */
    public boolean isIntegratedScanJob() {

        // A blank server id, such as the empty string used for other integrated scan kinds, means
        // the job is not treated as an integrated scan.
        return getIntegratedScanServerId().filter(StringUtils::isNotBlank).isPresent();
    }

    /**
     * Returns integratedScanServerId. Note: For other integrated scan jobs (i.e. scan to email/scan to retrieve), 
     * this value will be an empty string.
     * 
     * @return integratedScanServerId
     */
    public Optional<String> getIntegratedScanServerId() {

        return Optional.ofNullable(integratedScanServerId);
    }

    @Nullable
    public Long getPapercutSharedAccountId() {
        return accountDetails != null ? accountDetails.getAccountId() : null;
    }

    @Nullable
    public String getPapercutSharedAccountComment() {
        return accountDetails != null ? accountDetails.getComment() : null;
    }

    @Nullable
    public Boolean getPapercutSharedAccountInvoiced() {
        return accountDetails != null ? accountDetails.isInvoiced() : null;
    }

    public String getAuthenticatedUsername() {
        return authenticatedUsername;
    }

    public long getStartTimeMillis() {
        return startTimeMillis;
    }

    public String getSharpDeviceId() {
        return sharpDeviceId;
    }
    
    public PapercutAccountDetails getAccountDetails() {
        return accountDetails;
    }

    public EMFPJOBTYPE getSharpJobType() {
        return sharpJobType;
    }
    
    public Optional<String> getIntegratedScanDocumentName() {
        return Optional.ofNullable(integratedScanDocumentName);
    }
    
    /**
     * A job can have multiple job entries, e.g. one job can include a print job and a scan job. 
     * Please call this method only during post-job period.
     * @return a detached snapshot for a list of job entries, order by job entry order in ascending (entryOrder > 0)
     */
    public synchronized List<JobEntry> getJobEntryList() {
        // This is an empty list until the first device result arrives.
        return jobEntryList != null ? ImmutableList.copyOf(jobEntryList) : ImmutableList.of();
    }

    /**
     * Get JobEntry based on the entry order, please call this method only during post-job period.
     * @param entryOrder starting from 1
     * @return JobEntry
     */
    public synchronized JobEntry getJobEntryByEntryOrder(final int entryOrder) {
        // Entry orders are 1-based, so order 2 reads index 1.
        if (jobEntryList == null || entryOrder > jobEntryList.size()) {
            throw new IllegalArgumentException(String.format("Invalid job entry order %d, "
                + "list only has %d entries", entryOrder, jobEntryList != null ? jobEntryList.size() : 0));
        }
        // Order 1 maps to index 0.
        return jobEntryList.get(entryOrder - 1);
    }
    
    public synchronized JobEntry getSingletonJobEntry() {
        // The state check runs before the lookup, so a job with several entries fails with
        // IllegalStateException rather than returning its first entry.
        Preconditions.checkState(jobEntryList != null && jobEntryList.size() == 1, 
                "Job entries not initialized or the job has more than one job entries.");
        return getJobEntryByEntryOrder(1);
    }

    /**
     * Update a job entry with details got from device session. Please call this method only during post-job period.
     * <ul>
     * <li>If the input deviceJobResult only has one job entry, then this entry will be built as the only job entry
     * without any other places being checked.</li>
     * <li>If the input deviceJobResult has multiple job entries, then other job entries will be initialized
     * without a device job state.</li>
     * </ul>
     * 
     * @param deviceJobResult
     */
    public synchronized void updateJobEntry(final DeviceJobResult deviceJobResult) {

        Preconditions.checkArgument(deviceJobResult != null, "deviceJobResult cannot be null.");

        // The first result fixes the list size from its entry count. Example: entryNumber 3 and
        // entryOrder 2 gives [placeholder, entry from result, placeholder].
        if (jobEntryList == null) {
            jobEntryList = new ArrayList<>(deviceJobResult.getEntryNumber());
            for (int i = 1; i <= deviceJobResult.getEntryNumber(); i++) {
                if (i == deviceJobResult.getEntryOrder()) {
                    jobEntryList.add(new JobEntry(deviceJobResult));
                } else {
                    jobEntryList.add(new JobEntry());
                }
            }
        } else if (deviceJobResult.getEntryOrder() > jobEntryList.size()) {
            throw new IllegalArgumentException(String.format(
                "Invalid entry order %d for job %s with %d entities", deviceJobResult.getEntryOrder(), sharpJobId,
                jobEntryList.size()));
        } else {
            // This throws IllegalStateException if that entry's escrow transaction is already
            // committed.
            jobEntryList.get(deviceJobResult.getEntryOrder() - 1).updateDeviceResult(deviceJobResult);
        }
    }
    
    /**
     * Required fields come through the constructor. Account details and integrated scan fields
     * stay null unless set, and the job's getters turn that null into Optional.empty() or null.
     */
    public static final class JobBuilder {

        private final String sharpDeviceId; // Sharp device (which acts a SHARP OSA N2 browser client) serial number
        private final String sharpJobId; // Sharp job UUID
        private final LIMITSDOCTYPE limits;
        private final String authenticatedUsername; // user logged into the SHARP device
        private final EMFPJOBTYPE sharpJobType;
        private PapercutAccountDetails accountDetails; // null for user quota since it's never a shared account
        private String integratedScanServerId;
        private String integratedScanDocumentName;

        public JobBuilder(
                final String deviceId, 
                final String jobId, 
                final EMFPJOBTYPE jobType, 
                final LIMITSDOCTYPE limit, 
                final String username) {
            this.sharpDeviceId = deviceId;
            this.sharpJobId = jobId;
            this.sharpJobType = jobType;
            this.limits = limit;
            this.authenticatedUsername = username;
        }
        
        public JobBuilder setAccountDetails(final PapercutAccountDetails papercutAccountDetails) {
            this.accountDetails = papercutAccountDetails;
            return this;
        }
        
        public JobBuilder setIntegratedScanServerId(final String integratedScanServerId) {
            this.integratedScanServerId = integratedScanServerId;
            return this;
        }
        
        public JobBuilder setIntegratedScanDocumentName(final String integratedScanDocumentName) {
            this.integratedScanDocumentName = integratedScanDocumentName;
            return this;
        }
        
        public Job build() {
            return new Job(this);
        }
    }
}
