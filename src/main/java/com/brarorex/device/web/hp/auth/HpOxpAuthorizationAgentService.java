/*
 * Decides which device apps a signed-in user may use, answering HP OXPd authorization agent calls.
 * The device ID is parsed from the server context ID with the "atz" service name. A new
 * PermissionSet is then filled with the permission IDs of the device's whitelisted apps. The copy
 * and color-copy apps are dropped when the external device API denies those functions to the user.
 * The result carries that set and no user overrides.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.schemas.imaging.OXPd.domain.security.PermissionSet;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.UserAuthorizationData;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.UserAuthorizationResult;
import com.brarorex.device.web.hp.HpDeviceAppDetails;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.hp.HpOxpPermission;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of the HP.OXPd.IAuthorizationAgent: Allows enabling and disabling of applications based on a
 * users existing permissions in the system.
 * {@see authorizeUser}.
 */
public abstract class HpOxpAuthorizationAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpAuthorizationAgentService.class);

    private final ExtDeviceAPI extDeviceAPI;

    public HpOxpAuthorizationAgentService(ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * Authorization Service provides policy information around what permissions a user can use on the printer.
     */
    protected UserAuthorizationResult authorizeUser(
            final UserAuthorizationData authData,
            final String serverContextId) {

        logger.debug(
                "authorizeUser called with userAuthorizationData: {}, serverContextId: {}",
                authData, serverContextId);

        final UserAuthorizationResult uaResult = new UserAuthorizationResult();

        uaResult.setAuthorizedUserOverrides(null);

        // Filled with the permission IDs of the apps the user may use on this device
        final PermissionSet userPermissionSet = new PermissionSet();

        // This agent's context IDs use "atz", not the "atn" name used by the authentication agent.
        // A missing device raises IllegalArgumentException in the helper.
        long deviceId = HpServerContextId.from(serverContextId, "atz").deviceId;
        List<String> permissionIds = getPermissionsForUserAndDevice(deviceId, authData.getAuthenticatedUserInfo().getUserName(),
                userPermissionSet);

        logger.debug(
                "Giving permission to user: {} to apps: {}",
                authData.getAuthenticatedUserInfo().getDisplayName(), permissionIds);

        uaResult.setUserPermissionSet(userPermissionSet);

        return uaResult;
    }

    private List<String> getPermissionsForUserAndDevice(
            final long deviceId,
            final String userName,
            final PermissionSet userPermissionSet) {
        // Get the full device data from external service
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class)
                                               .orElseThrow(() -> new IllegalArgumentException(
                                                       "Device " + deviceId + " not found"));
        // IDs are added to the list that the set returns, and this is how the PermissionSet placed
        // in the result gets filled.
        List<String> permissionIds = userPermissionSet.getPermissionId();

        // Each rule is asked once per call, before filtering, for this user on this device.
        final boolean copyEnabled = extDeviceAPI.allowCopying(deviceId, userName);
        final boolean colorCopyEnabled = extDeviceAPI.allowColorCopying(deviceId, userName);

        List<HpDeviceAppDetails> appDetailsList = device.getAppDetailsList();
        // Example: copying is denied and the whitelisted apps are the copy app and a scan app;
        // only the scan app's ID is added. Apps that are not whitelisted are never added.
        appDetailsList.stream()
                      .filter(HpDeviceAppDetails::isWhiteListed)
                      .filter(a -> copyEnabled || !a.getAppName().equals(HpOxpPermission.getCopyPermissionName()))
                      .filter(a -> colorCopyEnabled || !a.getAppName().equals(HpOxpPermission.getColorCopyPermissionName()))
                      .forEach(appDetails -> {
                          logger.trace(
                                  "Enabling permission for ID = {} Name = {}", appDetails.getAppPermissionId(), appDetails.getAppName());
                          permissionIds.add(appDetails.getAppPermissionId());
                      });

        // This is the same list that fills the set. The caller uses it only for logging.
        return permissionIds;
    }

}
