/*
 * Drives the unlock flow for Fuji Xerox devices on top of the shared unlock controller. A POST can
 * first record a chosen custom service and send the user back to the unlock page. When
 * unlockDevice runs, it saves the user session with the security provider to get a session token
 * and posts the selected account details as an event keyed by that token. It then fills the model
 * with the app name, initial screen, input-lock flag and user principal that the unlock template
 * needs. Two model attributes also give the page its return target and whether a device session
 * already exists.
 */
package com.brarorex.device.web.fujixerox.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.UnlockDeviceController;
import com.brarorex.device.web.fujixerox.FujiXerox;
import com.brarorex.device.web.fujixerox.FujiXeroxSecurityProvider;
import com.brarorex.device.web.fujixerox.event.DeviceUnlockedEvent;
import com.brarorex.device.web.fujixerox.soap.FujiXeroxCustomServices;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.fujixerox.util.UserPrincipalFactory;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

@FujiXeroxController
public class FujiXeroxUnlockDeviceController extends UnlockDeviceController {

    private static final Logger logger = LoggerFactory.getLogger(FujiXeroxUnlockDeviceController.class);

    /**
     * Relative to the controller's base path, with the device id as the first path segment.
     */
    private static final String CUSTOM_APP_SELECTED_URI = "/{deviceId}/custom-app";

    public static final String RETURN_AFTER_UNLOCK_ATTR = "unlockTo";
    private static final String AUTHENTICATED_ATTR = "authenticated";
    protected static final String LOCK_INPUT_ATTR = "fxLockInput";
    protected static final String INITIAL_SCREEN_ATTR = "fxInitialScreen";
    private static final String UNLOCK_PAGE_TEMPLATE = "fx/unlock";
    public static final String USER_PRINCIPAL_ATTR = "fxUserPrincipal";
    private static final String APP_NAME_ATTR = "fxAppName";
    private static final String SESSION_TOKEN_ATTR = "sessionToken";

    private final FujiXeroxSecurityProvider securityProvider;
    private final FujiXeroxUtils fujiXeroxUtils;
    private final FujiXeroxCustomServices fujiXeroxCustomServices;
    private final UserPrincipalFactory userPrincipalFactory;

    @Autowired
    public FujiXeroxUnlockDeviceController(ExtDeviceAPI extDeviceAPI, @FujiXerox DeviceResources resources,
                                           @FujiXerox DeviceStyle style, MessageSource messageSource,
                                           UserSession userSession, EventBus eventBus, ResourceConfig resourceConfig,
                                           FujiXeroxSecurityProvider securityProvider,
                                           FujiXeroxUtils fujiXeroxUtils, UserPrincipalFactory userPrincipalFactory,
                                           FujiXeroxCustomServices fujiXeroxCustomServices) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.securityProvider = securityProvider;
        this.fujiXeroxUtils = fujiXeroxUtils;
        this.userPrincipalFactory = userPrincipalFactory;
        this.fujiXeroxCustomServices = fujiXeroxCustomServices;
    }

    /**
     * Matches only POSTs that carry a custom-service-key parameter; the relative redirect resolves
     * against the current URI, so a POST to /42/custom-app sends the client to /42/unlock.
     */
    @PostMapping(path = CUSTOM_APP_SELECTED_URI, params = "custom-service-key")
    public String selectCustomApp(@PathVariable("deviceId") @DeviceId long deviceId,
                                                  @RequestParam("custom-service-key") String customService) {
        fujiXeroxCustomServices.selectCustomService(customService);
        return "redirect:unlock";
    }

    @Override
    protected String getUnlockDeviceScreenTemplate(long deviceId) {
        return UNLOCK_PAGE_TEMPLATE;
    }

    @Override
    protected void unlockDevice(long deviceId, Model model) {
        // The token is created first because the same value goes into the model and into the
        // event, which lets a job later be matched to the account chosen here.
        String sessionToken = securityProvider.saveSession(userSession);
        model.addAttribute(SESSION_TOKEN_ATTR, sessionToken);
        getUserSession().getSelectedAccountDetails().ifPresent(details -> {
            // A null invoiced flag is sent as false, so the event always carries an explicit
            // value.
            boolean invoiced = Optional.ofNullable(details.isInvoiced()).orElse(false);
            // With no shared account the event is still posted, with a null account id.
            Long sharedAccountId = Optional.ofNullable(details.getSharedAccount())
                    .map(SharedAccount::getAccountId)
                    .orElse(null);
            eventBus.post(new DeviceUnlockedEvent(
                    deviceId, sessionToken, sharedAccountId, details.getComment(), invoiced));
        });

        // Looked up by the session's device id rather than the path's deviceId; the entry's key is
        // the app name and its value is the initial screen.
        Map.Entry<String, String> customService = fujiXeroxCustomServices.getSelectedService(getUserSession().getDeviceId());
        if(customService != null) {
            model.addAttribute(APP_NAME_ATTR, customService.getKey());
            model.addAttribute(INITIAL_SCREEN_ATTR, customService.getValue());
        }else {
            // Without a selected custom service, the default app name is used and the initial
            // screen comes from the device's own settings.
            model.addAttribute(APP_NAME_ATTR, "PaperCut_Auth");
            model.addAttribute(INITIAL_SCREEN_ATTR, fujiXeroxUtils.getInitialScreen(deviceId));
        }
        model.addAttribute(LOCK_INPUT_ATTR, fujiXeroxUtils.isLockInput(deviceId));
        // Passes null when no shared account is selected.
        model.addAttribute(USER_PRINCIPAL_ATTR, userPrincipalFactory.createUserPrincipal(deviceId,
                userSession.getUsername(), userSession.getSharedAccountId(),
                userSession.getSelectedSharedAccount().orElse(null)));
        logger.debug("Unlocking Fuji Xerox devices requires a client-side request");
    }

    @Override
    @ModelAttribute(RETURN_AFTER_UNLOCK_ATTR)
    public String getReturnToAttr() {
        // Null when the session has no return target.
        return userSession.getReturnToAfterUnlock().orElse(null);
    }

    @Override
    @ModelAttribute(AUTHENTICATED_ATTR)
    public boolean getUnlockedAttr() {
        // True only if the security provider holds a session for the session's device.
        return securityProvider.hasDeviceSession(userSession.getDeviceId());
    }
}
