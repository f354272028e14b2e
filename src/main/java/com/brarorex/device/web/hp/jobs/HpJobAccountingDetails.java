/*
 * Immutable value holding the account ID, an optional comment and an invoiced flag for one job;
 * equality and hashing use all three fields. The nested serializer writes the fields as a long, a
 * modified-UTF string and a boolean, and reads them back in that same order.
 */
package com.brarorex.device.web.hp.jobs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.mapdb.Serializer;

/**
 * Holds the account information to be stored for a job.
 */
public final class HpJobAccountingDetails {

    private final long accountId;
    private final String comment;
    private final boolean invoiced;

    /**
     * With this form the comment is null and invoiced is false.
     */
    public HpJobAccountingDetails(final long accountId) {
        this.accountId = accountId;
        comment = null;
        invoiced = false;
    }

    public HpJobAccountingDetails(final long accountId, final String comment, final boolean invoiced) {
        this.accountId = accountId;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    /**
     * Copy constructor, used to hand a separate instance to the job store.
     */
    public HpJobAccountingDetails(final HpJobAccountingDetails jobAccountingDetails) {
        this.accountId = jobAccountingDetails.getAccountId();
        this.comment = jobAccountingDetails.getComment();
        this.invoiced = jobAccountingDetails.isInvoiced();
    }

    public long getAccountId() {
        return accountId;
    }

    public String getComment() {
        return comment;
    }

    public boolean isInvoiced() {
        return invoiced;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HpJobAccountingDetails that = (HpJobAccountingDetails) o;
        // The invoiced flags are boxed to Boolean here, which compares the same way as a plain ==.
        return getAccountId() == that.getAccountId() &&
                Objects.equals(getComment(), that.getComment())
                && Objects.equals(invoiced, that.invoiced);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAccountId(), getComment(), invoiced);
    }

    @Override
    public String toString() {
        return "HpJobAccountingDetails{" +
                "accountId=" + accountId +
                ", comment='" + comment + '\'' +
                ", invoiced=" + invoiced +
                '}';
    }

    public static class HpJobAccountingDetailsSerializer implements Serializer<HpJobAccountingDetails>, Serializable {
        private static final long serialVersionUID = -5521218664834686969L;

        @Override
        public void serialize(final DataOutput dataOutput, final HpJobAccountingDetails details) throws IOException {
            dataOutput.writeLong(details.accountId);
            // writeUTF cannot take null, so a null comment is stored as "". After a round trip the
            // comment reads back as "", and the result no longer equals the original under equals.
            String comment = details.comment == null ? "" : details.comment;
            dataOutput.writeUTF(comment);
            dataOutput.writeBoolean(details.invoiced);
        }

        @Override
        public HpJobAccountingDetails deserialize(final DataInput dataInput, final int available) throws IOException {
            // The read order long, UTF, boolean must stay in step with serialize, or every later
            // field is misread.
            return new HpJobAccountingDetails(dataInput.readLong(), dataInput.readUTF(), dataInput.readBoolean());
        }

        /**
         * -1 marks a record of no fixed length, since the comment's encoded length varies.
         */
        public int fixedSize() {
            return -1;
        }
    }

}
