/*
 * Abstract base for HP registration steps that need a device id, that device's discovery tree and
 * the server base URL. Subclasses read them as protected final fields set once by the constructor.
 */
package com.brarorex.device.web.hp;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;

public abstract class HpDeviceRegistrationBase extends DeviceRegistrationBase {
    protected final long deviceId;
    protected final OXPdDiscoveryTree discoveryTree;
    protected final String serverBaseUrl;

    public HpDeviceRegistrationBase(final long deviceId, final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl) {
        this.deviceId = deviceId;
        this.discoveryTree = discoveryTree;
        this.serverBaseUrl = serverBaseUrl;
    }
}
