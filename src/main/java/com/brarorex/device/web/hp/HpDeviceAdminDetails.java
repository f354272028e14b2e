/*
 * Immutable holder for the connection and admin login details of one HP device. All fields are
 * final and are set only in the constructor.
 */
package com.brarorex.device.web.hp;

public class HpDeviceAdminDetails {
    private final long deviceId;
    private final String hostname;
    private final String adminPassword;
    /**
     * A signed short holds only up to 32767, so a port such as 50000 would read back as -15536.
     */
    private final short discoveryTreePort;
    private final boolean useSsl;

    public HpDeviceAdminDetails(final long deviceId, final String hostname, final String adminPassword,
                                final short discoveryTreePort, final boolean useSsl) {
        this.deviceId = deviceId;
        this.hostname = hostname;
        this.adminPassword = adminPassword;
        this.discoveryTreePort = discoveryTreePort;
        this.useSsl = useSsl;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getHostname() {
        return hostname;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public short getDiscoveryTreePort() {
        return discoveryTreePort;
    }

    public boolean isUseSsl() {
        return useSsl;
    }

    @Override
    public String toString() {
        // The admin password is left out, so logging this object does not print it.
        return "HpExtDeviceAdminDetails{" +
                "deviceId=" + deviceId +
                ", hostname=" + hostname +
                ", discoveryTreePort=" + discoveryTreePort +
                ", userSsl=" + useSsl +
                '}';
    }
}
