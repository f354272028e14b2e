/*
 * Stands in for the host application server: the base of a device the host drives. The host
 * (DeviceLifecycle) creates one per device, gives it its id, name and device API, checks its
 * configuration (readAndVerifyConfiguration) and runs execute() on the device's own thread until
 * a stop is requested: the host sets the stop flag and then tells the device (requestStop), which
 * also wakes it from sleep.
 */
package com.brarorex.server.lang.ext.device;

public abstract class ExtDevice {

    private volatile long deviceId;
    private volatile String deviceName = "";
    private volatile ExtDeviceAPI deviceAPI;

    private volatile boolean stopRequested;
    private final Object sleepLock = new Object();
    private boolean wakeUp;

    /** Called by the host once, before anything else: which device this object drives. */
    public void initDevice(long deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The name with the id, for messages. */
    public String getFullDeviceName() {
        return deviceName + " (" + deviceId + ")";
    }

    public ExtDeviceAPI getDeviceAPI() {
        return deviceAPI;
    }

    public void setDeviceAPI(ExtDeviceAPI deviceAPI) {
        this.deviceAPI = deviceAPI;
    }

    /** The configuration check: sets defaults for options left blank, throws on invalid values. */
    public void readAndVerifyConfiguration() {
    }

    /** Runs the device until a stop is requested (the host's device thread). */
    public abstract void execute();

    /** Called by the host when the device's configuration was changed. */
    public void deviceConfigurationChanged() {
        readAndVerifyConfiguration();
        interruptSleep();
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /** Set by the host to stop the device (and by a device that must stop itself). */
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
        if (stopRequested) {
            interruptSleep();
        }
    }

    /** Tells the device that the host stops it; isBeingDeleted: the device is being removed. */
    public void requestStop(boolean isBeingDeleted) {
        interruptSleep();
    }

    /**
     * Waits the given time, or less when woken (interruptSleep). Throws
     * ExtDeviceStopRequestedException when a stop is (or gets) requested.
     */
    public void sleep(long millis) {
        long until = System.currentTimeMillis() + Math.max(0, millis);
        synchronized (sleepLock) {
            long left;
            while (!stopRequested && !wakeUp && (left = until - System.currentTimeMillis()) > 0) {
                try {
                    sleepLock.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new ExtDeviceStopRequestedException("Device thread interrupted: " + getFullDeviceName());
                }
            }
            wakeUp = false;
        }
        if (stopRequested) {
            throw new ExtDeviceStopRequestedException("Stop requested for device " + getFullDeviceName());
        }
    }

    /** Ends the current sleep early (or the next one, when the device is not sleeping). */
    public void interruptSleep() {
        synchronized (sleepLock) {
            wakeUp = true;
            sleepLock.notifyAll();
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getFullDeviceName() + "]";
    }
}
