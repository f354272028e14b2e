/*
 * Sets or clears the device's default application during setup and always clears it on cleanup,
 * both through HpDeviceUiClient. When enabled, setup passes defaultAppID; otherwise it passes
 * null, which clears the default. An ApplicationException during setup is logged at debug level
 * and swallowed, so this step never fails setup, and isRequired reports the step as optional.
 */
package com.brarorex.device.web.hp.ui;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpDefaultAppRegistration extends HpDeviceRegistrationBase {

    private final HpDeviceUiClient uiClient;
    private final String defaultAppID;
    private final boolean enabled;

    private static final Logger logger = LoggerFactory.getLogger(HpDefaultAppRegistration.class);

    public HpDefaultAppRegistration(final long deviceId, final OXPdDiscoveryTree discoveryTree,
                                    final String serverBaseUrl, final HpDeviceUiClient uiClient,
                                    final String defaultAppID, final boolean enabled) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.uiClient = uiClient;
        this.defaultAppID = defaultAppID;
        this.enabled = enabled;
    }

    @Override
    public void setup() {
        try {
            if (enabled) {
                uiClient.setDefaultApp(defaultAppID);
            } else {
                uiClient.setDefaultApp(null);
            }
        } catch (ApplicationException ex) {
            // The placeholder becomes "set" or "clear" to match the branch that was attempted.
            logger.debug("Failed to {} PaperCut as Default Application. Device possibly does not support " +
                            "'setDefaultApplication' call. Not failing setup: {}", enabled ? "set" : "clear",
                    ex.getMessage());
        }
    }

    @Override
    public boolean isRequired() {
        return false;
    }

    @Override
    public void cleanup() {
        // Unlike setup, cleanup does not catch ApplicationException, so any such failure reaches
        // the caller.
        uiClient.setDefaultApp(null);
    }

}
