/*
 * Extends the enterprise HP device with scanning, as a prototype-scoped component: the container
 * builds a new instance on each request, so the scan client is never shared between instances.
 * setupClients creates an HpScanClient only when the discovery tree offers scanning and fake scan
 * capability is off. That client is then handed to capability registration and to every scan
 * session, and cleanupClients clears it. Configuration checks add scan defaults before the
 * parent's, and app registration puts the integrated scanning app ahead of the parent's apps.
 */
package com.brarorex.device.web.hp;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesEventService;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.scan.HpScanClient;
import com.brarorex.device.web.hp.scan.HpScanSession;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.ui.HpEntIntegratedScanningAppRegistration;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Concrete HP OXPd device type that supports:
 * <ul>
 *   <li> Scan functionality
 * </ul>
 */
@Hp
@Component
@Scope(value = "prototype")
public class HpOxpMultiFunctionExtDevice extends HpOxpEntExtDevice {

  /**
   * Scanned images go to this path followed by /deviceId/serverJobId.
   */
  private static final String SCAN_RECEIVER_PATH = "/device-web/hp-scan-image";
  static final String SCAN_EVENTS_PATH = "/device-web/hp-ws/scan-events";

  private HpScanClient scanClient;

  @Autowired
  public HpOxpMultiFunctionExtDevice(
      final EventBus eventBus, final ExtDeviceAPI extDeviceAPI,
      final HpUiContextCache uiContextCache, final HpAuthenticationState authState,
      final HpOxpUtils oxpdUtils, final ServerConfig serverConfig,
      final HpOxpAppDetailsLogger appDetailsLogger,
      final HpSecurityProvider securityProvider,
      final HpOxpAccessoriesEventService accessoriesEventService) {
    super(eventBus, extDeviceAPI, uiContextCache, authState, oxpdUtils, serverConfig,
        appDetailsLogger, securityProvider, accessoriesEventService);
  }

  @Override
  protected void readAndVerifyAdditionalConfiguration() {
    verifyConfigWithDefault(
        getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL), "DEFAULT");
    verifyConfigWithDefault(
        getConfigKey(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS), 1, 600, 30);
    verifyConfigWithDefault(
        getConfigKey(CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS), 0, 600, 5);
    verifyConfigWithDefault(
        getConfigKey(HpFutureSmart4ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED), true);
    verifyConfigWithDefault(
        getConfigKey(HpFutureSmart4ConfigOption.FAKE_SCAN_CAPABILITY), false);
    super.readAndVerifyAdditionalConfiguration();
  }

  public HpScanSession createScanSession(
      final String username, final String serverJobId, final ScanSettings scanSettings) {
    long deviceId = getDeviceId();
    String destinationUri =
        serverBaseUrl() + SCAN_RECEIVER_PATH + "/" + deviceId + "/" + serverJobId;
    // The callbackUri is the driver's event controller.
    String callbackUri = serverBaseUrl() + SCAN_EVENTS_PATH;
    String uiContextId = uiContextCache.getUiContextIdPerDevice(deviceId);
    // scanClient is only assigned in setupClients. It is null here if that has not run, scanning
    // was unavailable, fake scan capability is on, or cleanupClients ran.
    return new HpScanSession(scanClient, eventBus, username, deviceId, serverJobId,
        destinationUri, callbackUri, uiContextId, scanSettings, authState);
  }

  @Override
  protected void setupClients(final long deviceId, final OXPdDiscoveryTree discoveryTree) {
    // We need to initialize uiClient in super.
    super.setupClients(deviceId, discoveryTree);

    // Defaults to false when unset. Returning early leaves scanClient as it was, which is null
    // unless an earlier setup assigned one without a cleanup in between.
    if (getConfigBoolean(HpFutureSmart4ConfigOption.FAKE_SCAN_CAPABILITY, false)) {
      // No scan client is created for fake scan-capability, hence returning here.
      return;
    }

    if (scanningFeatureAvailable(discoveryTree)) {
      scanClient = new HpScanClient(adminDetails, eventBus, discoveryTree, oxpdUtils);
    }
  }

  @Override
  protected List<DeviceRegistrationStep> getAppRegistrations(
      final long deviceId, final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl) {
    boolean integratedScanningEnabled = getDeviceAPI().isIntegratedScanningEnabled(deviceId);
    // Copied into an ArrayList so addFirst works even if the parent returns an unmodifiable list.
    List<DeviceRegistrationStep> apps =
        new ArrayList<>(super.getAppRegistrations(deviceId, discoveryTree, serverBaseUrl));
    // The scanning app is always registered, but it is enabled only when kiosk mode is off and
    // integrated scanning is on for this device. With kiosk mode on it is registered disabled even
    // if scanning is enabled.
    apps.addFirst(new HpEntIntegratedScanningAppRegistration(deviceId, discoveryTree, serverBaseUrl,
        uiClient, oxpdUtils, !isKioskModeEnabled() && integratedScanningEnabled));
    return apps;
  }

  @Override
  protected void cleanupClients() {
    super.cleanupClients();
    // Cleared after the parent's cleanup so a later setup without scanning does not keep using a
    // client built for an earlier discovery tree.
    scanClient = null;
  }

  @Override
  protected HpCapabilitiesRegistration getCapabilitiesRegistration(
      final OXPdDiscoveryTree discoveryTree) {
    // scanClient may be null here, for example in fake scan capability mode.
    return new HpCapabilitiesRegistration(this, scanClient, discoveryTree);
  }
}
