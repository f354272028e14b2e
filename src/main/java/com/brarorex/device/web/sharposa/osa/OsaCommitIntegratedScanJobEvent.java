/*
 * Event carrying an integrated scan job and its completed device result, ready for the job's
 * escrow transaction to be committed. The constructor rejects any pairing that is not an
 * uncommitted integrated scan job with a completed result, so a built instance always satisfies
 * those checks. The device id is read from the job and held by the base class.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceJobState;
import com.brarorex.device.web.sharposa.session.Job;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaCommitIntegratedScanJobEvent extends OsaEventBase {

    private final Job job;
    private final DeviceJobResult deviceJobResult;

    public OsaCommitIntegratedScanJobEvent(final Job job, final DeviceJobResult deviceJobResult) {
        // job must be non-null, because its device id is read here before any of the checks below
        // run.
        super(job.getSharpDeviceId());

        if (!job.isIntegratedScanJob()) {
            throw new IllegalArgumentException("Job must be an integrated scan job");
        }

        if (job.hasCommittedEscrowTx()) {
            throw new IllegalArgumentException("Job must be uncommitted");
        }

        // The checks run in this order, so a bad job is reported before a bad result. A null
        // deviceJobResult fails here with a NullPointerException rather than an
        // IllegalArgumentException.
        if (!deviceJobResult.getDeviceJobState().isCompleted()) {
            throw new IllegalArgumentException("Job result must be complete");
        }

        // Only the FINISHED state demands job details; other completed states pass with a null or
        // empty detail list.
        if (deviceJobResult.getDeviceJobState() == DeviceJobState.FINISHED
                && (deviceJobResult.getJobDetails() == null || deviceJobResult.getJobDetails().isEmpty())) {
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
        final ToStringBuilder toStringBuilder = ObjectUtils.createToStringBuilder(this);
        toStringBuilder.appendSuper(super.toString());
        toStringBuilder.append("job", job);
        toStringBuilder.append("deviceJobResult", deviceJobResult);
        return toStringBuilder.toString();
    }

}
