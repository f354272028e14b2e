/*
 * Immutable holder for one device's identity, network host, admin credentials and the retry
 * settings for getting an exclusive session; every value is set once in the constructor and only
 * read through the getters.
 */
package com.brarorex.device.web.fujifilm;

public class FujiFilmExtDeviceAdminDetails {

    private final long deviceId;
    private final String devicename;
    private final String hostname;
    private final String adminUser;
    private final String adminPassword;
    /**
     * Number of attempts at an exclusive session, paired with the pause value below; nothing here
     * checks either value for zero or a negative number.
     */
    private final int exclusiveSessionTries;
    private final int exclusiveSessionTriesSleep;

    public FujiFilmExtDeviceAdminDetails(long deviceId, String devicename, String hostname, String adminUser, String adminPassword, int exclusiveSessionTries, int exclusiveSessionTriesSleep) {
        this.deviceId = deviceId;
        this.devicename = devicename;
        this.hostname = hostname;
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        this.exclusiveSessionTries = exclusiveSessionTries;
        this.exclusiveSessionTriesSleep = exclusiveSessionTriesSleep;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public String getDevicename() {
        return devicename;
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

    public int getExclusiveSessionTries() {
        return exclusiveSessionTries;
    }

    public int getExclusiveSessionTriesSleep() {
        return exclusiveSessionTriesSleep;
    }

    @Override
    public String toString() {
        // Only the id, the host and both retry values go into the text; the name, admin user and
        // password are left out, so a new field appears here only if it is added by hand.
        return "FujiFilmExtDeviceAdminDetails{" +
                "deviceId=" + deviceId +
                ", hostname=" + hostname +
                ", exclusiveSessionTries=" + exclusiveSessionTries +
                ", exclusiveSessionTriesSleep=" + exclusiveSessionTriesSleep +
                '}';
    }
}
