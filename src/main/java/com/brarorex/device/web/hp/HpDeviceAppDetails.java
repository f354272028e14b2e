/*
 * Immutable record of one app found on an HP device: its name, its permission id and whether it is
 * whitelisted. HpOxpAppDetailsLogger reads only the name.
 */
package com.brarorex.device.web.hp;

public class HpDeviceAppDetails {
    private final String appName;
    private final String appPermissionId;
    private final boolean whiteListed;

    public HpDeviceAppDetails(final String appName, final String appPermissionId, final boolean whiteListed) {
        this.appName = appName;
        this.appPermissionId = appPermissionId;
        this.whiteListed = whiteListed;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPermissionId() {
        return appPermissionId;
    }

    public boolean isWhiteListed() {
        return whiteListed;
    }

}
