package com.brarorex.device.web.sharposa.escrow;

import com.brarorex.device.web.sharposa.session.Job;
import com.brarorex.device.web.sharposa.session.JobEntry;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Escrow Transaction Handler for the Sharp OSA App.
 */
public interface SharpOsaEscrowTransactionHandler {

    /**
     * True when the escrow amount is zero or more, so zero counts as restricted. Only a negative
     * amount returns false. The details argument must not be null, as it is dereferenced directly.
     */
    static boolean isRestricted(EscrowTransactionDetails escrowTransactionDetails) {
        return escrowTransactionDetails.getEscrowAmount() >= 0.0d;
    }

    /**
     * Initiates an escrow transaction.
     *
     * @param deviceId Server side device ID.
     * @param username Login ID of the user.
     * @param accountId Account ID if the escrow transaction is for a shared account otherwise null.
     * @return An {@link EscrowTransactionDetails} object.
     */
    EscrowTransactionDetails beginEscrowTransaction(long deviceId, String username, @Nullable Long accountId);

    /**
     * Completes the escrow transaction associated with a list of jobs.
     * Multiple jobs from the same integrated scan will be considered as a single transaction.
     *
     * @param jobList The list must satisfy the following requirements:
     *               1. All jobs are under the authenticated session.
     *               2. All jobs are within the same account (personal or shared).
     *               3. All jobs originate from one single integrated scan operation.
     */
    void completeEscrowTransaction(List<Job> jobList);

    /**
     * Completes the escrow transaction associated with a job.
     *
     * @param job A job that does not belong to an integrated scan.
     */
    void completeEscrowTransaction(Job job, JobEntry jobEntry);

    /**
     * Cancels the escrow transaction associated with a list of jobs.
     * Multiple jobs from the same integrated scan will be considered as a single transaction.
     *
     * @param jobList The list must satisfy the following requirements:
     *               1. All jobs are under the authenticated session.
     *               2. All jobs are within the same account (personal or shared).
     *               3. All jobs originate from one single integrated scan operation.
     */
    void cancelEscrowTransaction(List<Job> jobList);

    /**
     * Cancels the escrow transaction associated with a job.
     *
     * @param job A job that does not belong to an integrated scan.
     */
    void cancelEscrowTransaction(Job job, JobEntry jobEntry);

    /**
     * Cancels an escrow transaction.
     *
     * @param escrowTransactionId A unique id associated with the escrow transaction.
     */
    void cancelEscrowTransaction(String escrowTransactionId);
}
