/*
 * Transaction steps of a job entry, which cannot return to AUTHORIZED.
 */
package com.brarorex.device.web.sharposa.session;

public enum JobTransactionState {
    AUTHORIZED, COMPLETED, COMPLETED_AND_CHARGED
}
