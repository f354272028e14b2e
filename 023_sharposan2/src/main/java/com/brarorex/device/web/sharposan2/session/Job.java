/*
 * Holds the state of one device job from creation to completion: identity, limits and account
 * details fixed through JobBuilder, plus escrow details and per-entry device results that arrive
 * later. The first updateJobEntry call creates the entry list, sized by the entry count in that
 * result, and later calls fill in the remaining slots. Completion, progress and escrow-commit
 * checks are all derived from that list. setEscrowTransactionDetails records the moment escrow was
 * attached, and isTransactionTimeout measures elapsed time from it.
 */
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
 * Representation of a Sharp job with details provided by Sharp API and PaperCut
 * in the job lifecycle.
 * This is mutable in the job lifecycle. Thread-safety is guaranteed by the
 * synchronized methods.
 */
@ThreadSafe
public class Job {

    private final String sharpDeviceId;
    private final String sharpJobId;
    private final EMFPJOBTYPE sharpJobType;
    private final String integratedScanServerId;
    private final String integratedScanDocumentName;
    private final LIMITSDOCTYPE limits;
    private final String authenticatedUsername;

    /**
     * Captured when the constructor runs, so each build() call stamps its own start time.
     */
    private final long startTimeMillis = System.currentTimeMillis();
    private final PapercutAccountDetails accountDetails;

    /*
     * Other fields, which are only initialized later.
     */

    private SharpOsaN2EscrowTransactionDetails escrowTransactionDetails;
    /**
     * Stays 0 until escrow is attached; isTransactionTimeout only reads it once
     * escrowTransactionDetails is non-null, so the 0 is never used in a calculation.
     */
    private long escrowTimeMillis;
    /**
     * Null until the first device result arrives, meaning the entry count is still unknown; the
     * status checks treat null as in progress, not completed and not committed.
     */
    private List<JobEntry> jobEntryList;

    private Job(final JobBuilder jobBuilder) {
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
     * False before any device result, even though no entry is pending yet.
     */
    public synchronized boolean isCompleted() {
        return jobEntryList != null && jobEntryList.stream()
                .allMatch(JobEntry::isCompleted);
    }

    /**
     * A null list counts as in progress, so a job with no device result yet is treated as running.
     */
    public synchronized boolean isInProgress() {
        return jobEntryList == null || jobEntryList.stream()
                .anyMatch(JobEntry::isInProgress);
    }

    public synchronized LIMITSDOCTYPE getLimits() {
        // Returns the result of cloneLimitsDoc rather than the stored field.
        return OsaLimitsUtil.cloneLimitsDoc(limits);
    }

    public synchronized Optional<SharpOsaN2EscrowTransactionDetails> getEscrowTransactionDetails() {
        return Optional.ofNullable(escrowTransactionDetails);
    }

    /**
     * Calling this again replaces the details and restarts the timeout clock from now.
     */
    public synchronized void setEscrowTransactionDetails(final EscrowTransactionDetails escrowTransactionDetails) {
        escrowTimeMillis = System.currentTimeMillis();
        this.escrowTransactionDetails = new SharpOsaN2EscrowTransactionDetails(escrowTransactionDetails);
    }

    /**
     * Example: escrow attached at 10,000 ms, timeout 30 s, now 40,000 ms gives 30,000 >= 30,000,
     * so true. A zero timeout is true as soon as escrow exists and the job is in progress; a
     * completed job never times out.
     */
    public synchronized boolean isTransactionTimeout(final Duration timeout) {
        if (timeout.toMillis() < 0) {
            throw new IllegalArgumentException("job timeout cannot be negative");
        }

        return escrowTransactionDetails != null &&
                isInProgress() &&
                System.currentTimeMillis() - escrowTimeMillis >= timeout.toMillis();
    }

    /**
     * With no entry list yet, hasCommittedEscrowTx is false, so any attached escrow counts as
     * uncommitted.
     */
    public boolean hasUncommittedEscrowTx() {
        return escrowTransactionDetails != null && !hasCommittedEscrowTx();
    }

    /**
     * If the first result reported zero entries, the list is empty and allMatch returns true.
     */
    public synchronized boolean hasCommittedEscrowTx() {
        return jobEntryList != null &&
                jobEntryList.stream().allMatch(JobEntry::hasCommittedEscrowTx);
    }

    public String getSharpJobId() {
        return sharpJobId;
    }

    /**
     * Null, empty or whitespace-only server ids all give false.
     */
    public boolean isIntegratedScanJob() {
        return getIntegratedScanServerId()
                .filter(StringUtils::isNotBlank)
                .isPresent();
    }

    public Optional<String> getIntegratedScanServerId() {
        return Optional.ofNullable(integratedScanServerId);
    }

    /**
     * Null when the builder was never given account details; the two getters below follow the same
     * rule.
     */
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

    public synchronized List<JobEntry> getJobEntryList() {
        // Returns a snapshot so callers can iterate without holding the lock; the JobEntry objects
        // inside are the same instances the job updates.
        return jobEntryList != null ? ImmutableList.copyOf(jobEntryList) : ImmutableList.of();
    }

    /**
     * Example: with 3 entries, order 3 reads index 2 and order 4 throws IllegalArgumentException.
     */
    public synchronized JobEntry getJobEntryByEntryOrder(final int entryOrder) {
        // entry order starts from 1, while jobEntryList is zero-indexed
        // so the index is entryOrder - 1
        if (jobEntryList == null || entryOrder > jobEntryList.size()) {
            throw new IllegalArgumentException(String.format(
                "Invalid job entry order %d, list only has %d entries",
                entryOrder, jobEntryList != null ? jobEntryList.size() : 0));
        }
        return jobEntryList.get(entryOrder - 1);
    }

    public synchronized JobEntry getSingletonJobEntry() {
        // Requires exactly one entry, which is then read as entry order 1.
        Preconditions.checkState(jobEntryList != null
                && jobEntryList.size() == 1, "Job entries not initialized or the job has more than one job entries.");

        return getJobEntryByEntryOrder(1);
    }

    /**
     * Example: a first result with entry number 3 and entry order 2 builds [empty, result, empty].
     * Later results update the slot at order - 1 in place. The count is fixed by the first result,
     * so a later order above it is rejected.
     */
    public synchronized void updateJobEntry(final DeviceJobResult deviceJobResult) {
        Preconditions.checkArgument(deviceJobResult != null, "deviceJobResult cannot be null.");

        if (jobEntryList == null) {
            // Initialize jobEntryList now that entry number is known.
            jobEntryList = new ArrayList<>(deviceJobResult.getEntryNumber());
            for (int order = 1; order <= deviceJobResult.getEntryNumber(); ++order) {
                if (order == deviceJobResult.getEntryOrder()) {
                    // Use the job entry API result.
                    jobEntryList.add(new JobEntry(deviceJobResult));
                } else {
                    // Add a JobEntry without any information yet for the other entry orders.
                    jobEntryList.add(new JobEntry());
                }
            }
        } else {
            if (deviceJobResult.getEntryOrder() > jobEntryList.size()) {
                throw new IllegalArgumentException(String.format(
                    "Invalid entry order %d for job %s with %d entities",
                    deviceJobResult.getEntryOrder(), sharpJobId, jobEntryList.size()));
            }
            jobEntryList.get(deviceJobResult.getEntryOrder() - 1).updateDeviceResult(deviceJobResult);
        }
    }

    /**
     * Required values go through the constructor and optional ones through chained setters; each
     * build() call yields a separate Job.
     */
    public static final class JobBuilder {

        private final String sharpDeviceId;
        private final String sharpJobId;
        private final LIMITSDOCTYPE limits;
        private final String authenticatedUsername;
        private final EMFPJOBTYPE sharpJobType;

        private PapercutAccountDetails accountDetails;
        /**
         * Left null or blank for jobs that are not integrated scan jobs, which makes
         * isIntegratedScanJob false.
         */
        private String integratedScanServerId;
        /**
         * Only set when the job is an integrated scan job
         */
        private String integratedScanDocumentName;

        public JobBuilder(final String sharpDeviceId,
                          final String sharpJobId,
                          final EMFPJOBTYPE sharpJobType,
                          final LIMITSDOCTYPE limits,
                          final String authenticatedUsername) {
            this.sharpDeviceId = sharpDeviceId;
            this.sharpJobId = sharpJobId;
            this.sharpJobType = sharpJobType;
            this.limits = limits;
            this.authenticatedUsername = authenticatedUsername;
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
