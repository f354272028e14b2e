/*
 * One entry of a device job, holding its latest device state, job details and escrow transaction
 * state. An entry is either a placeholder with everything null or is created from a device result
 * as AUTHORIZED; results then update it until it is charged.
 */
package com.brarorex.device.web.sharposa.session;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;

import java.util.List;

import javax.annotation.Nullable;

public class JobEntry {
    private JobTransactionState jobTransactionState;
    private List<JobDetails> jobDetails;
    private DeviceJobState deviceJobState;

    /**
     * Placeholder for an entry whose device result has not arrived; its transaction state is null,
     * not AUTHORIZED.
     */
    public JobEntry() {
        this.deviceJobState = null;
        this.jobTransactionState = null;
        this.jobDetails = null;
    }

    public JobEntry(DeviceJobResult deviceJobResult) {
        this.deviceJobState = deviceJobResult.getDeviceJobState();
        this.jobTransactionState = JobTransactionState.AUTHORIZED;
        this.jobDetails = deviceJobResult.getJobDetails();
    }

    public synchronized boolean isInProgress() {
        return !isCompleted();
    }

    public synchronized boolean isCompleted() {
        // A placeholder is never completed, so it keeps its job in progress.
        return this.deviceJobState != null && deviceJobState.isCompleted();
    }

    public synchronized boolean isChargeable() {
        // FINISHED is always chargeable; other states are chargeable only for entries whose
        // details include copy job details and whose state allows print/copy charging.
        return this.deviceJobState == DeviceJobState.FINISHED
                || (isPrintOrCopyJob() && deviceJobState.isPrintCopyJobChargeable());
    }

    @Nullable
    public synchronized DeviceJobState getDeviceJobState() {
        return deviceJobState;
    }

    public synchronized void updateDeviceResult(DeviceJobResult deviceJobResult) {
        // Once charged, the device result is frozen so the charged state and details cannot change
        // afterwards.
        if (hasCommittedEscrowTx()) {
            throw new IllegalStateException("Job state cannot be set for a committed job");
        }

        this.deviceJobState = deviceJobResult.getDeviceJobState();
        this.jobDetails = deviceJobResult.getJobDetails();
    }

    public synchronized void setTransactionState(JobTransactionState jobTransactionState) {
        Preconditions.checkArgument(jobTransactionState != null, "jobTransactionState could not be null.");

        // Only a move into AUTHORIZED is refused; re-setting AUTHORIZED on an already AUTHORIZED
        // entry passes, while setting it on a placeholder (null state) throws.
        if (this.jobTransactionState != jobTransactionState &&
                jobTransactionState == JobTransactionState.AUTHORIZED) {
            throw new IllegalStateException("JobTransactionState could not be reverted to AUTHORIZED.");
        }

        this.jobTransactionState = jobTransactionState;
    }

    public synchronized boolean hasCommittedEscrowTx() {
        return jobTransactionState == JobTransactionState.COMPLETED_AND_CHARGED;
    }

    public synchronized List<JobDetails> getJobDetails() {
        return jobDetails != null ? ImmutableList.copyOf(jobDetails) : ImmutableList.of();
    }

    public synchronized boolean isPrintOrCopyJob() {
        // Only CopyJobDetails instances are looked for in the details.
        return this.jobDetails != null && jobDetails.stream().anyMatch(j -> j instanceof CopyJobDetails);
    }
}
