/* Stands in for the host application server: a device type registered with the host. */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.Set;

import javax.annotation.Nullable;

public class ExtDeviceType {

    private final String type;
    private final String displayName;
    private final String configNameSpace;
    private final Class<?> extDeviceClass;
    private final boolean representsPrinterOrMFP;
    @Nullable
    private final String licenseExtraKey;
    private final boolean requiresLicense;
    private final boolean allowSelfAssociationWithCard;
    private final boolean limitColorCopies;
    private final boolean supportsMaskIdNumber;
    private final boolean supportsConfiguringHpCommonCardReader;
    private final boolean needsAdminLogin;
    private final boolean supportsInactivityTimeout;
    private final boolean accountConfirmation;
    private final boolean allowReleaseAll;
    private final boolean allowOnReleaseErrorSupport;
    private final boolean guestAccessAndUserAuthMix;
    private final boolean integratedScanningSupport;
    private final boolean autoReleaseOnly;
    @Nullable
    private final DeviceCreationOptions deviceCreationOptions;
    private final Set<DeviceAuthMode> defaultAuthModes;
    private final Set<DeviceAuthMode> supportedAuthModes;
    private final Set<ExtDeviceFunction> supportedFunctions;

    ExtDeviceType(ExtDeviceTypeBuilder b) {
        this.type = b.type;
        this.displayName = b.displayName;
        this.configNameSpace = b.configNameSpace;
        this.extDeviceClass = b.extDeviceClass;
        this.representsPrinterOrMFP = b.representsPrinterOrMFP;
        this.licenseExtraKey = b.licenseExtraKey;
        this.requiresLicense = b.requiresLicense;
        this.allowSelfAssociationWithCard = b.allowSelfAssociationWithCard;
        this.limitColorCopies = b.limitColorCopies;
        this.supportsMaskIdNumber = b.supportsMaskIdNumber;
        this.supportsConfiguringHpCommonCardReader = b.supportsConfiguringHpCommonCardReader;
        this.needsAdminLogin = b.needsAdminLogin;
        this.supportsInactivityTimeout = b.supportsInactivityTimeout;
        this.accountConfirmation = b.accountConfirmation;
        this.allowReleaseAll = b.allowReleaseAll;
        this.allowOnReleaseErrorSupport = b.allowOnReleaseErrorSupport;
        this.guestAccessAndUserAuthMix = b.guestAccessAndUserAuthMix;
        this.integratedScanningSupport = b.integratedScanningSupport;
        this.autoReleaseOnly = b.autoReleaseOnly;
        this.deviceCreationOptions = b.deviceCreationOptions;
        this.defaultAuthModes = Set.copyOf(b.defaultAuthModes);
        this.supportedAuthModes = Set.copyOf(b.supportedAuthModes);
        this.supportedFunctions = Set.copyOf(b.supportedFunctions);
    }

    /** The type id, e.g. "EXT_CANON". */
    public String getType() {
        return type;
    }

    public Class<?> getExtDeviceClass() {
        return extDeviceClass;
    }

    public boolean isSupportsMaskIdNumber() {
        return supportsMaskIdNumber;
    }

    public boolean isAllowSelfAssociationWithCard() {
        return allowSelfAssociationWithCard;
    }

    public boolean isAccountConfirmation() {
        return accountConfirmation;
    }

    public boolean isAllowReleaseAll() {
        return allowReleaseAll;
    }

    /** How an administrator may create devices of the type; null when the type does not say. */
    @Nullable
    public DeviceCreationOptions getDeviceCreationOptions() {
        return deviceCreationOptions;
    }

    /** Devices of the type release the user's held jobs at login (no release screen). */
    public boolean isAutoReleaseOnly() {
        return autoReleaseOnly;
    }

    @Override
    public String toString() {
        return "ExtDeviceType{" + type + ", " + displayName + ", namespace=" + configNameSpace + ", class="
                + extDeviceClass.getName() + ", functions=" + supportedFunctions + ", authModes=" + supportedAuthModes
                + '}';
    }

    // --- lifecycle ---
    public String getDisplayName() {
        return displayName;
    }

    // --- members added for vendor modules ---

    // --- ricoh ---
    /** How far a device type can send scans as faxes. */
    public enum FaxSupport {
        NO_FAX,
        BASIC_FAX,
        ADVANCED_FAX
    }

    public boolean supportsIntegratedScanning() {
        return integratedScanningSupport;
    }

    // --- fujifilm ---
    /** The namespace of the type's configuration keys, e.g. "fujifilm" for "ext-device.fujifilm.*". */
    public String getConfigNamespace() {
        return configNameSpace;
    }
}
