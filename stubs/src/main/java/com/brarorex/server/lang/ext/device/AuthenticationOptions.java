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

    // --- konica ---
    @javax.annotation.Nullable
    private String autoLoginUserName;
    private boolean allowSelfAssociationWithCard;

    /** Sets the user automatic and guest login log in, and whether an unknown card may be linked to a user. */
    public AuthenticationOptions withAutoLoginAndCardAssociation(@javax.annotation.Nullable String autoLoginUserName,
                                                                 boolean allowSelfAssociationWithCard) {
        this.autoLoginUserName = autoLoginUserName;
        this.allowSelfAssociationWithCard = allowSelfAssociationWithCard;
        return this;
    }

    /** A user may log in without credentials: automatically, or with the guest access button. */
    public boolean isAllowAutoLogin() {
        return modes.contains(DeviceAuthMode.AUTO_LOGIN) || modes.contains(DeviceAuthMode.GUEST);
    }

    @javax.annotation.Nullable
    public String getAutoLoginUserName() {
        return autoLoginUserName;
    }

    public boolean isAllowSelfAssociationWithCard() {
        return allowSelfAssociationWithCard;
    }

    // --- hp ---
    /** The host's setting of the HP common card reader: off unless the host turns it on. */
    private final HpCommonCardReaderConfig hpCommonCardReaderConfig = new HpCommonCardReaderConfig(false, "");

    /** Whether the host configures HP common card readers, and the card types it sets (comma separated). */
    public record HpCommonCardReaderConfig(boolean enabled, String cardTypes) {
        public boolean isEnabled() {
            return enabled;
        }
    }

    public HpCommonCardReaderConfig getHpCommonCardReaderConfig() {
        return hpCommonCardReaderConfig;
    }

    public String getHpCommonCardReaderConfigAsString() {
        return hpCommonCardReaderConfig.cardTypes();
    }
}
