/*
 * Immutable value set in a single constructor call; nothing is checked, so a caller that passes
 * null gets null back from the getters.
 */
package com.brarorex.device.web.model;

/**
 * The account a held job is charged to, as the print settings page shows it: its name, whether it
 * is unrestricted and its formatted balance (empty when the balance is not shown).
 */
public class JobAccountInfo {

    private final String accountName;
    private final boolean unrestricted;
    /**
     * Already-formatted text from the caller, so this class does no number formatting or rounding
     * of its own.
     */
    private final String balance;

    public JobAccountInfo(final String accountName, final boolean unrestricted, final String balance) {
        this.accountName = accountName;
        this.unrestricted = unrestricted;
        this.balance = balance;
    }

    public String getAccountName() {
        return accountName;
    }

    public boolean isUnrestricted() {
        return unrestricted;
    }

    public String getBalance() {
        return balance;
    }
}
