/*
 * Base for the top-level button registrations. When the app is enabled, setup builds the button
 * and registers it. When the app is disabled, setup unregisters the button, and a failure there is
 * only logged. Cleanup unregisters through the failure-message form. QUERY_STRING is the browser
 * target query shared by every subclass, and its $AUTHUSER_OPAQUEAUTHNTOKEN$ placeholder is passed
 * as written.
 */
package com.brarorex.device.web.hp.ui;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;
import com.brarorex.device.web.hp.soap.HpOxpUtils;

public abstract class HpPaperCutAppRegistration extends HpDeviceRegistrationBase {
    public static final String QUERY_STRING = "login-token=$AUTHUSER_OPAQUEAUTHNTOKEN$";

    private final HpDeviceUiClient uiClient;
    private final HpOxpUtils oxpdUtils;
    private final HpPaperCutApp app;

    HpPaperCutAppRegistration(final long deviceId,
                              final OXPdDiscoveryTree discoveryTree,
                              final HpOxpUtils oxpdUtils,
                              final String serverBaseUrl,
                              final HpDeviceUiClient uiClient,
                              final HpPaperCutApp app) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.uiClient = uiClient;
        this.app = app;
        this.oxpdUtils = oxpdUtils;
    }

    @Override
    public void setup() {
        if (app.enabled) {
            // The record, including the icon bytes, is rebuilt at each setup. registerButton then
            // skips the device call if the existing button already points at the same URI.
            TopLevelButtonRecord button = app.asButton(this.oxpdUtils);
            uiClient.registerButton(button);
        } else {
            uiClient.unregisterButtonGracefully(app.buttonId, deviceId);
        }
    }

    @Override
    public void cleanup() {
        uiClient.unregisterButton(app.buttonId, deviceId);
    }

    /**
     * Reports the enabled flag fixed at construction, not whether the button is currently present
     * on the device.
     */
    public boolean isAppEnabled() {
        return app.enabled;
    }
}
