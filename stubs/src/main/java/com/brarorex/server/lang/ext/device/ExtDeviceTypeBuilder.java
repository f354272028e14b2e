/* Stands in for the host application server: builds the description of a device type that the host registers. */
package com.brarorex.server.lang.ext.device;

import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

public class ExtDeviceTypeBuilder {

    String type;
    String displayName;
    String configNameSpace;
    Class<?> extDeviceClass;
    boolean representsPrinterOrMFP;
    @Nullable
    String licenseExtraKey;
    boolean requiresLicense;
    boolean allowSelfAssociationWithCard;
    boolean limitColorCopies;
    boolean supportsMaskIdNumber;
    boolean supportsConfiguringHpCommonCardReader;
    boolean needsAdminLogin;
    boolean supportsInactivityTimeout;
    boolean accountConfirmation;
    boolean allowReleaseAll;
    boolean allowOnReleaseErrorSupport;
    boolean guestAccessAndUserAuthMix;
    boolean integratedScanningSupport;
    @Nullable
    DeviceCreationOptions deviceCreationOptions;
    Set<DeviceAuthMode> defaultAuthModes = EnumSet.noneOf(DeviceAuthMode.class);
    Set<DeviceAuthMode> supportedAuthModes = EnumSet.noneOf(DeviceAuthMode.class);
    Set<ExtDeviceFunction> supportedFunctions = EnumSet.noneOf(ExtDeviceFunction.class);

    public ExtDeviceTypeBuilder setType(String type) {
        this.type = type;
        return this;
    }

    public ExtDeviceTypeBuilder setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public ExtDeviceTypeBuilder setConfigNameSpace(String configNameSpace) {
        this.configNameSpace = configNameSpace;
        return this;
    }

    /** The class the host creates for each device of the type. */
    public ExtDeviceTypeBuilder setExtDeviceClass(Class<?> extDeviceClass) {
        this.extDeviceClass = extDeviceClass;
        return this;
    }

    public ExtDeviceTypeBuilder setRepresentsPrinterOrMFP(boolean representsPrinterOrMFP) {
        this.representsPrinterOrMFP = representsPrinterOrMFP;
        return this;
    }

    public ExtDeviceTypeBuilder setLicenseExtraKey(String licenseExtraKey) {
        this.licenseExtraKey = licenseExtraKey;
        return this;
    }

    public ExtDeviceTypeBuilder setRequiresLicense(boolean requiresLicense) {
        this.requiresLicense = requiresLicense;
        return this;
    }

    public ExtDeviceTypeBuilder setAllowSelfAssociationWithCard(boolean allowSelfAssociationWithCard) {
        this.allowSelfAssociationWithCard = allowSelfAssociationWithCard;
        return this;
    }

    public ExtDeviceTypeBuilder setLimitColorCopies(boolean limitColorCopies) {
        this.limitColorCopies = limitColorCopies;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsMaskIdNumber(boolean supportsMaskIdNumber) {
        this.supportsMaskIdNumber = supportsMaskIdNumber;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsConfiguringHpCommonCardReader(boolean supportsConfiguringHpCommonCardReader) {
        this.supportsConfiguringHpCommonCardReader = supportsConfiguringHpCommonCardReader;
        return this;
    }

    public ExtDeviceTypeBuilder setNeedsAdminLogin(boolean needsAdminLogin) {
        this.needsAdminLogin = needsAdminLogin;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsInactivityTimeout(boolean supportsInactivityTimeout) {
        this.supportsInactivityTimeout = supportsInactivityTimeout;
        return this;
    }

    public ExtDeviceTypeBuilder setAccountConfirmation(boolean accountConfirmation) {
        this.accountConfirmation = accountConfirmation;
        return this;
    }

    public ExtDeviceTypeBuilder setAllowReleaseAll(boolean allowReleaseAll) {
        this.allowReleaseAll = allowReleaseAll;
        return this;
    }

    public ExtDeviceTypeBuilder setAllowOnReleaseErrorSupport(boolean allowOnReleaseErrorSupport) {
        this.allowOnReleaseErrorSupport = allowOnReleaseErrorSupport;
        return this;
    }

    public ExtDeviceTypeBuilder setGuestAccessAndUserAuthMix(boolean guestAccessAndUserAuthMix) {
        this.guestAccessAndUserAuthMix = guestAccessAndUserAuthMix;
        return this;
    }

    public ExtDeviceTypeBuilder setIntegratedScanningSupport(boolean integratedScanningSupport) {
        this.integratedScanningSupport = integratedScanningSupport;
        return this;
    }

    public ExtDeviceTypeBuilder setDeviceCreationOptions(DeviceCreationOptions deviceCreationOptions) {
        this.deviceCreationOptions = deviceCreationOptions;
        return this;
    }

    public ExtDeviceTypeBuilder setDefaultAuthModes(Set<DeviceAuthMode> defaultAuthModes) {
        this.defaultAuthModes = copy(defaultAuthModes, DeviceAuthMode.class);
        return this;
    }

    public ExtDeviceTypeBuilder setSupportedAuthModes(Set<DeviceAuthMode> supportedAuthModes) {
        this.supportedAuthModes = copy(supportedAuthModes, DeviceAuthMode.class);
        return this;
    }

    public ExtDeviceTypeBuilder setSupportedFunctions(Set<ExtDeviceFunction> supportedFunctions) {
        this.supportedFunctions = copy(supportedFunctions, ExtDeviceFunction.class);
        return this;
    }

    private static <E extends Enum<E>> Set<E> copy(Set<E> values, Class<E> type) {
        return values.isEmpty() ? EnumSet.noneOf(type) : EnumSet.copyOf(values);
    }

    /** IllegalStateException when the type id, display name or device class is missing. */
    public ExtDeviceType create() {
        if (type == null || type.isBlank() || displayName == null || extDeviceClass == null) {
            throw new IllegalStateException("A device type needs a type id, a display name and a device class");
        }
        return new ExtDeviceType(this);
    }

    // --- members added for vendor modules ---

    // --- ricoh ---
    /** Every way of logging in. */
    public static final Set<DeviceAuthMode> AUTH_ALL = EnumSet.allOf(DeviceAuthMode.class);
    /** The functions of a printer without scanner: copying is tracked, jobs are released. */
    public static final Set<ExtDeviceFunction> RELEASE_FUNCS = EnumSet.of(ExtDeviceFunction.COPIER, ExtDeviceFunction.RELEASE);

    @Nullable
    String customCreationMessageKey;
    boolean supportsAutoLogin;
    boolean swipeLogoutSupport;
    boolean clearLoginOnTxnCompletion;
    ExtDeviceType.FaxSupport scanToFaxSupport = ExtDeviceType.FaxSupport.NO_FAX;
    boolean languageSelectionSupport;
    boolean supportsStaging;
    boolean supportsUiTheme;

    public ExtDeviceTypeBuilder addSupportedFunction(ExtDeviceFunction function) {
        supportedFunctions.add(function);
        return this;
    }

    /** The message key of what the administrator is told when a device of the type is created. */
    public ExtDeviceTypeBuilder setCustomCreationMessageKey(String customCreationMessageKey) {
        this.customCreationMessageKey = customCreationMessageKey;
        return this;
    }

    public ExtDeviceTypeBuilder addSupportsAutoLogin() {
        this.supportsAutoLogin = true;
        return this;
    }

    public ExtDeviceTypeBuilder setSwipeLogoutSupport(boolean swipeLogoutSupport) {
        this.swipeLogoutSupport = swipeLogoutSupport;
        return this;
    }

    public ExtDeviceTypeBuilder setClearLoginOnTxnCompletion(boolean clearLoginOnTxnCompletion) {
        this.clearLoginOnTxnCompletion = clearLoginOnTxnCompletion;
        return this;
    }

    public ExtDeviceTypeBuilder setScanToFaxSupport(ExtDeviceType.FaxSupport scanToFaxSupport) {
        this.scanToFaxSupport = scanToFaxSupport;
        return this;
    }

    public ExtDeviceTypeBuilder setLanguageSelectionSupport(boolean languageSelectionSupport) {
        this.languageSelectionSupport = languageSelectionSupport;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsStaging(boolean supportsStaging) {
        this.supportsStaging = supportsStaging;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsUiTheme(boolean supportsUiTheme) {
        this.supportsUiTheme = supportsUiTheme;
        return this;
    }

    // --- canon ---
    /** Logging in by username or by card. */
    public static final Set<DeviceAuthMode> AUTH_USERNAME_AND_CARD = EnumSet.of(DeviceAuthMode.USERNAME, DeviceAuthMode.CARD);

    // --- sharp ---
    /** Whether an administrator may log in at devices of the type. */
    boolean supportsAdminLogin;

    public ExtDeviceTypeBuilder setSupportsAdminLogin(boolean supportsAdminLogin) {
        this.supportsAdminLogin = supportsAdminLogin;
        return this;
    }

    // --- fujifilm ---
    /** Whether user groups may be exempted from entering a PIN after a card or an ID number. */
    boolean supportsCardPINExemptGroups;
    boolean supportsIdPINExemptGroups;

    public ExtDeviceTypeBuilder setSupportsCardPINExemptGroups(boolean supportsCardPINExemptGroups) {
        this.supportsCardPINExemptGroups = supportsCardPINExemptGroups;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsIdPINExemptGroups(boolean supportsIdPINExemptGroups) {
        this.supportsIdPINExemptGroups = supportsIdPINExemptGroups;
        return this;
    }

    // --- konica ---
    /** The version of the integration the type was certified with. */
    @Nullable
    String certificationVersion;
    /** The host version from which devices of the type are no longer supported. */
    @Nullable
    com.github.zafarkhaja.semver.Version endOfLifeVersion;

    public ExtDeviceTypeBuilder setCertificationVersion(String certificationVersion) {
        this.certificationVersion = certificationVersion;
        return this;
    }

    public ExtDeviceTypeBuilder setEndOfLifeVersion(com.github.zafarkhaja.semver.Version endOfLifeVersion) {
        this.endOfLifeVersion = endOfLifeVersion;
        return this;
    }
    /** The type's three network card reader options, as the type gives them. */
    final java.util.List<Boolean> networkCardReaderOptions = new java.util.ArrayList<>(java.util.List.of(false, false, false));

    public ExtDeviceTypeBuilder setNetworkCardReaderOptions(boolean first, boolean second, boolean third) {
        networkCardReaderOptions.clear();
        networkCardReaderOptions.addAll(java.util.List.of(first, second, third));
        return this;
    }

    // --- hp ---
    public static final Set<DeviceAuthMode> AUTH_USERNAME_ONLY = EnumSet.of(DeviceAuthMode.USERNAME);
    public static final Set<DeviceAuthMode> AUTH_CARD_ONLY = EnumSet.of(DeviceAuthMode.CARD);
    /** The device only releases jobs automatically at login (no release screen). */
    boolean autoReleaseOnly;

    public ExtDeviceTypeBuilder setAutoReleaseOnly(boolean autoReleaseOnly) {
        this.autoReleaseOnly = autoReleaseOnly;
        return this;
    }

    /** Whether a card login may ask for a PIN, an id login may, and new devices ask for one at first. */
    boolean supportsCardPIN = true;
    boolean supportsIdPIN = true;
    boolean defaultAuthRequirePIN;

    public ExtDeviceTypeBuilder setSupportsCardPIN(boolean supportsCardPIN) {
        this.supportsCardPIN = supportsCardPIN;
        return this;
    }

    public ExtDeviceTypeBuilder setSupportsIDPIN(boolean supportsIdPIN) {
        this.supportsIdPIN = supportsIdPIN;
        return this;
    }

    public ExtDeviceTypeBuilder setDefaultAuthRequirePIN(boolean defaultAuthRequirePIN) {
        this.defaultAuthRequirePIN = defaultAuthRequirePIN;
        return this;
    }

    /** A builder with the same settings, for a device type that differs in a few of them. */
    @Override
    public ExtDeviceTypeBuilder clone() {
        ExtDeviceTypeBuilder copy = new ExtDeviceTypeBuilder();
        for (java.lang.reflect.Field field : ExtDeviceTypeBuilder.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)) {
                try {
                    field.set(copy, field.get(this));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot copy " + field.getName(), e);
                }
            }
        }
        return copy;
    }
}
