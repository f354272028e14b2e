/*
 * Extends the base HP device with quota and statistics service registration and an
 * account-selection app. The print release app is enabled from the device API rather than always.
 * Extra configuration defaults are set before the base checks. A scan client is created only when
 * the discovery tree advertises scanning, and scan sessions bind that client to the device's
 * callback and destination URIs.
 */
package com.brarorex.device.web.hp;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.quota.HpQuotaAdminClient;
import com.brarorex.device.web.hp.quota.HpQuotaRegistration;
import com.brarorex.device.web.hp.scan.HpScanClient;
import com.brarorex.device.web.hp.scan.HpScanSession;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;
import com.brarorex.device.web.hp.statistics.HpStatisticsAdminClient;
import com.brarorex.device.web.hp.statistics.HpStatisticsRegistration;
import com.brarorex.device.web.hp.ui.HpAccountSelectionAppRegistration;
import com.brarorex.device.web.hp.ui.HpPrintReleaseAppRegistration;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.hp.HpFutureSmartConfigOption;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.Arrays;
import java.util.List;

import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Common code to handle basic multi-function device functionality such as quota
 * checks and scanning
 */
@Hp
@Component
@Scope("prototype")
public class HpOxpdMultiFunctionExtDevice extends HpOxpdExtDevice {

    /**
     * Scanned images go to this path plus "/deviceId/jobId"; SCAN_EVENTS_PATH plus "/deviceId"
     * receives scan events.
     */
    private static final String SCAN_RECEIVER_PATH = "/device-web/hp-ws/scan-image";
    static final String SCAN_EVENTS_PATH = "/device-web/hp-ws/scan-events";

    /**
     * Discovery tree resource type of the scan feature
     */
    private static final String SCAN_FEATURE = "OXPd:Scan";

    // region Instance fields
    private HpQuotaAdminClient quotaAdminClient;

    private HpStatisticsAdminClient statisticsAdminClient;

    /**
     * Stays null when the discovery tree lists no scan feature, and createScanSession passes it on
     * as is.
     */
    private HpScanClient scanClient;
    // endRegion

    @Autowired
    public HpOxpdMultiFunctionExtDevice(EventBus eventBus, ExtDeviceAPI extDeviceAPI, HpUiContextCache uiContextCache,
                                     HpAuthenticationState authState, HpOxpdUtils oxpdUtils, ServerConfig serverConfig) {
        super(eventBus, extDeviceAPI, uiContextCache, authState, oxpdUtils, serverConfig);
    }

    @Override
    protected List<DeviceRegistrationStep> getServiceRegistrations(long deviceId, OXPdDiscoveryTree discoveryTree, String serverBaseUrl) {

        // Quota and statistics run in that order, after authorization and before the settle delay
        // in the base step order.
        return Arrays.asList(
            new HpQuotaRegistration(deviceId, discoveryTree, serverBaseUrl, quotaAdminClient),
            new HpStatisticsRegistration(deviceId, discoveryTree, serverBaseUrl, statisticsAdminClient));
    }

    @Override
    protected List<DeviceRegistrationStep> getAppRegistrations(long deviceId, OXPdDiscoveryTree discoveryTree, String serverBaseUrl) {

        // Print release is registered either way, with its enabled flag taken from the device API;
        // account selection is always registered as enabled.
        boolean printReleaseEnabled = getDeviceAPI().isPrintReleaseEnabled(getDeviceId());

        return Arrays.asList(
            new HpPrintReleaseAppRegistration(deviceId, discoveryTree, serverBaseUrl, uiClient,
                oxpdUtils, printReleaseEnabled),
            new HpAccountSelectionAppRegistration(deviceId, discoveryTree, serverBaseUrl, uiClient,
                oxpdUtils, true));
    }

    @Override
    protected void readAndVerifyAdditionalConfiguration() {

        verifyConfigWithDefault(getConfigKey(HpFutureSmartConfigOption.RESTRICTED_MULTIPLE_TXNS), "N");

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), "Y");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE), "Y");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE), "A4");

        // Runs after the subclass defaults, so the base still builds adminDetails last.
        super.readAndVerifyAdditionalConfiguration();
    }

    public HpScanSession createScanSession(String username, String serverJobId, Validator validator) {

        long deviceId = getDeviceId();

        // For device 7 and job "j1" this is the server base followed by
        // "/device-web/hp-ws/scan-image/7/j1", and the callback below ends in "/scan-events/7".
        String destinationUri = serverBaseUrl() + SCAN_RECEIVER_PATH + "/" + deviceId + "/" + serverJobId;

        String callbackUri = serverBaseUrl() + SCAN_EVENTS_PATH + "/" + deviceId;

        // Uses the UI context id cached for this device, so the session is bound to the device's
        // current UI context.
        String uiContextId = uiContextCache.getUiContextIdPerDevice(deviceId);

        return new HpScanSession(scanClient, getDeviceAPI(), validator, eventBus, username, deviceId, serverJobId,
            destinationUri, callbackUri, uiContextId);
    }

    @Override
    protected void setupSoapClients(long deviceId, OXPdDiscoveryTree discoveryTree) {
        // The base clients are built first, and then the clients that exist only on multi-function
        // devices.
        super.setupSoapClients(deviceId, discoveryTree);
        if (scanningFeatureAvailable(discoveryTree)) {
            scanClient = new HpScanClient(adminDetails, eventBus, discoveryTree, oxpdUtils);
        }
        quotaAdminClient = new HpQuotaAdminClient(adminDetails, discoveryTree, oxpdUtils);
        statisticsAdminClient = new HpStatisticsAdminClient(adminDetails, discoveryTree, oxpdUtils);
    }

    @Override
    protected void cleanupSoapClients() {
        // Clears the base clients first, then the three clients added by this subclass.
        super.cleanupSoapClients();
        scanClient = null;
        quotaAdminClient = null;
        statisticsAdminClient = null;
    }

}
