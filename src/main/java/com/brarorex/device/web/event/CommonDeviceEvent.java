/*
 * Holds the one field every device event shares, the final device id, and gives events value
 * equality on that id together with their runtime class. Instances are immutable once built and
 * serializable.
 */
package com.brarorex.device.web.event;

import java.io.Serializable;

/**
 * Base of the events posted on the event bus about a device. Equality is by concrete class and
 * device id; subclasses add their own fields through super.equals and super.hashCode.
 */
public abstract class CommonDeviceEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final long deviceId;

    protected CommonDeviceEvent(final long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // getClass is compared instead of instanceof, so two different event subclasses that both
        // carry id 7 stay unequal, and equals stays symmetric between a parent class and its
        // subclasses.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return deviceId == ((CommonDeviceEvent) o).deviceId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal events always share a device id.
        return Long.hashCode(deviceId);
    }

    @Override
    public String toString() {
        // Uses the runtime class, so a subclass without its own toString prints its own simple
        // name followed by {deviceId=7}.
        return getClass().getSimpleName() + "{deviceId=" + deviceId + '}';
    }
}
