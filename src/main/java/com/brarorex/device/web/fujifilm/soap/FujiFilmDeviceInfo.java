/*
 * A mutable holder for a device's identity, version and SSL details, filled through setters.
 * toString leaves out null fields and serviceIdentifier. sslport is a primitive int, so it is
 * always printed, as 0 if never set.
 */
package com.brarorex.device.web.fujifilm.soap;

import com.google.common.base.MoreObjects;

public class FujiFilmDeviceInfo {

  private String name;
  private String vendor;
  private String serviceIdentifier;
  private String version;
  private String sslStatus;
  /**
   * Defaults to 0, and it cannot represent an absent port the way the String fields can with null.
   */
  private int sslport;
  private String sslKeyType;
  private String ssmiVersion;
  private String sjfiVersion;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getServiceIdentifier() {
    return serviceIdentifier;
  }

  public void setServiceIdentifier(String serviceIdentifier) {
    this.serviceIdentifier = serviceIdentifier;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * Accessor names spell SSL, SSMI and SJFI in upper case, so JavaBeans property names come out
   * as, for example, "SSLPort", not "sslport".
   */
  public String getSSLStatus() {
    return sslStatus;
  }

  public void setSSLStatus(String sslStatus) {
    this.sslStatus = sslStatus;
  }

  public int getSSLPort() {
    return sslport;
  }

  public void setSSLPort(int sslPort) {
    this.sslport = sslPort;
  }

  public String getSSLKeyType() {
    return sslKeyType;
  }

  public void setSSLKeyType(String sslKeyType) {
    this.sslKeyType = sslKeyType;
  }

  public String getSSMIVersion() {
    return ssmiVersion;
  }

  public void setSSMIVersion(String ssmiVersion) {
    this.ssmiVersion = ssmiVersion;
  }

  public String getSJFIVersion() {
    return sjfiVersion;
  }

  public void setSJFIVersion(String sjfiVersion) {
    this.sjfiVersion = sjfiVersion;
  }

  @Override
  public String toString() {
    // serviceIdentifier is not included, and with omitNullValues any unset String field is dropped
    // from the output.
    return MoreObjects.toStringHelper(getClass())
        .add("name", name)
        .add("vendor", vendor)
        .add("version", version)
        .add("SSLStatus", sslStatus)
        .add("SSLKeyType", sslKeyType)
        .add("SSLPort", sslport)
        .add("SSMIVersion", ssmiVersion)
        .add("SJFIVersion", sjfiVersion)
        .omitNullValues()
        .toString();
  }
}
