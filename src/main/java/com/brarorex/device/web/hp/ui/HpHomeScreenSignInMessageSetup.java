/*
 * Sets the home-screen sign-in prompt on the device during setup and clears it on cleanup. In
 * kiosk mode, setup clears the message instead of setting one. Otherwise the server's
 * authentication options for this device choose between the swipe-card-or-press-sign-in prompt and
 * the press-sign-in prompt. The chosen prompt is shown to guest users only.
 */
package com.brarorex.device.web.hp.ui;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

public class HpHomeScreenSignInMessageSetup extends HpDeviceRegistrationBase {

    private static final String PRESS_SIGN_IN_MESSAGE_KEY = "hp-oxpd.press-sign-in-msg";
    private static final String SWIPE_CARD_OR_PRESS_SIGN_IN_MESSAGE_KEY = "hp-oxpd.swipe-card-or-press-sign-in-msg";
    private final ExtDeviceAPI extDeviceApi;
    private final HpDeviceUiClient uiClient;
    private final boolean kioskMode;

    public HpHomeScreenSignInMessageSetup(final long deviceId, final OXPdDiscoveryTree discoveryTree,
                                          final String serverBaseUrl, final ExtDeviceAPI extDeviceApi,
                                          final HpDeviceUiClient uiClient, final boolean kioskMode) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.extDeviceApi = extDeviceApi;
        this.uiClient = uiClient;
        this.kioskMode = kioskMode;
    }

    @Override
    public void setup() {
        // The home screen sign-in message is not needed in kiosk mode
        if (kioskMode) {
            uiClient.clearHomeScreenMessage();
            return;
        }
        // Update the message on the home screen depending on whether or not
        // Swipe Card can be used to authenticate
        final String messageKey;
        // Read afresh at each setup, so a change to card login takes effect the next time setup
        // runs.
        if (extDeviceApi.getAuthenticationOptions(deviceId).isAllowLoginByCard()) {
            messageKey = SWIPE_CARD_OR_PRESS_SIGN_IN_MESSAGE_KEY;
        } else {
            messageKey = PRESS_SIGN_IN_MESSAGE_KEY;
        }
        // Guest-only means the message gets GUEST_USERS visibility rather than ALWAYS.
        uiClient.setHomeScreenMessage(messageKey, /* visibleForGuestOnly */ true, deviceId);
    }

    @Override
    public void cleanup() {
        // Clears the message whether or not kiosk mode is set.
        uiClient.clearHomeScreenMessage();
    }
}
