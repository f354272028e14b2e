/*
 * Describes the account-selection button for one device and hands that description, with the
 * discovery tree, OXPd utilities and UI client, to the HpPaperCutAppRegistration superclass. Only
 * the button URL varies per device; every other button field is a fixed constant.
 */
package com.brarorex.device.web.hp.ui;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;

public class HpAccountSelectionAppRegistration extends HpPaperCutAppRegistration {

    private static final String BUTTON_ID = "1cd1b160-aa22-11e1-afa6-0800200c9a66";
    private static final String BUTTON_NAME = "Account Selection";
    private static final String BUTTON_DESCRIPTION = "PaperCut Account Selection";
    private static final String ICON_FILE = "account_icon_big.gif";
    private static final int BUTTON_POSITION = 1;

    public HpAccountSelectionAppRegistration(
            final long deviceId,
            final OXPdDiscoveryTree discoveryTree,
            final String serverBaseUrl,
            final HpDeviceUiClient uiClient,
            final HpOxpdUtils oxpdUtils,
            final boolean enabled) {

        // The superclass takes oxpdUtils before serverBaseUrl, which is the reverse of this
        // constructor's parameter order. With base B and deviceId 42, the button URL is B +
        // "/device-web/hp/42/account-select?return=unlock".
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
                        serverBaseUrl + "/device-web/hp/" + deviceId + "/account-select?return=unlock",
                        BUTTON_POSITION,
                        ICON_FILE,
                        enabled));
    }
}
