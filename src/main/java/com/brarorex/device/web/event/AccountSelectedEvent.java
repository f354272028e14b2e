/*
 * Immutable device event describing an account selection on a device: access mode, balance,
 * credit, the chosen account, an optional comment and whether it is invoiced. Value equality
 * builds on CommonDeviceEvent's equals and hashCode and adds every field here, so two events with
 * the same device and the same data compare equal.
 */
package com.brarorex.device.web.event;

import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.Objects;

import javax.annotation.Nullable;

public class AccountSelectedEvent extends CommonDeviceEvent {

    private static final long serialVersionUID = 3273059530307011853L;
    private final boolean unrestricted;
    private final double balance;
    private final double credit;
    /**
     * May be null, since the constructor accepts a null account; equals and hashCode handle that
     * through Objects.
     */
    private final SharedAccount account;
    @Nullable
    private final String comment;
    private final boolean invoiced;

    public AccountSelectedEvent(final long deviceId,
                                final boolean unrestricted,
                                final double balance,
                                final double credit,
                                @Nullable final SharedAccount account,
                                @Nullable final String comment,
                                final boolean invoiced) {
        super(deviceId);
        this.unrestricted = unrestricted;
        this.balance = balance;
        this.credit = credit;
        this.account = account;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    @SuppressWarnings("unused")
    public boolean isUnrestricted() {
        return unrestricted;
    }

    @SuppressWarnings("unused")
    public double getBalance() {
        return balance;
    }

    @SuppressWarnings("unused")
    public double getCredit() {
        return credit;
    }

    @SuppressWarnings("unused")
    public SharedAccount getAccount() {
        return account;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals an
     * AccountSelectedEvent; inherited fields are checked first through super.equals, then the
     * primitives, then the nullable references.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            if (!super.equals(o)) {
                return false;
            } else {
                AccountSelectedEvent that = (AccountSelectedEvent)o;
                if (this.unrestricted != that.unrestricted) {
                    return false;
                } else if (Double.compare(that.balance, this.balance) != 0) {
                    return false;
                } else if (Double.compare(that.credit, this.credit) != 0) {
                    return false;
                } else if (this.invoiced != that.invoiced) {
                    return false;
                } else if (!Objects.equals(this.account, that.account)) {
                    return false;
                } else {
                    return Objects.equals(this.comment, that.comment);
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the superclass hash and each field into a running value multiplied by 31, using the
     * same fields as equals so equal events hash alike; for example, a super hash of 2 with
     * unrestricted true gives 2, then 31*2+1 = 63.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.unrestricted ? 1 : 0);
        result = 31 * result + Double.hashCode(this.balance);
        result = 31 * result + Double.hashCode(this.credit);
        result = 31 * result + Objects.hashCode(this.account);
        result = 31 * result + (this.comment != null ? this.comment.hashCode() : 0);
        result = 31 * result + (this.invoiced ? 1 : 0);
        return result;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    @SuppressWarnings("unused")
    public boolean isInvoiced() {
        return invoiced;
    }

}
