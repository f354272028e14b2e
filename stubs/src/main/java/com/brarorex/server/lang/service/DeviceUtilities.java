/*
 * Stands in for the host application server: the host's record of a device as a printer object
 * (its attributes are the device config values of the host data).
 */
package com.brarorex.server.lang.service;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.ext.device.DeviceDefinition;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;

import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import javax.annotation.Nullable;

public class DeviceUtilities {

    private final HostData data;
    private final ExtDeviceTypeRegistry registry;

    public DeviceUtilities(HostData data, ExtDeviceTypeRegistry registry) {
        this.data = data;
        this.registry = registry;
    }

    private HostData.DeviceData device(long deviceId) {
        HostData.DeviceData device = data.findDevice(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("Unknown device " + deviceId);
        }
        return device;
    }

    /** Null for a device the host does not have. */
    @Nullable
    public DeviceDefinition getExtDeviceDefinition(long deviceId) {
        HostData.DeviceData device = data.findDevice(deviceId);
        if (device == null) {
            return null;
        }
        ExtDeviceType type = registry.getExtDeviceType(device.type);
        return new DeviceDefinition(device.id, device.name, data.deviceConfig(device, "system.hostname"), device.type,
                type == null ? device.type : type.getDisplayName());
    }

    public boolean isPrinter(long deviceId) {
        return data.findDevice(deviceId) != null;
    }

    /** The device's own value of the attribute; null when it has none. */
    @Nullable
    public String getPrinterAttributeString(long deviceId, String name) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            return device.config.get(name);
        }
    }

    public void setPrinterAttributeString(long deviceId, String name, String value) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            device.config.put(name, value);
        }
    }

    /** Throws when the device does not have the attribute. */
    public void removePrinterAttribute(long deviceId, String name) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            if (device.config.remove(name) == null) {
                throw new IllegalArgumentException("Device " + deviceId + " has no attribute " + name);
            }
        }
    }

    public void removePrinterAttributeIfExist(long deviceId, String name) {
        HostData.DeviceData device = device(deviceId);
        synchronized (device) {
            device.config.remove(name);
        }
    }

    public String getRegisteredDeviceTypeType(long deviceId) {
        return device(deviceId).type;
    }

    public String getRegisteredDeviceTypeDisplayName(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        ExtDeviceType type = registry.getExtDeviceType(device.type);
        return type == null ? device.type : type.getDisplayName();
    }

    /** Null when the host data does not say. */
    @Nullable
    public Date getPrinterCreatedDate(long deviceId) {
        String created = device(deviceId).created;
        return created == null || created.isBlank() ? null : Date.from(Instant.parse(created));
    }

    /** The device's state in a few words: its error when it is in one, else the status it reported. */
    public String getDeviceStatusShortDisplayString(long deviceId, Locale locale) {
        HostData.DeviceData device = device(deviceId);
        if (!"OK".equals(device.status)) {
            return "Error: " + device.status;
        }
        return device.statusText.isBlank() ? "OK" : device.statusText;
    }

    public String getPrinterObjectToString(long deviceId) {
        HostData.DeviceData device = device(deviceId);
        return "Device[id=" + device.id + ", name=" + device.name + ", type=" + device.type + "]";
    }
}
