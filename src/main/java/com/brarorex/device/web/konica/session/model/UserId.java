/*
 * Pairs a user name with an account id as a composite key, and uses both fields for equality,
 * hashing and ordering, name first. The nested MapDB serializer writes the name as modified UTF,
 * then the id as an eight-byte long, and reads them back in that same order. Its two methods must
 * therefore change together, or stored records will be misread.
 */
package com.brarorex.device.web.konica.session.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.mapdb.Serializer;

/**
 * Serializable user identifier, compared and matched by user name and account id.
 */
public class UserId implements Serializable, Comparable<UserId> {

    private static final long serialVersionUID = 717648419460731606L;

    private final String username;

    private final long accountId;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof UserId) {
            final UserId other = (UserId) o;
            // Both fields must agree, so the same name under account 1 and account 2 gives two
            // distinct keys.
            return Objects.equals(username, other.username) && accountId == other.accountId;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(username, accountId);
    }

    @Override
    public int compareTo(final UserId id) {
        // The name decides first and the account id only breaks ties; for example ("ann", 9) sorts
        // before ("bob", 1), and ("ann", 1) sorts before ("ann", 9).
        return ComparisonChain.start().compare(username, id.username).compare(accountId, id.accountId).result();
    }

    /**
     * A class serializer specific to {@link UserId}.
     */
    public static class UserIdSerializer implements Serializer<UserId>, Serializable {

        private static final long serialVersionUID = 6730257717766704549L;

        @Override
        public void serialize(final DataOutput dataOutput, final UserId userId) throws IOException {
            dataOutput.writeUTF(userId.username);
            // Written after the name; deserialize reads in this same order.
            dataOutput.writeLong(userId.accountId);
        }

        @Override
        public UserId deserialize(final DataInput dataInput, final int available) throws IOException {
            // Java evaluates arguments left to right, so the UTF name is read before the long,
            // matching the order used in serialize.
            return new UserId(dataInput.readUTF(), dataInput.readLong());
        }

        public int fixedSize() {
            return -1;
        }
    }

    public UserId(final String username, final long accountId) {
        this.accountId = accountId;
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public long getAccountId() {
        return accountId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("username", username).add("accountId", accountId).toString();
    }
}
