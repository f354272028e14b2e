/* Stands in for the host application server: the outcome of releasing held print jobs. */
package com.brarorex.server.lang.ext.device;

public enum JobReleaseStatus {
    SUCCESS,
    QUEUE_IN_ERROR,
    INSUFFICIENT_CREDIT
    // --- constants added for vendor modules ---
    // --- konica ---
    , NO_CREDIT, NO_POTENTIAL_REDIRECT_QUEUES, FILTER_RESTRICTION
}
