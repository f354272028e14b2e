/*
 * Legacy variant of the outbound SOAP channel. loginSetup logs in and wraps the returned auth key
 * in a SetupLegacySession. The three overrides pick the application types registered for
 * authentication, pull print and browser scan.
 */
package com.brarorex.device.web.konica;

public class SoapOutboundLegacy extends SoapOutbound {
	protected SoapOutboundLegacy(long deviceID, KMExtDeviceConfig config, String debugName, String callbackHostName, int callbackPortPlain, int callbackPortSSL, Application authApp, Application pullPrintApp, Application scanApp, OpenAPILogger openAPILogger, KMDeviceManager deviceManager) {
		super(deviceID, debugName, config, callbackHostName, callbackPortPlain, callbackPortSSL, authApp, pullPrintApp, scanApp, openAPILogger, deviceManager);
	}
	
	@Override
	public SetupSession loginSetup(String username, String password, boolean deviceLockRequired, KMDeviceManager.StatusCallback statusCallback) throws SetupException {
		// login runs before the session is built, so a SetupException from it means no
		// SetupLegacySession is created.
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
