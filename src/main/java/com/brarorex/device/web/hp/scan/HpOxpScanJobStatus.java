package com.brarorex.device.web.hp.scan;

/*
 * In OXP, the scan job can be in one of the below states:
 *
 * NEW - Scan has just been created
 * IN_PROGRESS - The scan job is in progress
 * SCAN_COMPLETED - The scan activity has been completed
 * JOB_COMPLETED - The scan job has been completed
 * JOB_CANCELING - The scan job is being canceled
 * JOB_CANCELED - The scan job has been canceled
 * JOB_FAILED - The scan job has failed
 */

public enum HpOxpScanJobStatus {
    /**
     * The declaration order matches the list above, so ordinal() and values() follow it.
     */
    NEW, IN_PROGRESS, SCAN_COMPLETED, JOB_COMPLETED, JOB_CANCELING, JOB_CANCELED, JOB_FAILED
}
