/*
 * Immutable holder for what is needed to connect to one Ricoh web device: its id, name, hostname
 * and admin credentials, exposed only through getters.
 */
package com.brarorex.device.web.ricoh;

/**
 * Value object that has all the details for a Ricoh ext-device (Web) - to be used to connect to it.
 */
public class RicohDeviceDetails {

    private final long deviceId;
    private final String deviceName;
    private final String hostname;
    private final String adminUser;
    private final String adminPassword;

    public RicohDeviceDetails(final long deviceId, final String deviceName, final String hostname, final String adminUser,
                              final String adminPassword) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.hostname = hostname;
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getHostname() {
        return hostname;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    @Override
    public String toString() {
        // Prints only the id and hostname, leaving out the name and both admin fields, so logging
        // an instance never prints the admin password.
        return "RicohDeviceDetails{" + "deviceId=" + deviceId + ", hostname=" + hostname + '}';
    }
}
