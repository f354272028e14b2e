/*
 * Describes a device type: a short type id, a display name and a config namespace, which are
 * required under Bean Validation, plus optional capability flags and three string lists. The flags
 * use the Boolean wrapper, so each can be null when not supplied, which is not the same as false.
 * The list setters store a fresh ArrayList copy, so later edits to the caller's list do not reach
 * this object. The getters return the stored list itself.
 */
package com.brarorex.device.api.dto.register;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class DeviceTypeDto {

  /**
   * When validated, the value must be non-null and 1 to 20 characters long; an empty string or a
   * 21-character type fails.
   */
  @NotNull
  @Size(min = 1, max = 20)
  private String type;

  /**
   * When validated, the value must be non-null and 1 to 510 characters long.
   */
  @NotNull
  @Size(min = 1, max = 510)
  private String displayName;

  /**
   * Required, but no length limit applies to it here.
   */
  @NotNull
  private String configNameSpace;

  /**
   * None of the flags from here down has a constraint; each stays null until its setter runs.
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
   * The three lists start as null and stay null until their setters are called, so callers must
   * handle a null getter result.
   */
  private List<String> supportedFunctions;
  private List<String> supportedAuthModes;
  private List<String> defaultAuthModes;
  /**
   * Like the flags above, this can be null and has no constraint.
   */
  private Boolean integratedScanningSupport;



  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getConfigNameSpace() {
    return configNameSpace;
  }

  public void setConfigNameSpace(String configNameSpace) {
    this.configNameSpace = configNameSpace;
  }

  /**
   * Returns the wrapper as stored; testing it directly in an if statement throws
   * NullPointerException when it was never set, because of auto-unboxing.
   */
  public Boolean getRequiresLicense() {
    return requiresLicense;
  }

  public void setRequiresLicense(Boolean requiresLicense) {
    this.requiresLicense = requiresLicense;
  }

  public String getLicenseExtraKey() {
    return licenseExtraKey;
  }

  public void setLicenseExtraKey(String licenseExtraKey) {
    this.licenseExtraKey = licenseExtraKey;
  }

  public Boolean getAllowSelfAssociationWithCard() {
    return allowSelfAssociationWithCard;
  }

  public void setAllowSelfAssociationWithCard(
      Boolean allowSelfAssociationWithCard) {
    this.allowSelfAssociationWithCard = allowSelfAssociationWithCard;
  }

  public Boolean getDisplayOnCreateScreen() {
    return displayOnCreateScreen;
  }

  public void setDisplayOnCreateScreen(Boolean displayOnCreateScreen) {
    this.displayOnCreateScreen = displayOnCreateScreen;
  }

  public Boolean getLimitColorCopies() {
    return limitColorCopies;
  }

  public void setLimitColorCopies(Boolean limitColorCopies) {
    this.limitColorCopies = limitColorCopies;
  }

  public Boolean getSupportsMaskIdNumber() {
    return supportsMaskIdNumber;
  }

  public void setSupportsMaskIdNumber(Boolean supportsMaskIdNumber) {
    this.supportsMaskIdNumber = supportsMaskIdNumber;
  }

  public Boolean getSupportsConfiguringHpCommonCardReader() {
    return supportsConfiguringHpCommonCardReader;
  }

  public void setSupportsConfiguringHpCommonCardReader(
      Boolean supportsConfiguringHpCommonCardReader) {
    this.supportsConfiguringHpCommonCardReader = supportsConfiguringHpCommonCardReader;
  }

  public Boolean getNeedsAdminLogin() {
    return needsAdminLogin;
  }

  public void setNeedsAdminLogin(Boolean needsAdminLogin) {
    this.needsAdminLogin = needsAdminLogin;
  }

  public Boolean getSupportsInactivityTimeout() {
    return supportsInactivityTimeout;
  }

  public void setSupportsInactivityTimeout(Boolean supportsInactivityTimeout) {
    this.supportsInactivityTimeout = supportsInactivityTimeout;
  }

  public Boolean getAccountConfirmation() {
    return accountConfirmation;
  }

  public void setAccountConfirmation(Boolean accountConfirmation) {
    this.accountConfirmation = accountConfirmation;
  }

  public Boolean getAllowReleaseAll() {
    return allowReleaseAll;
  }

  public void setAllowReleaseAll(Boolean allowReleaseAll) {
    this.allowReleaseAll = allowReleaseAll;
  }

  public Boolean getAllowUserCreation() {
    return allowUserCreation;
  }

  public void setAllowUserCreation(Boolean allowUserCreation) {
    this.allowUserCreation = allowUserCreation;
  }

  public Boolean getAllowOnReleaseErrorSupport() {
    return allowOnReleaseErrorSupport;
  }

  public void setAllowOnReleaseErrorSupport(Boolean allowOnReleaseErrorSupport) {
    this.allowOnReleaseErrorSupport = allowOnReleaseErrorSupport;
  }

  public Boolean getGuestAccessAndUserAuthMix() {
    return guestAccessAndUserAuthMix;
  }

  public void setGuestAccessAndUserAuthMix(Boolean guestAccessAndUserAuthMix) {
    this.guestAccessAndUserAuthMix = guestAccessAndUserAuthMix;
  }

  /**
   * Returns the stored copy directly, so a caller that modifies the result changes this object's
   * state.
   */
  public List<String> getSupportedFunctions() {
    return supportedFunctions;
  }

  /**
   * Copies the argument into a new ArrayList; a null argument makes that constructor throw
   * NullPointerException, while an empty list stores an empty copy.
   */
  public void setSupportedFunctions(List<String> supportedFunctions) {
    this.supportedFunctions = new ArrayList<>(supportedFunctions);
  }

  public List<String> getSupportedAuthModes() {
    return supportedAuthModes;
  }

  /**
   * Follows the same copy rule as setSupportedFunctions, including the throw on null.
   */
  public void setSupportedAuthModes(List<String> supportedAuthModes) {
    this.supportedAuthModes = new ArrayList<>(supportedAuthModes);
  }

  public List<String> getDefaultAuthModes() {
    return defaultAuthModes;
  }

  /**
   * Follows the same copy rule as setSupportedFunctions, so later edits to the caller's list are
   * not seen here.
   */
  public void setDefaultAuthModes(List<String> defaultAuthModes) {
    this.defaultAuthModes = new ArrayList<>(defaultAuthModes);
  }

  public Boolean getIntegratedScanningSupport() {
    return integratedScanningSupport;
  }

  public void setIntegratedScanningSupport(Boolean integratedScanningSupport) {
    this.integratedScanningSupport = integratedScanningSupport;
  }

}
