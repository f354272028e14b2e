/*
 * Wraps a user name as a value key: equality, hashing and ordering all use the name. A nested
 * MapDB serializer writes and reads the key as one modified-UTF string. Standard Java
 * serialization is a separate path that does not go through it.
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
 * Serializable user identifier, compared and matched by user name.
 */
public class DeviceUserName implements Serializable, Comparable<DeviceUserName> {

    private static final long serialVersionUID = 717648419460731606L;

    private final String username;

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof DeviceUserName) {
            final DeviceUserName other = (DeviceUserName) o;
            // Objects.equals lets two instances whose names are both null match each other.
            return Objects.equals(username, other.username);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(username);
    }

    @Override
    public int compareTo(final DeviceUserName id) {
        // Calls compareTo on this instance's name, so that name must be non-null or a
        // NullPointerException follows.
        return ComparisonChain.start().compare(username, id.username).result();
    }

    /**
     * A class serializer specific to {@link DeviceUserName}.
     */
    public static class UserIdSerializer implements Serializer<DeviceUserName>, Serializable {

        private static final long serialVersionUID = 6730257717766704549L;

        @Override
        public void serialize(final DataOutput dataOutput, final DeviceUserName userId) throws IOException {
            // DataOutput.writeUTF throws on a null name, and also on a name whose modified-UTF
            // encoding is longer than 65535 bytes.
            dataOutput.writeUTF(userId.username);
        }

        @Override
        public DeviceUserName deserialize(final DataInput dataInput, final int available) throws IOException {
            return new DeviceUserName(dataInput.readUTF());
        }

        /**
         * Record length varies with the name, so the serializer reports no fixed size.
         */
        public int fixedSize() {
            return -1;
        }
    }

    public DeviceUserName(final String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("username", username).toString();
    }
}
