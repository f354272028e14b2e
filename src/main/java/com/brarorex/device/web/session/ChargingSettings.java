/*
 * Holds one charging choice: a fixed shared account plus a changeable comment and invoiced flag.
 * It is serializable so it can live inside the user session. Equality and hashing use all three
 * fields, and invoiced has three states: null when never set, false and true.
 */
package com.brarorex.device.web.session;

import com.brarorex.server.lang.ext.device.SharedAccount;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

public final class ChargingSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private final SharedAccount sharedAccount;

    @Nullable
    private String comment;

    /**
     * Stays null unless the three-argument constructor or setInvoiced assigns it.
     */
    @Nullable
    private Boolean invoiced;

    /**
     * Leaves comment and invoiced null, which is how pre-selected details are built from a bare
     * account.
     */
    public ChargingSettings(@Nullable final SharedAccount sharedAccount) {
        this.sharedAccount = sharedAccount;
    }

    public ChargingSettings(@Nullable final SharedAccount sharedAccount, @Nullable final String comment, final boolean invoiced) {
        this.sharedAccount = sharedAccount;
        this.invoiced = invoiced;
        this.comment = comment;
    }

    @Nullable
    public SharedAccount getSharedAccount() {
        return sharedAccount;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable final String comment) {
        this.comment = comment;
    }

    public void setInvoiced(final boolean invoiced) {
        this.invoiced = invoiced;
    }

    @Nullable
    public Boolean isInvoiced() {
        return invoiced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChargingSettings that = (ChargingSettings) o;

        if (invoiced != that.invoiced) return false;
        if (!Objects.equals(sharedAccount, that.sharedAccount)) return false;
        return Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        // Null fields add 0. For example, a null account, null comment and invoiced true give 0,
        // then 31*0+0 = 0, then 31*0+2 = 2.
        int result = sharedAccount != null ? sharedAccount.hashCode() : 0;
        result = 31 * result + (comment != null ? comment.hashCode() : 0);
        int invoiceHashCode = 0;
        if (invoiced != null) {
            // Mapping false to 1 and true to 2 keeps both apart from the null case, which adds 0.
            invoiceHashCode = invoiced ? 2 : 1;
        }
        result = 31 * result + invoiceHashCode;
        return result;
    }

    @Override
    public String toString() {
        return "ChargingSettings{" +
                "sharedAccount=" + sharedAccount +
                ", comment='" + comment + '\'' +
                ", invoiced=" + invoiced +
                '}';
    }
}
