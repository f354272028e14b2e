/*
 * Holds the registration fields that survive serialization of a device session and copies them
 * between instances. DeviceSession, its Builder and its serialization proxy all extend it, so
 * copyValues moves the same field set between the builder, the live session, the proxy and a
 * persisted copy.
 */
package com.brarorex.device.web.sharposa.session;

import com.brarorex.device.web.sharposa.osa.Osa51MinProductVersion;
import com.brarorex.device.web.sharposa.osa.OsaDeviceType;

import java.io.Serializable;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

/**
 * The base class that holds the bulk of the initial data required from the registration. These are the fields that
 * are kept when a device session is serialized.
 */
abstract class DeviceSessionBase implements Serializable {

    private static final long serialVersionUID = 6873583101950690296L;

    protected String sharpDeviceId;
    protected long papercutDeviceId;
    protected String papercutDeviceName;
    protected String papercutHostname;
    protected OsaDeviceType osaDeviceType;
    protected boolean isCompatibleProductVersion;
    protected boolean isOsaLe;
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

    /**
     * Used by subclasses with no copy source, such as the Builder; -1 marks a server device id
     * that has not been set yet.
     */
    protected DeviceSessionBase() {
        papercutDeviceId = -1;
    }

    protected DeviceSessionBase(final DeviceSessionBase deviceSession) {
        copyValues(deviceSession);
    }

    /**
     * Copies every declared field by assignment, so the credentials, limits and acl objects are
     * shared with the source rather than duplicated. A field added to this class must also be
     * added here, or it will be lost on serialization and in copyPersistedSettings.
     */
    protected void copyValues(final DeviceSessionBase deviceSession) {
        this.sharpDeviceId = deviceSession.sharpDeviceId;
        this.osaDeviceType = deviceSession.osaDeviceType;
        this.isCompatibleProductVersion = deviceSession.isCompatibleProductVersion;
        this.isOsaLe = deviceSession.isOsaLe;
        this.minProductVersion = deviceSession.minProductVersion;
        this.endpointAddress = deviceSession.endpointAddress;
        this.deviceIP = deviceSession.deviceIP;
        this.papercutHostname = deviceSession.papercutHostname;
        this.credentials = deviceSession.credentials;
        this.generic = deviceSession.generic;
        this.acl = deviceSession.acl;
        this.limits = deviceSession.limits;
        this.isNativeCardReaderAuthenticationEnabled = deviceSession.isNativeCardReaderAuthenticationEnabled;
        this.papercutDeviceId = deviceSession.papercutDeviceId;
        this.papercutDeviceName = deviceSession.papercutDeviceName;
        this.isAcmInstalled = deviceSession.isAcmInstalled;
        this.isSecure = deviceSession.isSecure;
        this.isIncompatibleBrowser = deviceSession.isIncompatibleBrowser;
    }
}
