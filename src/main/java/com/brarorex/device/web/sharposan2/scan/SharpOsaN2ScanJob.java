/*
 * Serializable record of one scan job. The device id, user, server job id and file type are fixed
 * at construction, while the device-side id, the page count and the completion status are filled
 * in later through setters. The String type argument of CommonScanJob matches the type of id that
 * getId returns.
 */
package com.brarorex.device.web.sharposan2.scan;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * Represents a scan job on a Sharp OSA device.
 */
public class SharpOsaN2ScanJob implements CommonScanJob<String>, Serializable {

    /**
     * A fixed serialVersionUID keeps serialized jobs readable after compatible class changes.
     */
    private static final long serialVersionUID = -7636993674740606273L;


    /**
     * A primitive, so a job always has a device id and it can never be null.
     */
    private final long deviceId;
    private final String username;
    private final String serverJobId;
    /**
     * Holds only the file type taken from the settings; the ScanSettings object itself is not
     * kept.
     */
    private final FileTypeEnum fileType;
    /**
     * Not final: stays null until setId is called.
     */
    private String id;
    /**
     * Starts at 0; setPagesCompleted replaces the count rather than adding to it.
     */
    private int pagesCompleted = 0;
    /**
     * Null until setStatus is called, which is why getStatus is marked Nullable.
     */
    private CompleteReason status;

    /**
     * No argument is checked except through the dereference of scanSettings; username and
     * serverJobId may be null.
     */
    public SharpOsaN2ScanJob(final long deviceId, final String username, final String serverJobId, final ScanSettings scanSettings) {
        this.deviceId = deviceId;
        this.username = username;
        this.serverJobId = serverJobId;
        // Only the file type is read from scanSettings, when the job is built, so scanSettings
        // must be non-null.
        this.fileType = scanSettings.getFileType();
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * No check is made, so a later call replaces the id and null can be set again.
     */
    public void setId(final String id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getUsername() {
        return username;
    }

    public ScanInputSource getInputSource() {
        // Always AUTO, whatever the scan settings say.
        return ScanInputSource.AUTO;
    }

    /**
     * Returns the value copied at construction, so it stays the same for the life of the job.
     */
    public FileTypeEnum getFileType() { return fileType; }

    /**
     * Gets the PaperCut Server-generated job id, which is used as the delivered filename so that it can be matched
     * to the PaperCut Server job after it is delivered.
     *
     * @return The PaperCut Server-generated job id
     */
    public String getServerJobId() {
        return serverJobId;
    }

    /**
     * Gets the number of pages scanned so far for this job.
     *
     * @return The number of pages scanned so far for this job
     */
    @Override
    public int getPagesCompleted() {
        return pagesCompleted;
    }

    /**
     * Sets the number of pages scanned so far for this job.
     *
     * @param pagesCompleted The number of pages scanned so far for this job
     */
    public void setPagesCompleted(final int pagesCompleted) {
        // No bounds check: a negative or smaller count is stored exactly as given.
        this.pagesCompleted = pagesCompleted;
    }

    @Nullable
    public CompleteReason getStatus() {
        return status;
    }

    /**
     * Accepts null, after which getStatus returns null again; the other fields stay writable after
     * a status is set.
     */
    public void setStatus(final CompleteReason status) {
        this.status = status;
    }
}
