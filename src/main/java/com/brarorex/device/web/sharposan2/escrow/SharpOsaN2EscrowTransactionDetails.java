/*
 * Wraps an EscrowTransactionDetails from the ext device API and forwards all four of its getters
 * to it, adding only a mutable committed flag that starts false.
 * SharpOsaN2EscrowTransactionHandlerImpl sets the flag after completing or cancelling, and begins
 * a new transaction when it finds the flag already set.
 */
package com.brarorex.device.web.sharposan2.escrow;

import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;

public class SharpOsaN2EscrowTransactionDetails implements EscrowTransactionDetails {

    private final EscrowTransactionDetails escrowTransactionDetails;
    /**
     * Mutable and not synchronized, unlike the final wrapped details, so it is the only state this
     * class changes after construction.
     */
    private boolean committed;

    public SharpOsaN2EscrowTransactionDetails(final EscrowTransactionDetails escrowTransactionDetails) {
        this.escrowTransactionDetails = escrowTransactionDetails;
        this.committed = false;
    }

    public void setCommitted(final boolean committed) {
        this.committed = committed;
    }

    public boolean isCommitted() {
        return committed;
    }

    @Override
    public String getEscrowTransactionId() {
        return escrowTransactionDetails.getEscrowTransactionId();
    }

    @Override
    public double getEscrowAmount() {
        return escrowTransactionDetails.getEscrowAmount();
    }

    @Override
    public double getBalance() {
        return escrowTransactionDetails.getBalance();
    }

    @Override
    public Long getSharedAccountId() {
        return escrowTransactionDetails.getSharedAccountId();
    }

}
