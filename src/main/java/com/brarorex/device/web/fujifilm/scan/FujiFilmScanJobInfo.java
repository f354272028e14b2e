/*
 * Immutable snapshot of a scan job's progress, carried by ScanJobProgressEvent;
 * FujiFilmScanSession matches it to its own job by server job ID and job ID, then adds
 * pagesCompleted to that job's total.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

public class FujiFilmScanJobInfo implements CommonScanJob<String>, Serializable {
    private static final long serialVersionUID = 1833965251579724430L;

    private final String jobId;
    private final String serverJobId;
    private final long deviceId;
    private final int pagesCompleted;

    public FujiFilmScanJobInfo(String jobId, String serverJobId, long deviceId, int pagesCompleted) {
        this.jobId = jobId;
        this.serverJobId = serverJobId;
        this.deviceId = deviceId;
        this.pagesCompleted = pagesCompleted;
    }

    @Override
    public String getId() {
        return jobId;
    }

    @Override
    public long getDeviceId() {
        return deviceId;
    }

    /**
     * Username, input source and file type are not carried and return null, so any matching must
     * not rely on them.
     */
    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public ScanInputSource getInputSource() {
        return null;
    }

    @Override
    public FileTypeEnum getFileType() {
        return null;
    }

    public String getServerJobId() {
        return serverJobId;
    }

    @Override
    public int getPagesCompleted() {
        return pagesCompleted;
    }

    /**
     * Ignored because the snapshot's fields are final.
     */
    @Override
    public void setPagesCompleted(int pagesCompleted) {
        // no-op
    }
}
