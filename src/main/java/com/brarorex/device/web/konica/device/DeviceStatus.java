/*
 * Keeps a device's latest internal status, external status and in-use flag, and after each change
 * pushes them through the device API as one line: the internal status, then the external status in
 * parentheses when it is not empty, such as "Ready (Printing)". The update methods are
 * synchronized, so each change and its push run together, and null statuses become empty strings.
 */
package com.brarorex.device.web.konica.device;

import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDevice;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceStatus implements KMDeviceManager.StatusCallback {
    private static final Logger logger = LoggerFactory.getLogger(DeviceStatus.class);
    private final KMExtDevice kmExtDevice;

    private String internalStatus = "";
    private String externalStatus = "";
    private boolean inUse;

    public DeviceStatus(KMExtDevice kmExtDevice) {
        this.kmExtDevice = kmExtDevice;
    }


    @Override
    public synchronized void updateInternal(final String status) {
        internalStatus = StringUtils.trimToEmpty(status);
        update();
    }

    @Override
    public synchronized void updateExternalStatus(final String status, boolean inUse) {
        externalStatus = StringUtils.trimToEmpty(status);
        this.inUse = inUse;
        update();
    }
    /**
     * Records the error on the device first, then pushes the same text as the internal status.
     */
    public synchronized void updateInternalError(final String status) {
        kmExtDevice.setDeviceError(status);
        updateInternal(status);
    }


    public void update(){

        try {
            String s = StringUtils.isEmpty(externalStatus)?"":" ("+externalStatus+")";
            kmExtDevice.getDeviceAPI().updateDeviceStatus(kmExtDevice.getDeviceId(), inUse, internalStatus + s);
        } catch (Exception ex) {
            // Exceptions from the push are logged here rather than thrown, so callers see no
            // exception from a failed status report.
            logger.error("error updating device status: {}", ex.getMessage(), ex);
        }

    }

}
