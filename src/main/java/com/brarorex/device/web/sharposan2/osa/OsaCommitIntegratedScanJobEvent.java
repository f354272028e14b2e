/*
 * Builds an immutable event to commit an integrated scan job, and checks in the constructor that
 * the job and its device result are fit for committing. The constructor takes the device id from
 * the job. It then throws IllegalArgumentException for a job that is not an integrated scan job, a
 * job that already has a committed escrow transaction, a result whose state is not completed, or a
 * FINISHED result with no job details.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ObjectUtils;

import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.device.web.sharposan2.session.Job;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaCommitIntegratedScanJobEvent extends OsaEventBase {

    private final Job job;
    private final DeviceJobResult deviceJobResult;

    public OsaCommitIntegratedScanJobEvent(
            final Job job,
            final DeviceJobResult deviceJobResult
    ) {
        // A constructor must call super first, so job is dereferenced before any check: a null
        // job, and later a null deviceJobResult, throws NullPointerException rather than
        // IllegalArgumentException.
        super(job.getSharpDeviceId());

        if (!job.isIntegratedScanJob()) {
            throw new IllegalArgumentException("Job must be an integrated scan job");
        }
        if (job.hasCommittedEscrowTx()) {
            throw new IllegalArgumentException("Job must be uncommitted");
        }
        if (!deviceJobResult.getDeviceJobState().isCompleted()) {
            throw new IllegalArgumentException("Job result must be complete");
        }
        // Other completed states may carry no details; only FINISHED needs at least one, and a
        // null list counts as empty.
        if (deviceJobResult.getDeviceJobState() == DeviceJobState.FINISHED &&
                (deviceJobResult.getJobDetails() == null || deviceJobResult.getJobDetails().isEmpty())) {
            throw new IllegalArgumentException("Finished job result must have at least 1 job detail");
        }
        this.job = job;
        this.deviceJobResult = deviceJobResult;
    }

    public Job getJob() {
        return job;
    }

    public DeviceJobResult getDeviceJobResult() {
        return deviceJobResult;
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.appendSuper(super.toString());
        builder.append("job", job);
        builder.append("deviceJobResult", deviceJobResult);
        return builder.toString();
    }
}
