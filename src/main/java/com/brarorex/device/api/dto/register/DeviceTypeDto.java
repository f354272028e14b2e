/*
 * Describes a device type for registration. Bean Validation checks a required type code, display
 * name and config namespace; the capability flags and string lists beside them are optional. The
 * Boolean flags have no constraints and stay null until set, so readers must handle null apart
 * from false. The list setters copy their input into fresh ArrayLists, but the getters return
 * those same stored lists, so edits made through a getter change this object.
 */
package com.brarorex.device.api.dto.register;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypeDto {
    /**
     * Bean Validation needs type to be non-null and 1 to 20 characters long; an empty string fails
     * the minimum and a 21-character one fails the maximum.
     */
    @NotNull
    @Size(min = 1, max = 20)
    private String type;

    /**
     * The upper bound works out to 510 characters (255 * 2), and the minimum of 1 rejects an empty
     * name.
     */
    @NotNull
    @Size(min = 1, max = 255 * 2)
    private String displayName;

    @NotNull
    private String configNameSpace;

    /**
     * These flags carry no validation. Each stays null when omitted, and the getters return the
     * boxed value, so a null reaches the caller unchanged.
     */
    private Boolean requiresLicense;
    private String licenseExtraKey;
    private Boolean allowSelfAssociationWithCard;
    private Boolean displayOnCreateScreen;
    private Boolean limitColorCopies;
    private Boolean supportsMaskIdNumber;
    private Boolean supportsConfiguringHpCommonCardReader;
    private Boolean needsAdminLogin;
    private Boolean supportsInactivityTimeout;
    private Boolean accountConfirmation;
    private Boolean allowReleaseAll;
    private Boolean allowUserCreation;
    private Boolean allowOnReleaseErrorSupport;
    private Boolean guestAccessAndUserAuthMix;
    /**
     * These lists are filled only through their copying setters; until a setter runs, the getters
     * return null.
     */
    private List<String> supportedFunctions;
    private List<String> supportedAuthModes;
    private List<String> defaultAuthModes;
    private Boolean integratedScanningSupport;

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getConfigNameSpace() {
        return configNameSpace;
    }

    public void setConfigNameSpace(final String configNameSpace) {
        this.configNameSpace = configNameSpace;
    }

    public Boolean getRequiresLicense() {
        return requiresLicense;
    }

    public void setRequiresLicense(final Boolean requiresLicense) {
        this.requiresLicense = requiresLicense;
    }

    public String getLicenseExtraKey() {
        return licenseExtraKey;
    }

    public void setLicenseExtraKey(final String licenseExtraKey) {
        this.licenseExtraKey = licenseExtraKey;
    }

    public Boolean getAllowSelfAssociationWithCard() {
        return allowSelfAssociationWithCard;
    }

    public void setAllowSelfAssociationWithCard(final Boolean allowSelfAssociationWithCard) {
        this.allowSelfAssociationWithCard = allowSelfAssociationWithCard;
    }

    public Boolean getDisplayOnCreateScreen() {
        return displayOnCreateScreen;
    }

    public void setDisplayOnCreateScreen(final Boolean displayOnCreateScreen) {
        this.displayOnCreateScreen = displayOnCreateScreen;
    }

    public Boolean getLimitColorCopies() {
        return limitColorCopies;
    }

    public void setLimitColorCopies(final Boolean limitColorCopies) {
        this.limitColorCopies = limitColorCopies;
    }

    public Boolean getSupportsMaskIdNumber() {
        return supportsMaskIdNumber;
    }

    public void setSupportsMaskIdNumber(final Boolean supportsMaskIdNumber) {
        this.supportsMaskIdNumber = supportsMaskIdNumber;
    }

    public Boolean getSupportsConfiguringHpCommonCardReader() {
        return supportsConfiguringHpCommonCardReader;
    }

    public void setSupportsConfiguringHpCommonCardReader(final Boolean supportsConfiguringHpCommonCardReader) {
        this.supportsConfiguringHpCommonCardReader = supportsConfiguringHpCommonCardReader;
    }

    public Boolean getNeedsAdminLogin() {
        return needsAdminLogin;
    }

    public void setNeedsAdminLogin(final Boolean needsAdminLogin) {
        this.needsAdminLogin = needsAdminLogin;
    }

    public Boolean getSupportsInactivityTimeout() {
        return supportsInactivityTimeout;
    }

    public void setSupportsInactivityTimeout(final Boolean supportsInactivityTimeout) {
        this.supportsInactivityTimeout = supportsInactivityTimeout;
    }

    public Boolean getAccountConfirmation() {
        return accountConfirmation;
    }

    public void setAccountConfirmation(final Boolean accountConfirmation) {
        this.accountConfirmation = accountConfirmation;
    }

    public Boolean getAllowReleaseAll() {
        return allowReleaseAll;
    }

    public void setAllowReleaseAll(final Boolean allowReleaseAll) {
        this.allowReleaseAll = allowReleaseAll;
    }

    public Boolean getAllowUserCreation() {
        return allowUserCreation;
    }

    public void setAllowUserCreation(final Boolean allowUserCreation) {
        this.allowUserCreation = allowUserCreation;
    }

    public Boolean getAllowOnReleaseErrorSupport() {
        return allowOnReleaseErrorSupport;
    }

    public void setAllowOnReleaseErrorSupport(final Boolean allowOnReleaseErrorSupport) {
        this.allowOnReleaseErrorSupport = allowOnReleaseErrorSupport;
    }

    public Boolean getGuestAccessAndUserAuthMix() {
        return guestAccessAndUserAuthMix;
    }

    public void setGuestAccessAndUserAuthMix(final Boolean guestAccessAndUserAuthMix) {
        this.guestAccessAndUserAuthMix = guestAccessAndUserAuthMix;
    }

    public List<String> getSupportedFunctions() {
        return supportedFunctions;
    }

    public void setSupportedFunctions(final List<String> supportedFunctions) {
        // Copying into a new ArrayList detaches this DTO from the caller's list. A null argument
        // makes the ArrayList constructor throw NullPointerException, so this setter cannot clear
        // the field.
        this.supportedFunctions = new ArrayList<>(supportedFunctions);
    }

    public List<String> getSupportedAuthModes() {
        return supportedAuthModes;
    }

    public void setSupportedAuthModes(final List<String> supportedAuthModes) {
        // This follows the same copy rule as supportedFunctions: later changes to the passed list
        // are not seen here, but the returned list is the stored one.
        this.supportedAuthModes = new ArrayList<>(supportedAuthModes);
    }

    public List<String> getDefaultAuthModes() {
        return defaultAuthModes;
    }

    public void setDefaultAuthModes(final List<String> defaultAuthModes) {
        // Default modes are copied the same way, and nothing here checks that they appear among
        // supportedAuthModes.
        this.defaultAuthModes = new ArrayList<>(defaultAuthModes);
    }

    public Boolean getIntegratedScanningSupport() {
        return integratedScanningSupport;
    }

    /**
     * Like the other flags, a null value is accepted and stored as given.
     */
    public void setIntegratedScanningSupport(final Boolean integratedScanningSupport) {
        this.integratedScanningSupport = integratedScanningSupport;
    }
}
