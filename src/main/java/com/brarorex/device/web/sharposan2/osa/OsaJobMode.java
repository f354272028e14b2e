/*
 * Plain enum of job modes; the only string form of a constant is name(), so renaming a constant
 * changes that text.
 */
package com.brarorex.device.web.sharposan2.osa;

/**
 * Unlike the other OSA enums here, these constants carry no separate string.
 */
public enum OsaJobMode {
    JOB_MODE_SCAN_TO_HTTP,
    JOB_MODE_COPIER,
    JOB_MODE_DIRECT_PRINT_USB,
    JOB_MODE_DIRECT_PRINT_FTP,
    JOB_MODE_DIRECT_PRINT_SMB,
    JOB_MODE_DIRECT_PRINT_WEB,
    JOB_MODE_PC_FAX_SEND,
    JOB_MODE_FAX_SEND,
    JOB_MODE_BROADCAST,
    JOB_MODE_E_MAIL_SEND,
    JOB_MODE_REPRINT,
    JOB_MODE_SCAN_TO_HDD
}
