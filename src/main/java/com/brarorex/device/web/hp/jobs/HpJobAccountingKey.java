/*
 * Composite key of job ID and device ID under which a job's accounting details are stored. equals,
 * hashCode and compareTo all use both fields; ordering is by job ID first and device ID second, so
 * ("a", 2) sorts before ("b", 1). The nested serializer writes the job ID as modified UTF followed
 * by the device ID as a long.
 */
package com.brarorex.device.web.hp.jobs;

import com.google.common.collect.ComparisonChain;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

import org.mapdb.Serializer;

public final class HpJobAccountingKey implements Serializable, Comparable<HpJobAccountingKey> {
    private static final long serialVersionUID = 1426876477106312595L;
    private final String jobId;
    private final long deviceId;

    /**
     * Package-private, so keys are built only by code in this package, such as the job store.
     */
    HpJobAccountingKey(String jobId, long deviceId) {
        this.jobId = jobId;
        this.deviceId = deviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HpJobAccountingKey that = (HpJobAccountingKey) o;
        return deviceId == that.deviceId && Objects.equals(jobId, that.jobId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, deviceId);
    }

    @Override
    public int compareTo(HpJobAccountingKey key) {
        return ComparisonChain.start().compare(jobId, key.jobId).compare(deviceId, key.deviceId).result();
    }

    @Override
    public String toString() {
        return "HpJobAccountingKey{" +
                "jobId='" + jobId + '\'' +
                ", deviceId=" + deviceId +
                '}';
    }

    public static class HpJobAccountingKeySerializer implements Serializer<HpJobAccountingKey>, Serializable {
        private static final long serialVersionUID = 6702826691728480710L;

        @Override
        public void serialize(final DataOutput dataOutput, final HpJobAccountingKey key) throws IOException {
            // The field order here must match deserialize: job ID first, device ID second.
            dataOutput.writeUTF(key.jobId);
            dataOutput.writeLong(key.deviceId);
        }

        @Override
        public HpJobAccountingKey deserialize(final DataInput dataInput, final int available) throws IOException {
            return new HpJobAccountingKey(dataInput.readUTF(), dataInput.readLong());
        }

        /**
         * -1 marks a key of no fixed length, because the job ID string varies in size.
         */
        public int fixedSize() {
            return -1;
        }
    }
}
