/*
 * Wraps escrow transaction details from the server API and adds a committed flag. Each getter
 * delegates to the wrapped object. The flag starts false and can only change through setCommitted.
 */
package com.brarorex.device.web.sharposa.escrow;

import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;

public class SharpOsaEscrowTransactionDetails implements EscrowTransactionDetails {
    private final EscrowTransactionDetails escrowTransactionDetails;
    /**
     * Callers set this to true after completing or cancelling the escrow, so a later charge begins
     * a new escrow instead of reusing this one. It is neither volatile nor guarded by a lock.
     */
    private boolean committed;

    public SharpOsaEscrowTransactionDetails(EscrowTransactionDetails escrowTransactionDetails) {
        this.escrowTransactionDetails = escrowTransactionDetails;
        this.committed = false;
    }

    public void setCommitted(boolean committed) {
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
