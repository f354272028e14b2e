/* Stands in for the host application server: the balance of an account and what may still be spent from it. */
package com.brarorex.server.lang.ext.device;

import java.io.Serializable;

public final class AvailableCreditAndBalance implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double balance;
    private final double availableCredit;
    private final boolean restricted;

    /** A restricted account: availableCredit is balance plus creditLimit (the overdraft allowed). */
    public AvailableCreditAndBalance(double balance, double availableCredit, double creditLimit) {
        this(balance, availableCredit, creditLimit, true);
    }

    public AvailableCreditAndBalance(double balance, double availableCredit, double creditLimit, boolean restricted) {
        this.balance = balance;
        this.availableCredit = availableCredit;
        this.restricted = restricted;
    }

    public double getBalance() {
        return balance;
    }

    public double getAvailableCredit() {
        return availableCredit;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isUnrestricted() {
        return !restricted;
    }

    // --- konica ---
    public boolean isBalanceLessThenOrEqualZero() {
        return balance <= 0;
    }
}
