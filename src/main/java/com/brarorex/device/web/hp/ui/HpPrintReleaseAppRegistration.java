/*
 * Describes the print-release button for one device and hands that description, with the discovery
 * tree, OXPd utilities and UI client, to the HpPaperCutAppRegistration superclass. Only the URL
 * depends on the device.
 */
package com.brarorex.device.web.hp.ui;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;

public class HpPrintReleaseAppRegistration extends HpPaperCutAppRegistration {

    private static final String BUTTON_ID = "30f5ca50-aa22-11e1-afa6-0800200c9a66";
    private static final String BUTTON_NAME = "Print Release";
    private static final String BUTTON_DESCRIPTION = "PaperCut Print Release";
    private static final String ICON_FILE = "release_icon_big.gif";
    /**
     * Uses the same position value, 1, as the account-selection registration.
     */
    private static final int BUTTON_POSITION = 1;

    public HpPrintReleaseAppRegistration(
            final long deviceId,
            final OXPdDiscoveryTree discoveryTree,
            final String serverBaseUrl,
            final HpDeviceUiClient uiClient,
            final HpOxpdUtils oxpdUtils,
            final boolean enabled) {

        // Arguments are reordered as in the account-selection registration. With base B and
        // deviceId 42, the URL is B + "/device-web/hp/42/print-release", which has no return
        // parameter, unlike account selection.
        super(deviceId,
                discoveryTree,
                oxpdUtils,
                serverBaseUrl,
                uiClient,
                new HpPaperCutApp(
                        BUTTON_ID,
                        BUTTON_NAME,
                        BUTTON_DESCRIPTION,
                        "login-token=$AUTHUSER_OPAQUEAUTHNTOKEN$",
                        serverBaseUrl + "/device-web/hp/" + deviceId + "/print-release",
                        BUTTON_POSITION,
                        ICON_FILE,
                        enabled));
    }
}
