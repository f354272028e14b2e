/*
 * Captures one device job status report as an immutable snapshot: its state, this entry's position
 * within a multi-entry job, any job details, and the time the object was created.
 * convertDeviceJobResults builds one from an OSA job-results message and fetches details only when
 * the state counts as completed. The stored creation time later lets isStale decide whether a
 * completed result has been held long enough to discard.
 */
package com.brarorex.device.web.sharposa.session;

import biz.papercut.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.sharposa.osa.OsaUtil;
import com.brarorex.server.lang.ext.device.JobDetails;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSBASETYPE;

/**
 * Represents the result of the device job, <br/>
 * which includes job status, entry number/order, and {@link JobDetails} when the job status is complete. <br/>
 *
 */
public class DeviceJobResult {

    private final DeviceJobState deviceJobState;

    private final int entryOrder;

    private final int entryNumber;

    private final List<JobDetails> jobDetails;

    private final long timeInMillis;

    /**
     * Rejects impossible positions: entryNumber must be at least 1 and entryOrder must lie in
     * 1..entryNumber, so entryOrder 3 with entryNumber 2 throws IllegalArgumentException.
     */
    public DeviceJobResult(DeviceJobState deviceJobState, int entryOrder, int entryNumber,
            List<JobDetails> jobDetails) {
        if ((entryNumber <= 0)) {
            throw new IllegalArgumentException(String.format("entryNumber of %d is invalid", entryNumber));
        }
        if (entryOrder <= 0 || entryOrder > entryNumber) {
            throw new IllegalArgumentException(
                    String.format("entryOrder of %d with entryNumber of %d is invalid", entryOrder, entryNumber));
        }
        this.deviceJobState = deviceJobState;
        this.entryOrder = entryOrder;
        this.entryNumber = entryNumber;
        this.jobDetails = jobDetails;
        // The clock is read here, not when the device reported, so staleness counts from object
        // creation.
        this.timeInMillis = System.currentTimeMillis();
    }

    /**
     * Describes a single-entry job (order 1 of 1) with no details; jobDetails stays null rather
     * than empty, which toString allows for.
     */
    public DeviceJobResult(DeviceJobState deviceJobState) {
        this.deviceJobState = deviceJobState;
        this.timeInMillis = System.currentTimeMillis();
        this.entryOrder = 1;
        this.entryNumber = 1;
        this.jobDetails = null;
    }


    public static DeviceJobResult convertDeviceJobResults(JOBRESULTSBASETYPE jobResults,
            Map<String, Double> pageCountMultipliers) {
        DeviceJobState deviceJobState = DeviceJobState.convertDeviceStatus(jobResults.getJobStatus());
        int entryOrder = OsaUtil.getEntryOrder(jobResults.getProperties());
        int entryNumber = OsaUtil.getEntryNumber(jobResults.getProperties());
        boolean isLastOrder = OsaUtil.getIsLastOrder(jobResults.getProperties());

        // A result flagged as the last order must be the final entry, so order 2 of 3 marked last
        // fails with IllegalArgumentException before any details are read.
        Preconditions.checkArgument(!isLastOrder || entryOrder == entryNumber);

        // Incomplete states get an empty list, so only the single-argument constructor leaves
        // details null.
        List<JobDetails> jobDetails =
                deviceJobState.isCompleted()
                        ? OsaUtil.getJobResultDetails(jobResults, pageCountMultipliers)
                        : Collections.emptyList();

        return new DeviceJobResult(deviceJobState, entryOrder, entryNumber, jobDetails);
    }


    public DeviceJobState getDeviceJobState() {
        return deviceJobState;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public int getEntryOrder() {
        return entryOrder;
    }

    public int getEntryNumber() {
        return entryNumber;
    }

    public boolean isCompleted() {
        return this.deviceJobState.isCompleted();
    }


    /**
     * Only completed results can be stale. For example, a result created at 1000 ms and checked at
     * 6000 ms with a 5 s timeout gives 5000 >= 5000, so it is stale; a zero timeout makes every
     * completed result stale at once.
     */
    public synchronized boolean isStale(Duration timeout) {
        if (timeout.toMillis() < 0) {
            throw new IllegalArgumentException("job timeout cannot be negative");
        }
        return isCompleted() && ((System.currentTimeMillis() - timeInMillis) >= timeout.toMillis());
    }

    public List<JobDetails> getJobDetails() {
        return jobDetails;
    }

    @Override
    public String toString() {
        var toStringBuilder = ObjectUtils.createToStringBuilder(this);
        toStringBuilder.append("deviceJobState", this.deviceJobState);
        toStringBuilder.append("entryOrder", this.entryOrder);
        toStringBuilder.append("entryNumber", this.entryNumber);
        toStringBuilder.append("timeInMillis", this.timeInMillis);
        if (this.jobDetails != null) {
            for (int i = 0; i < jobDetails.size(); i++) {
                toStringBuilder.append(String.format("jobDetails[%d]", i), jobDetails.get(i).toString());
            }
        }
        return toStringBuilder.toString();
    }
}
