/*
 * Stands in for the host application server: a transaction begun for a user at a device, which
 * holds back (escrows) an amount of the account's balance until the jobs are charged.
 */
package com.brarorex.server.lang.ext.device;

public interface EscrowTransactionDetails {

    String getEscrowTransactionId();

    /** The amount held back. */
    double getEscrowAmount();

    /** The account's balance when the transaction began. */
    double getBalance();

    /** The shared account charged; null for the user's personal account. */
    Long getSharedAccountId();
}
