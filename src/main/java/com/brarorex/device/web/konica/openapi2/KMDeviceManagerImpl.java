/*
 * Registry that maps device IDs to KMDeviceImpl instances and runs callbacks against a device or
 * its sessions. newDevice must register an ID before any with* call uses it; otherwise getDevice
 * throws ServiceException. Each with* method looks up the device, calls updateStatus, runs the
 * callback, and calls updateStatus again in a finally block. The map is touched only inside
 * synchronized methods, but the callbacks run outside that lock.
 */
package com.brarorex.device.web.konica.openapi2;

import com.brarorex.device.web.konica.ServiceException;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("konicaMinoltaDeviceManager")
public class KMDeviceManagerImpl implements OpenAPIConstants, KMServiceManager {

    private ExtDeviceAPI extDeviceAPI;

    /**
     * Guarded by this object's monitor; newDevice, removeDevice and getDevice are synchronized to
     * protect it.
     */
    private final Map<Long, KMDeviceImpl> _deviceServices = new HashMap<Long, KMDeviceImpl>();

    @Autowired
    public KMDeviceManagerImpl(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public synchronized DeviceService newDevice(final long deviceID, final String debugName,
            final StatusCallback statusCallback) throws SetupException {
        // Registering the same ID twice is rejected, so a device has to be removed before it can
        // be registered again.
        if (_deviceServices.containsKey(deviceID))
            throw new SetupException("device service already registered: " + deviceID);

        // The manager passes itself in, so the device can reach shared state such as
        // getExtDeviceAPI.
        KMDeviceImpl newDevice = new KMDeviceImpl(this, deviceID, debugName, statusCallback);
        _deviceServices.put(deviceID, newDevice);
        return newDevice;
    }

    @Override
    public synchronized void removeDevice(final long deviceID) throws SetupException {
        // Map.remove returns null when the key is absent, so removing an unknown ID fails instead
        // of passing silently.
        if (_deviceServices.remove(deviceID) == null)
            throw new SetupException("device id not registered: " + deviceID);
    }

    /**
     * The finally block refreshes the status even when the callback throws; the exception still
     * reaches the caller afterwards.
     */
    @Override
    public void withDevice(final long deviceID, final DeviceWrapper wrapper) throws ServiceException {
        KMDeviceImpl deviceService = getDevice(deviceID);
        deviceService.updateStatus();
        try {
            wrapper.run(deviceService);
        } finally {
            deviceService.updateStatus();
        }
    }

    @Override
    public void withUserSession(final long deviceID, final long userID,
            final UserSessionWrapper wrapper) throws ServiceException {
        KMDeviceImpl deviceService = getDevice(deviceID);
        deviceService.updateStatus();
        try {
            // The session is resolved by user ID on the device, not taken from the panel's current
            // user as withCurrentUserSession does.
            wrapper.run(deviceService.getUserSession(userID));
        } finally {
            deviceService.updateStatus();
        }
    }

    @Override
    public void withCurrentUserSession(final long deviceID, final UserSessionWrapper wrapper)
            throws ServiceException {
        KMDeviceImpl deviceService = getDevice(deviceID);
        deviceService.updateStatus();
        try {
            wrapper.run(deviceService.getCurrentPanelUserSession());
        } finally {
            deviceService.updateStatus();
        }
    }

    @Override
    public void withPullPrintSession(final long deviceID, final String sessionID,
            final PullPrintSessionWrapper wrapper) throws ServiceException {
        KMDeviceImpl deviceService = getDevice(deviceID);
        deviceService.updateStatus();
        try {
            // The pull-print session is looked up under the panel's current user session, so only
            // the session ID picks which one.
            wrapper.run(deviceService.getCurrentPanelUserSession()
                    .getPullPrintSession(sessionID));
        } finally {
            deviceService.updateStatus();
        }
    }

    /**
     * Holds the lock only for the map lookup, so a long-running callback does not block
     * registration or removal of other devices.
     */
    private synchronized KMDeviceImpl getDevice(long deviceID) throws ServiceException {
        KMDeviceImpl deviceService = _deviceServices.get(deviceID);
        if (deviceService == null)
            throw new ServiceException("unknown device: " + deviceID);
        return deviceService;
    }

    @Override
    public synchronized ExtDeviceAPI getExtDeviceAPI() {
        return extDeviceAPI;
    }

    /**
     * Synchronized like its getter, so a thread calling getExtDeviceAPI sees the latest value
     * assigned here.
     */
    public synchronized void setExtDeviceAPI(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }
}
