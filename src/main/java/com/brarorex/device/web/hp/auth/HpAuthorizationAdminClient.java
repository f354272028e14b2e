/*
 * Registers a server-side authorization agent with a device's OXPd authorization service, and
 * removes it again. registerAuthorizationAgent reads the device's app permissions once and marks
 * each as whitelisted or not. It picks guest-allowed IDs from the same array, builds a
 * ProxyConfiguration pointing at the agent URI and sends it. unregisterAuthorizationAgent clears
 * the configuration. The proxy is created in the constructor from the discovery tree and admin
 * details, and every device call goes through it.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.oxpd.helpers.IAuthorizationProxy;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.security.PermissionSet;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.authorization.Permission;
import com.hp.www.schemas.imaging.OXPd.service.authorization.ProxyConfiguration;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.HpDeviceAppDetails;
import com.brarorex.device.web.hp.HpOxpPermission;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OXPd client for 'authorization' service for admin use.
 *
 * Specifically, this client handles proxy registration and configuration for
 * PaperCut's authorization service.
 *
 */
public class HpAuthorizationAdminClient {

    private static final Logger logger
            = LoggerFactory.getLogger(HpAuthorizationAdminClient.class);
    /**
     * Combined with the device ID into the server context ID carried in the configuration.
     */
    static final String AUTHORIZATION_SERVICE_NAME = "atz";
    private static final String AUTHORIZATION_AGENT_ID
            = "61677d90-5153-44ed-ad39-f3252b8be942";
    private static final String AUTHORIZATION_AGENT_NAME
            = "PaperCut Authorization";

    private final IAuthorizationProxy atzProxy;
    private final HpDeviceAdminDetails adminDetails;
    private final HpOxpUtils oxpdUtils;

    public HpAuthorizationAdminClient(
            final HpDeviceAdminDetails adminDetails,
            final OXPdDiscoveryTree discoveryTree,
            final HpOxpUtils oxpdUtils) {
        this.adminDetails = adminDetails;
        this.oxpdUtils = oxpdUtils;
        this.atzProxy = oxpdUtils
                .createAuthorizationProxy(discoveryTree, adminDetails);

        logger.trace("HpAuthorizationAdminClient created for {}", adminDetails);
    }

    /**
     * Performs necessary steps to register with the authorization service.
     */
    public List<HpDeviceAppDetails> registerAuthorizationAgent(
                                            final String agentUri,
                                            final String whitelistAppNames, 
                                            final String guestWhitelistAppNames) {
        long deviceId = adminDetails.getDeviceId();
        logger.debug("Registering authorization agent with ID {} "
                + "at {} for deviceId: {}", 
                AUTHORIZATION_AGENT_ID, agentUri, deviceId);
        // Fetched once and reused by both the whitelist and guest steps, so both work from the
        // same permission array. The call goes through HpOxpUtils.oxpdResult with a message naming
        // the device.
        Permission[] permissions = HpOxpUtils.oxpdResult(
                "Could not get permissions for deviceId: " + deviceId,
                () -> atzProxy.GetPermissions("en-US"));
        // whitelistAppNames and guestWhitelistAppNames must both be non-null, since the helpers
        // below trim and split them.
        List<HpDeviceAppDetails> appDetailsList
                = getHpDeviceAppDetails(whitelistAppNames, permissions);
        List<String> guestPermissionIds
                = getGuestPermissionIdList(guestWhitelistAppNames, permissions);
        ProxyConfiguration proxyConfig=
                createProxyConfiguration(agentUri, deviceId, guestPermissionIds);
        HpOxpUtils.executeOxpdAction("Could not set Authorization Configuration for "
                + "deviceId: " + deviceId, 
                () -> atzProxy.SetConfiguration(proxyConfig));
        // The returned list has one entry per device permission, whitelisted or not, each carrying
        // its flag.
        return appDetailsList;
    }

    /**
     * Package-private. Makes one device call, GetSupportedAgentBindings, to choose the binding for
     * the agent URI; unlike the other device calls in this class, it is not wrapped by an
     * HpOxpUtils helper.
     */
    ProxyConfiguration createProxyConfiguration(
                                    final String agentUri, final long deviceId,
                                    final List<String> guestPermissionIds) {
        LocalizedStrings atzNames
                = oxpdUtils.createEnglishOnlyLocalizedString( 
                                    AUTHORIZATION_AGENT_NAME );
        // Embeds the current Date, so each call produces a different description even for the same
        // device and URI.
        LocalizedStrings atzDesc
                 = oxpdUtils.createEnglishOnlyLocalizedString( 
                         AUTHORIZATION_AGENT_NAME + " for OXPd at " 
                                                    + new Date());
        Binding[] supportedBindings
                = atzProxy.GetSupportedAgentBindings();
        Binding agentBinding 
                = oxpdUtils.getPreferredBinding(supportedBindings );
        WebResourceWithTimeout authorizationAgent
                = new WebResourceWithTimeout(
                        agentUri,
                        agentBinding,
                        null,//HTTP Auth credentials
                        60, //updatePeriod in seconds 
                        5 //maxReports
                        );
        // An empty guest list sends no permission set at all (null) rather than an empty one.
        PermissionSet permissionSet = 
                !guestPermissionIds.isEmpty()? 
                                    new PermissionSet(guestPermissionIds) : null;
        // Arguments are positional; the inline notes name each slot, so keep them aligned if the
        // order is changed.
        ProxyConfiguration proxyConfig = new ProxyConfiguration (
                AUTHORIZATION_AGENT_ID,
                AUTHORIZATION_AGENT_NAME,
                atzNames,
                atzDesc,
                authorizationAgent,
                permissionSet,//Guest Permission Set
                false,//HttpBasic
                null, //UserName
                null, //Password
                "afbb6868-074b-4af2-b127-be639fe4fb68",  //Public Key
                true,   //Render Localization data
                false,  //support PermissionRefresh
                2,      //minPermissionRefreshInterval
                4,      //maxPermissionLockInterval
                (new HpServerContextId( 
                    HpAuthorizationAdminClient.AUTHORIZATION_SERVICE_NAME, 
                        deviceId )).value()
        );
        return proxyConfig;
    }
    
    /**
     * Performs steps to notify the device that authorization service no longer exists.
     */
    public void unregisterAuthorizationAgent( ) {
        logger.debug("Unregistering authorization agent with ID {} for "
                + "deviceId: {}",
                AUTHORIZATION_AGENT_ID, adminDetails.getDeviceId());
        HpOxpUtils.executeOxpdAction("Could not unregister Authorization Agent for "
                + "deviceId: " + adminDetails.getDeviceId(), () -> {
            ProxyConfiguration proxyConfiguration = atzProxy.GetConfiguration();
            if(proxyConfiguration != null) {
                proxyConfiguration.setGuestPermissionSet(null);
                atzProxy.SetConfiguration(null);
            }
        });
    }

    /**
     * A permission is whitelisted when the whole setting trims to exactly "*", when its ID is in
     * the HpOxpPermission set, or when its lowercased name is in the parsed list. Example: " Copy
     * , Scan" parses to {"copy", "scan"}, so a permission named "Copy" is whitelisted. "*,copy" is
     * not allow-all, because only an exact "*" after trimming is.
     */
    private List<HpDeviceAppDetails> getHpDeviceAppDetails(
                                                String whitelistAppNames, 
                                                Permission[] permissions) {
        boolean allowAllApp = "*".equals(whitelistAppNames.trim());
        Set<String> whitelistAppList 
                = createAppListFromCommaSeparatedNames(whitelistAppNames);
        // Collects a summary of every permission for the single debug line after the stream.
        StringBuilder appDetails = new StringBuilder(); 
        List<HpDeviceAppDetails> hpDeviceAppDetails 
                = Arrays.stream(permissions).map((permission) -> {
                    boolean whiteListed = allowAllApp ||
                                        HpOxpPermission.getPaperCutAppPermissionIds()
                                                .contains(permission.getId()) ||
                                        whitelistAppList.contains(
                                                permission.getName().toLowerCase());
                    // The separator goes before every entry but the first, giving "AppId: a ... ,
                    // AppId: b ...".
                    if(!appDetails.isEmpty()) {
                       appDetails.append(", ");
                    }
                    appDetails.append("AppId: ").append(permission.getId())
                              .append(" Name: ").append(permission.getName())
                              .append(" whitelisted: ").append(whiteListed);
                    return new HpDeviceAppDetails(permission.getName(), 
                                                permission.getId(), 
                                                whiteListed);
                }).collect(Collectors.toList());
        logger.debug("Application permission for deviceId: {} details:[{}]", 
                adminDetails.getDeviceId(), 
                appDetails);
        return hpDeviceAppDetails;
    }

    /**
     * Guest IDs are the permissions whose lowercased name is in the guest list, minus those whose
     * ID is in the HpOxpPermission set, so those apps never get guest access. Order follows the
     * device's permission array. An empty setting parses to {""}, so it matches only a permission
     * with an empty name.
     */
    private List<String> getGuestPermissionIdList(final String guestWhitelistAppNames, 
                                                    final Permission[] permissions) {
        Set<String> guestWhitelistAppList 
                = createAppListFromCommaSeparatedNames(guestWhitelistAppNames);
        return Arrays.stream(permissions).filter( permission -> {
                    return guestWhitelistAppList.contains(
                                                permission.getName().toLowerCase());
                    })
                    .filter(permission -> {
                        return !HpOxpPermission.getPaperCutAppPermissionIds()
                                .contains(permission.getId());
                    })
                    .peek(permission -> logger.debug(
                            "Guest app permission DeviceId: {}, AppId: {}, Name: {}", 
                            adminDetails.getDeviceId(), 
                            permission.getId(),
                            permission.getName()))
                    .map(Permission::getId)
                    .collect(Collectors.toList());
    }


    /**
     * Splits on commas, then trims and lowercases each name, so duplicates and case variants
     * collapse; for example, "Scan, scan ,SCAN" gives {"scan"}. A trailing comma adds nothing
     * because String.split drops trailing empty strings, while ",," inside the text adds "".
     */
    private Set<String> createAppListFromCommaSeparatedNames(String whitelistAppNames) {
        return Stream.of(whitelistAppNames.split(","))
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .collect(Collectors.toCollection(HashSet::new));
    }
}
