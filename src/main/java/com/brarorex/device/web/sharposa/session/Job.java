/*
 * Tracks one device job, from its creation through device results to escrow charging. A JobBuilder
 * fixes the identity, limits, user and optional account and scan fields; the job then starts with
 * no entries. The first updateJobEntry call sizes the entry list from the device result, and later
 * calls update single entries by their 1-based order. Completion, progress, timeout and commit
 * checks are all derived from that entry list and the escrow details.
 */
package com.brarorex.device.web.sharposa.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.brarorex.device.web.sharposa.escrow.SharpOsaEscrowTransactionDetails;
import com.brarorex.device.web.sharposa.osa.OsaLimitsUtil;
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
     * Captured when the Job is constructed, which happens in JobBuilder.build().
     */
    private final long startTimeMillis = System.currentTimeMillis();
    private final PapercutAccountDetails accountDetails;

    private SharpOsaEscrowTransactionDetails escrowTransactionDetails;
    /**
     * Set together with escrowTransactionDetails and used as the start point for
     * isTransactionTimeout.
     */
    private long escrowTimeMillis;
    /**
     * Stays null until the first device result arrives; the state checks below treat null as "not
     * yet known".
     */
    private List<JobEntry> jobEntryList;

    private Job(JobBuilder jobBuilder) {
        this.sharpDeviceId = jobBuilder.sharpDeviceId;
        this.sharpJobId = jobBuilder.sharpJobId;
        this.sharpJobType = jobBuilder.sharpJobType;
        this.integratedScanServerId = jobBuilder.integratedScanServerId;
        this.integratedScanDocumentName = jobBuilder.integratedScanDocumentName;
        this.limits = jobBuilder.limits;
        this.authenticatedUsername = jobBuilder.authenticatedUsername;
        this.accountDetails = jobBuilder.accountDetails;
    }

    public synchronized boolean isCompleted() {
        // Before any device result this is false; with zero entries allMatch yields true.
        return jobEntryList != null &&
                jobEntryList.stream().allMatch(JobEntry::isCompleted);
    }

    public synchronized boolean isInProgress() {
        // Before any device result the job counts as in progress.
        return jobEntryList == null ||
                jobEntryList.stream().anyMatch(JobEntry::isInProgress);
    }

    public synchronized LIMITSDOCTYPE getLimits() {
        // Returns the result of cloneLimitsDoc on each call rather than the stored document.
        return OsaLimitsUtil.cloneLimitsDoc(limits);
    }

    public synchronized Optional<SharpOsaEscrowTransactionDetails> getEscrowTransactionDetails() {
        return Optional.ofNullable(escrowTransactionDetails);
    }

    public synchronized void setEscrowTransactionDetails(EscrowTransactionDetails escrowTransactionDetails) {
        // Recording the time here restarts the timeout clock whenever escrow details are replaced.
        this.escrowTimeMillis = System.currentTimeMillis();
        this.escrowTransactionDetails = new SharpOsaEscrowTransactionDetails(escrowTransactionDetails);
    }

    public synchronized boolean isTransactionTimeout(Duration timeout) {
        if (timeout.toMillis() < 0) {
            throw new IllegalArgumentException("job timeout cannot be negative");
        }

        // Example: escrow set at 10,000 ms, now 40,000 ms, timeout 30 s gives 30,000 >= 30,000, so
        // true; a zero timeout is accepted and matches as soon as escrow is set while still in
        // progress.
        return escrowTransactionDetails != null && isInProgress() &&
                System.currentTimeMillis() - escrowTimeMillis >= timeout.toMillis();

    }

    public boolean hasUncommittedEscrowTx() {
        // True once escrow details are set but not every entry has reached COMPLETED_AND_CHARGED,
        // including when no device result has arrived yet.
        return escrowTransactionDetails != null && !hasCommittedEscrowTx();
    }

    public synchronized boolean hasCommittedEscrowTx() {
        // Commitment is job-wide: every entry must be charged, and with no entry list the answer
        // is false.
        return jobEntryList != null && jobEntryList.stream().allMatch(JobEntry::hasCommittedEscrowTx);
    }

    public String getSharpJobId() {
        return sharpJobId;
    }

    public boolean isIntegratedScanJob() {
        // A null, empty or whitespace-only server id means this is not an integrated scan job.
        return getIntegratedScanServerId().filter(StringUtils::isNotBlank).isPresent();
    }

    public Optional<String> getIntegratedScanServerId() {
        return Optional.ofNullable(integratedScanServerId);
    }

    @Nullable
    public Long getPapercutSharedAccountId() {
        // The three account getters return null when the job was built without account details.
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
        // Callers get a snapshot, so later updates do not show through the returned list.
        return jobEntryList != null
                ? ImmutableList.copyOf(jobEntryList)
                : ImmutableList.of();
    }

    public synchronized JobEntry getJobEntryByEntryOrder(int entryOrder) {
        // entryOrder is 1-based, so order 1 maps to index 0; any order above the list size, or any
        // order before entries exist, ends in the exception below.
        if (jobEntryList != null && entryOrder <= jobEntryList.size()) {
            return jobEntryList.get(entryOrder - 1);
        }

        throw new IllegalArgumentException(String.format(
                "Invalid job entry order %d, list only has %d entries", entryOrder, jobEntryList != null ? jobEntryList.size() : 0)
        );
    }

    public synchronized JobEntry getSingletonJobEntry() {
        // Meant for jobs the device reports as a single entry; it fails before the first device
        // result or when there are several entries.
        Preconditions.checkState(jobEntryList != null && jobEntryList.size() == 1,
                "Job entries not initialized or the job has more than one job entries.");

        return getJobEntryByEntryOrder(1);
    }

    public synchronized void updateJobEntry(DeviceJobResult deviceJobResult) {
        Preconditions.checkArgument(deviceJobResult != null, "deviceJobResult cannot be null.");

        if (jobEntryList == null) {
            // The first result decides how many entries the job has; results arriving later cannot
            // grow the list.
            jobEntryList = new ArrayList<JobEntry>(deviceJobResult.getEntryNumber());

            for (int order = 1; order <= deviceJobResult.getEntryNumber(); order++) {
                // Example: entry number 3 and entry order 2 give [placeholder, filled,
                // placeholder]; placeholders are filled later by their own results.
                if (order == deviceJobResult.getEntryOrder()) {
                    jobEntryList.add(new JobEntry(deviceJobResult));
                } else {
                    jobEntryList.add(new JobEntry());
                }
            }

        } else {
            // Orders within range update in place through JobEntry.updateDeviceResult, which
            // itself rejects entries already charged.
            if (deviceJobResult.getEntryOrder() > jobEntryList.size()) {
                throw new IllegalArgumentException(String.format(
                        "Invalid entry order %d for job %s with %d entities",
                        deviceJobResult.getEntryOrder(), sharpJobId, jobEntryList.size()));
            }

            jobEntryList.get(deviceJobResult.getEntryOrder() - 1)
                    .updateDeviceResult(deviceJobResult);
        }
    }

    /**
     * Device id, job id, job type, limits and username are required at construction; account and
     * integrated scan fields are optional setters.
     */
    public static final class JobBuilder {
        private final String sharpDeviceId;
        private final String sharpJobId;
        private final LIMITSDOCTYPE limits;
        private final String authenticatedUsername;
        private final EMFPJOBTYPE sharpJobType;
        private PapercutAccountDetails accountDetails;
        private String integratedScanServerId;
        private String integratedScanDocumentName;

        public JobBuilder(String sharpDeviceId,
                          String sharpJobId,
                          EMFPJOBTYPE sharpJobType,
                          LIMITSDOCTYPE limits,
                          String authenticatedUsername) {
            this.sharpDeviceId = sharpDeviceId;
            this.sharpJobId = sharpJobId;
            this.sharpJobType = sharpJobType;
            this.limits = limits;
            this.authenticatedUsername = authenticatedUsername;
        }

        public JobBuilder setAccountDetails(PapercutAccountDetails papercutAccountDetails) {
            this.accountDetails = papercutAccountDetails;
            return this;
        }

        public JobBuilder setIntegratedScanServerId(String integratedScanServerId) {
            this.integratedScanServerId = integratedScanServerId;
            return this;
        }

        public JobBuilder setIntegratedScanDocumentName(String integratedScanDocumentName) {
            this.integratedScanDocumentName = integratedScanDocumentName;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }



}
