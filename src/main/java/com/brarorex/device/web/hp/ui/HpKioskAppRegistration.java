/*
 * Describes the kiosk top-level button and hands it to HpPaperCutAppRegistration, which registers
 * or removes it on the device. The button launches this device's kiosk page on the server and
 * carries the shared login-token query string.
 */
package com.brarorex.device.web.hp.ui;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.soap.HpOxpUtils;

public class HpKioskAppRegistration extends HpPaperCutAppRegistration {
    /**
     * Public so other code can refer to this button, and the same ID is used to register and to
     * unregister it.
     */
    public static final String BUTTON_ID = "f8f8b7c2-0a48-4f7b-977a-c3a4a46ab2ad";
    private static final String BUTTON_NAME_KEY = "device.web.kiosk-app";
    private static final String BUTTON_DESCRIPTION = "PaperCut";
    private static final String ICON_FILE = "papercut_icon_big.png";
    private static final int BUTTON_POSITION = 1;

    public HpKioskAppRegistration(final long deviceId, final OXPdDiscoveryTree discoveryTree,
                                  final String serverBaseUrl, final HpDeviceUiClient uiClient,
                                  final HpOxpUtils oxpdUtils, final boolean enabled) {
        super(deviceId, discoveryTree, oxpdUtils, serverBaseUrl, uiClient,
                new HpPaperCutApp(BUTTON_ID,
                        BUTTON_NAME_KEY,
                        BUTTON_DESCRIPTION,
                        QUERY_STRING,
                        serverBaseUrl + "/device-web/hp/" + deviceId + "/kiosk",
                        BUTTON_POSITION,
                        ICON_FILE,
                        enabled
                )
        );
    }
}
