/*
 * Identifies one Canon scan job by server job id, device id and username, the three values that
 * CanonScanSession compares when matching events. Only the completed-page count can change after
 * construction.
 */
package com.brarorex.device.web.canon.scan;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.server.lang.scan.FileTypeEnum;

import org.apache.commons.lang.builder.ToStringBuilder;

public class CanonScanJob implements CommonScanJob<Integer> {
    private static final long serialVersionUID = 2367870268244494954L;

    private final String serverJobId;
    private final long deviceId;
    private final String username;
    private int pagesCompleted;

    public CanonScanJob(
            String serverJobId,
            long deviceId,
            String username
    ) {
        this.serverJobId = serverJobId;
        this.deviceId = deviceId;
        this.username = username;
    }

    @Override
    public Integer getId() {
        // Always 0, so every instance has the same id. A job is told apart only by its server job
        // id, device id and username.
        return 0;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String getServerJobId() {
        return serverJobId;
    }

    public ScanInputSource getInputSource() {
        return null;
    }

    public FileTypeEnum getFileType() {
        return null;
    }

    @Override
    public int getPagesCompleted() {
        return pagesCompleted;
    }

    @Override
    public void setPagesCompleted(int pagesCompleted) {
        this.pagesCompleted = pagesCompleted;
    }

    public String toString() {
        // pagesCompleted is left out, so two jobs with equal identity log identically whatever
        // their progress.
        return new ToStringBuilder(this)
                .append("jobId", serverJobId)
                .append("deviceId", deviceId)
                .append("username", username)
                .toString();
    }
}
