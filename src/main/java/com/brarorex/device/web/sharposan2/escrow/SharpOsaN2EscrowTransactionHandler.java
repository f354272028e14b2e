package com.brarorex.device.web.sharposan2.escrow;

import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.session.JobEntry;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Escrow transactions for Sharp OSA N2 jobs. The list methods take the jobs of one integrated
 * scan, and the single-job methods take native jobs.
 */
public interface SharpOsaN2EscrowTransactionHandler {

    /**
     * A non-negative escrow amount counts as restricted; a negative amount does not.
     */
    static boolean isRestricted(final EscrowTransactionDetails escrowTransactionDetails) {
        return escrowTransactionDetails.getEscrowAmount() >= 0d;
    }

    /**
     * Start a PaperCut escrow transaction.
     * @param deviceId The device ID to associate with this transaction.
     * @param authenticatedUser The user name to associate with this transaction.
     * @param papercutSharedAccountId The PaperCut shared account ID, or null if not a shared account.
     * @return Escrow transaction details
     */
    EscrowTransactionDetails beginEscrowTransaction(
            final long deviceId,
            final String authenticatedUser,
            @Nullable final Long papercutSharedAccountId);

    /**
     * Releases the user-selected jobs and charges the user account for selected jobs.
     * @param jobList Jobs selected by the user.
     */
    void completeEscrowTransaction(final List<Job> jobList);

    /**
     * Convenience method for releasing a Job.
     * @param job The Job to be released.
     * @param jobEntry The JobEntry to be released.
     */
    void completeEscrowTransaction(
            final Job job,
            final JobEntry jobEntry);

    /**
    * Releases the user-cancelled jobs without charging the user account.
     * @param jobList Jobs cancelled by the user.
    */
    void cancelEscrowTransaction(final List<Job> jobList);

    /**
     * Convenience method for cancelling a Job.
     * @param job The Job to be cancelled.
     * @param jobEntry The JobEntry to be cancelled.
     */
    void cancelEscrowTransaction(
            final Job job,
            final JobEntry jobEntry);

    /**
     * Cancels by ID alone, with no job or entry state involved. A blank ID is rejected.
     */
    void cancelEscrowTransaction(final String escrowTransactionId);
}
