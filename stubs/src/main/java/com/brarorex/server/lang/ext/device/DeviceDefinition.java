/* Stands in for the host application server: a device as the host defines it (id, address, type). */
package com.brarorex.server.lang.ext.device;

public final class DeviceDefinition {

    private final long deviceId;
    private final String deviceName;
    private final String hostName;
    private final String deviceTypeType;
    private final String deviceTypeDisplayName;

    public DeviceDefinition(long deviceId, String deviceName, String hostName, String deviceTypeType,
                            String deviceTypeDisplayName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.hostName = hostName;
        this.deviceTypeType = deviceTypeType;
        this.deviceTypeDisplayName = deviceTypeDisplayName;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The printer's network address (device config "system.hostname"). */
    public String getHostName() {
        return hostName;
    }

    /** The device type id, e.g. "EXT_RICOH_V2". */
    public String getDeviceTypeType() {
        return deviceTypeType;
    }

    public String getDeviceTypeDisplayName() {
        return deviceTypeDisplayName;
    }
}
