/*
 * Adapts the shared outbound SOAP client to one set of device application codes: the constructor
 * forwards every argument to the parent, `loginSetup` wraps the key returned by `login` in a
 * `SetupLegacySession`, and the three getters give fixed authentication, pull-print and
 * browser-scan codes from `OpenApiMessageSpec.ApplicationType`.
 */
package com.brarorex.device.web.konica;

import org.dom4j.Element;

public class KonicaSoapOutboundLegacy extends KonicaSoapOutbound {
    protected KonicaSoapOutboundLegacy(final long deviceID, final KMExtDeviceConfig config, final String debugName,
                                       final String callbackHostName, final int callbackPortPlain, final int callbackPortSSL,
                                       final OpenApiPortFactory openApiPortFactory, final Application authApp, final Application pullPrintApp,
                                       final Application scanApp, final KMDeviceManager deviceManager, final Element deviceDescription) {
        super(deviceID, debugName, config, callbackHostName, callbackPortPlain, callbackPortSSL, openApiPortFactory, authApp,
                pullPrintApp,
                scanApp, deviceManager, deviceDescription);
    }

    @Override
    public SetupSession loginSetup(final String username, final String password, boolean deviceLockRequired,
                                   final KMDeviceManager.StatusCallback statusCallback) throws SetupException {
        // The session is built only after `login` returns a key, so a failing login creates no
        // session; this outbound, the key and the caller's status callback are all passed to it.
        String authKey = login(username, password, deviceLockRequired);
        return new SetupLegacySession(this, authKey, statusCallback);
    }

    @Override
    protected short getAuthApplicationType() {
        return OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue();
    }

    @Override
    protected short getPullPrintApplicationType() {
        return OpenApiMessageSpec.ApplicationType.PULL_PRINT.getValue();
    }

    @Override
    protected short getScanApplicationType() {
        return OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue();
    }

}
