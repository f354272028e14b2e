/*
 * Holds one job result reported by the device: its mapped state, its position as entry entryOrder
 * of entryNumber, any job details and the time it was created. convertDeviceJobResults builds it
 * from an OSA job result. It reads the entry fields and the last-order flag through OsaUtil and
 * fetches details only for completed states. isStale then compares the creation time with a
 * timeout. All fields are final and set once.
 */
package com.brarorex.device.web.sharposan2.session;

import biz.papercut.pcng.util.ObjectUtils;

import com.google.common.base.Preconditions;
import com.brarorex.device.web.sharposan2.osa.OsaUtil;
import com.brarorex.server.lang.ext.device.JobDetails;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSBASETYPE;

import org.apache.commons.lang.builder.ToStringBuilder;

public class DeviceJobResult {
    private final DeviceJobState deviceJobState;
    private final int entryOrder;
    private final int entryNumber;
    // job details for completed jobs; empty for other converted states, null when created from a state only
    private final List<JobDetails> jobDetails;
    // set when the object is created
    private final long timeInMillis;

    /**
     * Requires entryNumber of at least 1 and entryOrder from 1 to entryNumber. Order 2 of 2 is
     * accepted, while order 3 of 2 or order 0 throws IllegalArgumentException.
     */
    public DeviceJobResult(final DeviceJobState deviceJobState, final int entryOrder, final int entryNumber,
            final List<JobDetails> jobDetails) {
        if (entryNumber <= 0) {
            throw new IllegalArgumentException(String.format("entryNumber of %d is invalid", entryNumber));
        }
        if (entryOrder <= 0 || entryOrder > entryNumber) {
            throw new IllegalArgumentException(String
                    .format("entryOrder of %d with entryNumber of %d is invalid", entryOrder, entryNumber));
        }

        this.deviceJobState = deviceJobState;
        this.entryOrder = entryOrder;
        this.entryNumber = entryNumber;
        this.jobDetails = jobDetails;
        this.timeInMillis = System.currentTimeMillis();
    }

    /**
     * Describes a single-entry result, order 1 of 1, with no job details and without the range
     * checks.
     */
    public DeviceJobResult(final DeviceJobState deviceJobState) {
        this.deviceJobState = deviceJobState;
        this.entryOrder = 1;
        this.entryNumber = 1;
        this.jobDetails = null;
        this.timeInMillis = System.currentTimeMillis();
    }

    public static DeviceJobResult convertDeviceJobResults(final JOBRESULTSBASETYPE jobResults,
            final Map<String, Double> pageCountMultipliers) {
        DeviceJobState deviceJobState = DeviceJobState.convertDeviceStatus(jobResults.getJobStatus());

        int entryOrder = OsaUtil.getEntryOrder(jobResults.getProperties());
        int entryNumber = OsaUtil.getEntryNumber(jobResults.getProperties());

        boolean isLastOrder = OsaUtil.getIsLastOrder(jobResults.getProperties());
        // A result flagged as the last order must be the final entry, for example order 2 of 2.
        // Otherwise Preconditions throws IllegalArgumentException before any details are read.
        Preconditions.checkArgument(!isLastOrder || (entryOrder == entryNumber));

        List<JobDetails> jobDetails =
                deviceJobState.isCompleted() ? OsaUtil.getJobResultDetails(jobResults, pageCountMultipliers)
                        // Only completed jobs have job details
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
        return deviceJobState.isCompleted();
    }

    /**
     * Only a completed result can go stale, once at least the timeout has passed since creation.
     * Created at 1000 ms with a 5 s timeout, it is stale from 6000 ms. A zero timeout makes any
     * completed result stale at once, and a negative one throws.
     */
    public synchronized boolean isStale(final Duration timeout) {
        if (timeout.toMillis() < 0) {
            throw new IllegalArgumentException("job timeout cannot be negative");
        }

        return isCompleted() && System.currentTimeMillis() - timeInMillis >= timeout.toMillis();
    }

    public List<JobDetails> getJobDetails() {
        return jobDetails;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.append("deviceJobState", deviceJobState);
        builder.append("entryOrder", entryOrder);
        builder.append("entryNumber", entryNumber);
        builder.append("timeInMillis", timeInMillis);

        // Each detail is listed under its own indexed label, such as jobDetails[0]; a null list
        // adds nothing.
        if (jobDetails != null) {
            for (int i = 0; i < jobDetails.size(); i++) {
                builder.append(String.format("jobDetails[%d]", i), jobDetails.get(i).toString());
            }
        }

        return builder.toString();
    }
}
