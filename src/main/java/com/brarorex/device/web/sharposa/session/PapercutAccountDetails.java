/*
 * Immutable value describing the shared account chosen for a job: an optional account id, an
 * optional comment, and whether it is invoiced. Equality and hashing use all three fields, and the
 * package-private constructor copies another instance field by field.
 */
package com.brarorex.device.web.sharposa.session;

import biz.papercut.pcng.util.ObjectUtils;

import java.util.Objects;

import javax.annotation.Nullable;

public class PapercutAccountDetails {
    private final Long accountId;
    private final String comment;
    private final boolean invoiced;

    public PapercutAccountDetails(@Nullable Long accountId, @Nullable String comment, boolean invoiced) {
        this.accountId = accountId;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    PapercutAccountDetails(PapercutAccountDetails other) {
        this.accountId = other.accountId;
        this.comment = other.comment;
        this.invoiced = other.invoiced;
    }

    @Nullable
    public Long getAccountId() {
        return accountId;
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing getClass() means an instance of a subclass never equals an instance of this
        // class.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        PapercutAccountDetails that = (PapercutAccountDetails) object;

        // Objects.equals lets two null account ids or two null comments count as equal.
        return Objects.equals(this.accountId, that.accountId)
                && this.invoiced == that.invoiced
                && Objects.equals(this.comment, that.comment);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal objects share a hash code.
        return Objects.hash(this.accountId, this.comment, this.invoiced);
    }

    @Override
    public String toString() {
        // Labels the flag "isInvoiced" in the output, not the field name.
        return ObjectUtils.createToStringBuilder(this)
                .append("accountId", this.accountId)
                .append("comment", this.comment)
                .append("isInvoiced", this.invoiced)
                .toString();
    }
}
