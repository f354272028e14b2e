/* Stands in for the host application server: the ways a user may log in at a device. */
package com.brarorex.server.lang.ext.device;

import java.util.Set;

public final class AuthenticationOptions {

    private final Set<DeviceAuthMode> modes;
    private final boolean pinRequiredForCard;
    private final boolean pinRequiredForId;
    private final boolean maskIdNumber;

    public AuthenticationOptions(Set<DeviceAuthMode> modes, boolean pinRequiredForCard, boolean pinRequiredForId,
                                 boolean maskIdNumber) {
        this.modes = Set.copyOf(modes);
        this.pinRequiredForCard = pinRequiredForCard;
        this.pinRequiredForId = pinRequiredForId;
        this.maskIdNumber = maskIdNumber;
    }

    public boolean isAllowLoginByUsernamePassword() {
        return modes.contains(DeviceAuthMode.USERNAME);
    }

    public boolean isAllowLoginByCard() {
        return modes.contains(DeviceAuthMode.CARD);
    }

    public boolean isPinRequiredForCard() {
        return pinRequiredForCard;
    }

    public boolean isAllowLoginById() {
        return modes.contains(DeviceAuthMode.ID);
    }

    public boolean isPinRequiredForId() {
        return pinRequiredForId;
    }

    public boolean isEnableGuestAccess() {
        return modes.contains(DeviceAuthMode.GUEST);
    }

    /** The device logs in its configured user without asking. */
    public boolean isEnableAutoLogin() {
        return modes.contains(DeviceAuthMode.AUTO_LOGIN);
    }

    public boolean isEnableGuestAutoLogin() {
        return isEnableAutoLogin() && isEnableGuestAccess();
    }

    public boolean isMaskIdNumber() {
        return maskIdNumber;
    }
}
