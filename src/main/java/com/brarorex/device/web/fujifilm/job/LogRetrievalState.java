/*
 * Records where the download of a device's job log last stopped: the log number, the job number
 * within that log, the unique identifier of the device those positions belong to, and the job ids
 * still active. LogRetrievalStateHandler fills this object from the device configuration and
 * writes it back there. isSameDevice lets callers check whether the stored positions still belong
 * to the device that is answering now.
 */
package com.brarorex.device.web.fujifilm.job;

import biz.papercut.pcng.util.ObjectUtils;

import com.google.common.primitives.Ints;
import com.brarorex.device.web.fujifilm.soap.SoapOutbound;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogRetrievalState
{
    private static final Logger logger = LoggerFactory.getLogger(LogRetrievalState.class);

    // Log counter for last log processed
    private Integer lastLogNo;

    /**
     * Kept as text: getLastJobNo parses it, while getLastJobNoStr returns it unchanged.
     */
    private String lastJobNo;

    // unique identifier of device which lastLogNo corresponds to
    private String lastDeviceUniqueIdentifier;

    /**
     * Keeps insertion order and drops duplicates; the handler saves the ids joined by commas in
     * this order.
     */
    private final Set<String> activeJobIds = new LinkedHashSet<>();

    /**
     * Only the identifier is checked, so a state with a device UID but no log number still counts
     * as downloaded.
     */
    public boolean hasDownloadedPreviously()
    {
        return StringUtils.isNotBlank(lastDeviceUniqueIdentifier);
    }

    public void setLastJobLogPosition(final Integer newLogNo, final String newLastJobNo)
    {
        this.lastLogNo = newLogNo;
        this.lastJobNo = newLastJobNo;
    }

    public Optional<Integer> getLastJobNo()
    {
        if (lastJobNo == null) {
            return Optional.empty();
        }
        // Text that is not a number or is outside the int range gives an empty result, for example
        // "12a".
        return Optional.ofNullable(Ints.tryParse(lastJobNo));
    }

    public boolean isSameDevice(final SoapOutbound soapDevice)
    {
        // With no stored identifier the answer is false, even if the device reports none either.
        if (StringUtils.isBlank(lastDeviceUniqueIdentifier)) {
            logger.debug("Identifier not set for device: {}", soapDevice.getDeviceName());
            return false;
        }

        String deviceUID = soapDevice.getDeviceUid();

        boolean same = StringUtils.equals(lastDeviceUniqueIdentifier, deviceUID);

        if (!same) {
            logger.warn("Different identifiers on device: {}. Previous: '{}', New: '{}'",
                soapDevice.getDeviceName(), lastDeviceUniqueIdentifier, deviceUID);
        }

        return same;
    }

    public Set<String> getActiveJobIds()
    {
        // Returns the live set, so callers change this state through it.
        return activeJobIds;
    }

    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this, ObjectUtils.TO_STRING_STYLE);
    }

    public Optional<Integer> getLastLogNo()
    {
        return Optional.ofNullable(this.lastLogNo);
    }

    public void setLastLogNo(final Integer lastLogNo)
    {
        this.lastLogNo = lastLogNo;
    }

    public void setLastJobNo(final String lastJobNo)
    {
        this.lastJobNo = lastJobNo;
    }

    public String getLastDeviceUniqueIdentifier()
    {
        return lastDeviceUniqueIdentifier;
    }

    public void setLastDeviceUniqueIdentifier(final String lastDeviceUniqueIdentifier)
    {
        this.lastDeviceUniqueIdentifier = lastDeviceUniqueIdentifier;
    }

    public Optional<String> getLastJobNoStr() {
        return Optional.ofNullable(this.lastJobNo);
    }

    public void addActiveJobId(final String jobId)
    {
        activeJobIds.add(jobId);
    }
}
