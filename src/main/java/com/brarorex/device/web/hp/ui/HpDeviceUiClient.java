/*
 * Wraps the OXPd UI configuration proxy for one device and exposes calls for the home-screen
 * message, the default application, top-level buttons, user logout and UI contexts. Every device
 * call goes through HpOxpUtils.executeOxpdAction or oxpdResult. Each call passes either a message
 * describing the failure or a handler lambda that logs the exception, and the handler form is used
 * where a failure should only be logged. The proxy is built once in the constructor, so every call
 * on one client targets the same device.
 */
package com.brarorex.device.web.hp.ui;

import static com.brarorex.device.web.hp.soap.HpOxpUtils.executeOxpdAction;
import static com.brarorex.device.web.hp.soap.HpOxpUtils.oxpdResult;

import biz.papercut.pcng.util.ApplicationException;

import com.hp.www.oxpd.helpers.IUIConfigurationProxy;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.HomescreenMessage;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.HomescreenMessageVisibility;
import com.hp.www.schemas.imaging.OXPd.service.uiconfiguration.TopLevelButtonRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.HpMessagesPackage;
import com.brarorex.device.web.hp.soap.HpOxpUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpDeviceUiClient {

    private final static Logger logger = LoggerFactory.getLogger(HpDeviceUiClient.class);
    /**
     * Passed as the length limit when the localized home-screen message is built;
     * createLocalizedStrings decides how the limit is applied.
     */
    private final static int MAX_HOME_SCREEN_MESSAGE_LENGTH = 64;

    private final IUIConfigurationProxy uiProxy;
    private final HpOxpUtils oxpdUtils;
    private final HpDeviceAdminDetails adminDetails;

    public HpDeviceUiClient(final HpDeviceAdminDetails adminDetails, final OXPdDiscoveryTree discoveryTree,
                            final HpOxpUtils oxpdUtils) {
        this.adminDetails = adminDetails;
        this.oxpdUtils = oxpdUtils;
        // Created once from the discovery tree and admin details given here, then reused by every
        // method on this client.
        this.uiProxy = oxpdUtils.createUiConfigProxy(discoveryTree, adminDetails);

        logger.trace("HpDeviceUiClient created for {}", adminDetails);
    }

    /**
     * Passing null to SetHomescreenMessage clears the message. The failure text takes the device
     * ID from adminDetails, not from a parameter.
     */
    void clearHomeScreenMessage() {
        executeOxpdAction(
                "Unable to clear home screen message for deviceId: " + adminDetails.getDeviceId(),
                () -> uiProxy.SetHomescreenMessage(null)
        );
    }

    /**
     * Fetches UI attributes only when debug logging is on, so the extra device round trip is
     * skipped otherwise. A failure goes to a handler that logs it at debug level.
     */
    public void logLookAndFeel(final long deviceId) {
        if (logger.isDebugEnabled()) {
            executeOxpdAction(() ->
                            logger.debug("UI attribute: {} for deviceId: {}", uiProxy.GetUIAttributes(), deviceId),
                    ex -> logger.debug("Failed to get UI attribute for deviceId: {}", deviceId, ex)
            );
        }
    }

    /**
     * A null key throws ApplicationException before any device call. Otherwise the key is resolved
     * against HpMessagesPackage into localized strings capped at MAX_HOME_SCREEN_MESSAGE_LENGTH.
     * visibleForGuestOnly true gives GUEST_USERS visibility and false gives ALWAYS. A device
     * failure is logged as an error by the handler.
     */
    public void setHomeScreenMessage(final String messageKey, final boolean visibleForGuestOnly, final long deviceId) {
        if (messageKey == null) {
            logger.error("Null Home Screen Message");
            throw new ApplicationException("Null Home Screen Message");
        }

        final LocalizedStrings localizedMessage = oxpdUtils.createLocalizedStrings(
                HpMessagesPackage.class, messageKey, MAX_HOME_SCREEN_MESSAGE_LENGTH);
        final HomescreenMessageVisibility visibility = visibleForGuestOnly
                ? HomescreenMessageVisibility.GUEST_USERS : HomescreenMessageVisibility.ALWAYS;
        final HomescreenMessage homescreenMessage = new HomescreenMessage(localizedMessage, visibility);

        executeOxpdAction(
                () -> uiProxy.SetHomescreenMessage(homescreenMessage),
                ex -> logger.error("Unable to set home screen message for deviceId: {}", deviceId, ex)
        );
    }

    /**
     * appID is passed through unchanged, and callers pass null to clear the default application.
     */
    void setDefaultApp(final String appID) throws ApplicationException {
        executeOxpdAction(
                "Failed to set default application button with ID: " + appID +
                        " for deviceId: " + adminDetails.getDeviceId(),
                () -> uiProxy.SetDefaultApplication(appID)
        );
    }

    /**
     * Re-registers only when the device already holds this button ID with a different web
     * application URI. An ApplicationException while reading the existing record is taken to mean
     * that no such button exists, so the button is registered. For example, an existing record
     * with the same URI leaves the device untouched, even if its title or icon differs.
     */
    void registerButton(final TopLevelButtonRecord button) {
        try {
            final TopLevelButtonRecord existingButton = oxpdResult(
                    "Could not get existing Top Level button Record: " + button.getId(),
                    () -> uiProxy.GetTopLevelButtonRecord(button.getId())
            );
            if (associatedServerIsDifferent(button, existingButton)) {
                logger.debug("Existing button found but for a different server. Re-registering: {}", existingButton.getTitle());
                register(button);
            } else {
                logger.debug("Existing button found with no server changes. Not Re-registering: {}", existingButton.getTitle());
            }
        } catch (ApplicationException e) {
            logger.debug("Device has no existing button. Registering: {}", button.getTitle());
            register(button);
        }
    }

    /**
     * Compares only the web application URIs of the two browser targets, using equals. Both
     * records must carry a browser target, a web application and a URI, or this throws
     * NullPointerException.
     */
    private boolean associatedServerIsDifferent(TopLevelButtonRecord buttonToRegister, TopLevelButtonRecord existingButton) {
        return !buttonToRegister
                .getBrowserTarget()
                .getWebApplication()
                .getUri()
                .equals(existingButton
                        .getBrowserTarget()
                        .getWebApplication()
                        .getUri());
    }

    private void register(TopLevelButtonRecord button) {
        executeOxpdAction(
                "Failed to register application button with ID: " + button.getId() +
                        " for deviceId: " + adminDetails.getDeviceId(),
                () -> uiProxy.RegisterTopLevelButton(button)
        );
    }

    /**
     * Uses the failure-message form, unlike unregisterButtonGracefully, whose handler only logs at
     * debug level.
     */
    void unregisterButton(final String buttonId, long deviceId) {
        executeOxpdAction(
                "Failed to unregister application button " + buttonId + " for deviceId: " + deviceId,
                () -> uiProxy.UnregisterTopLevelButton(buttonId)
        );
    }

    void unregisterButtonGracefully(final String buttonId, long deviceId) {
        executeOxpdAction(
                () -> uiProxy.UnregisterTopLevelButton(buttonId),
                ex -> logger.debug("Unregistering button {} failed for deviceId: {} and ignored.",
                        buttonId, deviceId, ex)
        );
    }

    /**
     * Ends the user session bound to uiContextId. A failure is logged as an error by the handler
     * and carries both the device and the context IDs.
     */
    public void logout(final String uiContextId, long deviceId) {
        executeOxpdAction(
                () -> uiProxy.EndUserSession(uiContextId),
                ex -> logger.error("Unable to logout user from deviceId: {} where uiContextId: {}",
                        deviceId, uiContextId, ex)
        );
    }

    /**
     * Returns the context ID that the device reports for a context reserved to load uriToLoad.
     */
    public String reserveUiContext(final String uriToLoad, long deviceId) {
        return oxpdResult(
                "Failed to reserve UIContext for URL: " + uriToLoad + " for deviceId: " + deviceId,
                () -> uiProxy.ReserveUIContext(uriToLoad)
        );
    }

    public void releaseUiContext(final String uiContextId, long deviceId) {
        executeOxpdAction(
                "Failed to release UIContext: " + uiContextId + " for deviceId: " + deviceId,
                () -> uiProxy.ReleaseUIContext(uiContextId)
        );
    }

}
