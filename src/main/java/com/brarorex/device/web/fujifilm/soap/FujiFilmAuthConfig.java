/*
 * A mutable holder for a device's authentication and accounting settings, filled through setters
 * and read through getters. Every field uses a String or wrapper type, so each can be null, which
 * is distinct from false, zero or an empty string. Setters store what they are given without
 * checks or conversion. toString prints every field by reflection.
 */
package com.brarorex.device.web.fujifilm.soap;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class FujiFilmAuthConfig {

  /**
   * Mode, location and label settings are kept as raw text. No allowed set of values is enforced
   * here.
   */
  private String authenticationMode;
  private String accountingMode;
  private String userInformationLocation;
  private String userIDDisplayString;
  private String accountIDDisplayString;
  private String requiredAuthInfo;
  /**
   * Boolean fields can be null. Callers that auto-unbox them, for example in if
   * (config.getPasswordMode()), throw NullPointerException when the value was never set.
   */
  private Boolean passwordMode;
  private Boolean copyAccounting;
  private Boolean printAccounting;
  private Boolean scanAccounting;
  private Boolean faxAccounting;
  private Boolean userValidation;
  private Boolean noAccountUserPrint;
  private Boolean copyLimitedColorSupported;
  private Boolean printLimitedColorSupported;
  private Boolean passwordModeForAccessory;
  private Boolean useValidationServer;
  private Boolean remoteUserValidation;
  private Boolean caseInsensitiveUserID;
  /**
   * Also nullable, so callers must check before unboxing it into an int comparison.
   */
  private Integer passwordMinLength;

  public String getAuthenticationMode() {
    return authenticationMode;
  }

  public String getAccountingMode() {
    return accountingMode;
  }

  public void setAuthenticationMode(String authenticationMode) {
    this.authenticationMode = authenticationMode;
  }

  public void setAccountingMode(String accountingMode) {
    this.accountingMode = accountingMode;
  }

  public String getUserInformationLocation() {
    return userInformationLocation;
  }

  public void setUserInformationLocation(String userInformationLocation) {
    this.userInformationLocation = userInformationLocation;
  }

  public String getUserIDDisplayString() {
    return userIDDisplayString;
  }

  public void setUserIDDisplayString(String userIDDisplayString) {
    this.userIDDisplayString = userIDDisplayString;
  }

  public String getAccountIDDisplayString() {
    return accountIDDisplayString;
  }

  public void setAccountIDDisplayString(String accountIDDisplayString) {
    this.accountIDDisplayString = accountIDDisplayString;
  }

  public String getRequiredAuthInfo() {
    return requiredAuthInfo;
  }

  public void setRequiredAuthInfo(String requiredAuthInfo) {
    this.requiredAuthInfo = requiredAuthInfo;
  }

  public Boolean getPasswordMode() {
    return passwordMode;
  }

  public void setPasswordMode(Boolean passwordMode) {
    this.passwordMode = passwordMode;
  }

  public Boolean getCopyAccounting() {
    return copyAccounting;
  }

  public void setCopyAccounting(Boolean copyAccounting) {
    this.copyAccounting = copyAccounting;
  }

  public Boolean getPrintAccounting() {
    return printAccounting;
  }

  public void setPrintAccounting(Boolean printAccounting) {
    this.printAccounting = printAccounting;
  }

  public Boolean getScanAccounting() {
    return scanAccounting;
  }

  public void setScanAccounting(Boolean scanAccounting) {
    this.scanAccounting = scanAccounting;
  }

  public Boolean getUserValidation() {
    return userValidation;
  }

  public void setUserValidation(Boolean userValidation) {
    this.userValidation = userValidation;
  }

  public Boolean getNoAccountUserPrint() {
    return noAccountUserPrint;
  }

  public void setNoAccountUserPrint(Boolean noAccountUserPrint) {
    this.noAccountUserPrint = noAccountUserPrint;
  }

  public Boolean getCopyLimitedColorSupported() {
    return copyLimitedColorSupported;
  }

  public void setCopyLimitedColorSupported(Boolean copyLimitedColorSupported) {
    this.copyLimitedColorSupported = copyLimitedColorSupported;
  }

  public Boolean getPrintLimitedColorSupported() {
    return printLimitedColorSupported;
  }

  public void setPrintLimitedColorSupported(Boolean printLimitedColorSupported) {
    this.printLimitedColorSupported = printLimitedColorSupported;
  }

  public Boolean getPasswordModeForAccessory() {
    return passwordModeForAccessory;
  }

  public void setPasswordModeForAccessory(Boolean passwordModeForAccessory) {
    this.passwordModeForAccessory = passwordModeForAccessory;
  }

  public Boolean getUseValidationServer() {
    return useValidationServer;
  }

  public void setUseValidationServer(Boolean useValidationServer) {
    this.useValidationServer = useValidationServer;
  }

  public Boolean getRemoteUserValidation() {
    return remoteUserValidation;
  }

  public void setRemoteUserValidation(Boolean remoteUserValidation) {
    this.remoteUserValidation = remoteUserValidation;
  }

  public Boolean getCaseInsensitiveUserID() {
    return caseInsensitiveUserID;
  }

  public void setCaseInsensitiveUserID(Boolean caseInsensitiveUserID) {
    this.caseInsensitiveUserID = caseInsensitiveUserID;
  }

  public Integer getPasswordMinLength() {
    return passwordMinLength;
  }

  public void setPasswordMinLength(Integer passwordMinLength) {
    this.passwordMinLength = passwordMinLength;
  }

  /**
   * Under JavaBeans naming this getter/setter pair gives the property "FAXAccounting", not
   * "faxAccounting", because the first two letters are upper case. Tools that map by bean property
   * name see that spelling.
   */
  public Boolean getFAXAccounting() {
    return this.faxAccounting;
  }

  public void setFAXAccounting(Boolean faxAccounting) {
    this.faxAccounting = faxAccounting;
  }

  @Override
  public String toString() {
    // Reflection covers all fields, including nulls, in the form
    // FujiFilmAuthConfig[authenticationMode=...,passwordMinLength=...]. The fax flag appears under
    // its field name, faxAccounting.
    return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
  }
}
