/*
 * Holds the device details shared by DeviceSession.Builder, DeviceSession and its
 * SerializationProxy. copyValues moves every field from one instance to another, which is how the
 * builder, the proxy and copyPersistedSettings pass data along.
 */
package com.brarorex.device.web.sharposan2.session;

import com.brarorex.device.web.sharposan2.osa.Osa51MinProductVersion;
import com.brarorex.device.web.sharposan2.osa.OsaDeviceType;

import java.io.Serializable;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

abstract class DeviceSessionBase implements Serializable {

  private static final long serialVersionUID = 6873583101950690296L;

  /**
   * Protected so the session, the builder and the proxy read and write these fields directly.
   */
  protected String sharpDeviceId;
  protected long papercutDeviceId;
  protected String papercutDeviceName;
  protected String papercutHostname;

  protected OsaDeviceType osaDeviceType;

  protected boolean isCompatibleProductVersion;
  protected Osa51MinProductVersion minProductVersion;

  protected CREDENTIALSTYPE credentials;
  protected String generic;
  protected LIMITSDOCTYPE limits;
  protected ACLDOCTYPE acl;

  protected String deviceIP;

  protected boolean isSecure;
  protected String endpointAddress;

  protected boolean isNativeCardReaderAuthenticationEnabled;
  
  protected boolean isAcmInstalled;

  protected boolean isIncompatibleBrowser;

  protected DeviceSessionBase() {
    // -1 marks a device id that is not yet assigned.
    papercutDeviceId = -1L;
  }

  /**
   * Takes the device id from the source as well, so a builder that never set one passes its -1 on
   * to the session.
   */
  protected DeviceSessionBase(final DeviceSessionBase deviceDetails) {
    this.copyValues(deviceDetails);
  }

  /**
   * Plain field assignment, so the credentials, limits and acl objects end up shared by reference
   * between the source and this instance.
   */
  protected void copyValues(final DeviceSessionBase deviceDetails) {

    this.sharpDeviceId = deviceDetails.sharpDeviceId;
    this.osaDeviceType = deviceDetails.osaDeviceType;
    this.isCompatibleProductVersion = deviceDetails.isCompatibleProductVersion;
    this.minProductVersion = deviceDetails.minProductVersion;
    this.endpointAddress = deviceDetails.endpointAddress;
    this.deviceIP = deviceDetails.deviceIP;
    this.papercutHostname = deviceDetails.papercutHostname;
    this.credentials = deviceDetails.credentials;
    this.generic = deviceDetails.generic;
    this.acl = deviceDetails.acl;
    this.limits = deviceDetails.limits;
    this.isNativeCardReaderAuthenticationEnabled = deviceDetails.isNativeCardReaderAuthenticationEnabled;
    this.papercutDeviceId = deviceDetails.papercutDeviceId;
    this.papercutDeviceName = deviceDetails.papercutDeviceName;
    this.isAcmInstalled = deviceDetails.isAcmInstalled;
    this.isSecure = deviceDetails.isSecure;
    this.isIncompatibleBrowser = deviceDetails.isIncompatibleBrowser;
  }
}
