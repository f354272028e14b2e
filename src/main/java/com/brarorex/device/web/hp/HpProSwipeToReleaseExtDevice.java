/*
 * Drives one HP Pro device in swipe-to-release mode as a prototype-scoped bean, so each device
 * gets its own instance over shared collaborators. readAndVerifyAdditionalConfiguration checks the
 * config and builds adminDetails. registerDevice, validateDeviceType and setupClients all call the
 * device with those admin details. Registration uses setupClients to build the accessories and
 * certificate clients, and getRegistrationSteps turns them into an optional certificate step plus
 * a card reader step, with no service registrations. A later card swipe reaches startLoginProcess,
 * which authenticates the card so the owner's jobs are released, and hidRestartReading re-arms the
 * reader against the Pro callback URL.
 */
package com.brarorex.device.web.hp;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.NetworkUtils;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedString;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.pro.accessories.HpProAccessoriesClient;
import com.brarorex.device.web.hp.pro.accessories.HpProCardReaderRegistration;
import com.brarorex.device.web.hp.pro.auth.HpOxpProCertificateManagement;
import com.brarorex.device.web.hp.pro.auth.HpProCertificationRegistration;
import com.brarorex.device.web.hp.pro.exception.HpOpsUnavailableException;
import com.brarorex.device.web.hp.pro.soap.HpOxpProUtils;
import com.brarorex.device.web.hp.pro.utils.HpProUtils;
import com.brarorex.server.lang.ext.device.AuthStatus;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.GeneralAuthStatus;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This device does not connect as a regular 'user', but has an 'admin' user, and this 'admin' user
 * sets up the card swiped on an HP Pro MFP as the user performing the release
 */
@HpPro
@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class HpProSwipeToReleaseExtDevice extends HpOxpProExtDevice {
  private static final Logger logger = LoggerFactory.getLogger(HpProSwipeToReleaseExtDevice.class);

  /**
   * The status key is resolved from MessagesPackage, and the two HP specific keys from
   * HpMessagesPackage.
   */
  private static final String STATUS_REGISTRATION_FAILED_KEY = "ext-device.status.registration-failed";
  private static final String MESSAGE_INVALID_DEVICE_TYPE_KEY =
      "ext-device.hp-pro.registration.invalid-device-type";
  private static final String MESSAGE_MISSING_OPS_KEY = "ext-device.hp-pro.registration.missing-ops-server";

  @Autowired
  public HpProSwipeToReleaseExtDevice(
      ExtDeviceAPI extDeviceAPI,
      HpAuthenticationState authState,
      HpOxpProUtils oxpdUtils,
      ServerConfig serverConfig,
      HpOxpAppDetailsLogger appDetailsLogger) {
    super(extDeviceAPI, authState, oxpdUtils, serverConfig, appDetailsLogger);
  }

  @Override
  protected void registerDevice() throws Exception {
    final long deviceId = getDeviceId();
    final String deviceName = getDeviceName();
    this.integrationSuccessful = false;

    logger.debug("Registering device {} / {} ...", deviceId, deviceName);

    NetworkUtils.safelySetupHTTPSToIgnoreHostnameAndTrustErrors("com.hp.www");

    // The tree is fetched with the admin details from readAndVerifyAdditionalConfiguration, and
    // both setupDevice and the OPS check below are driven by it.
    OXPdDiscoveryTree discoveryTree = oxpdUtils.createDiscoveryTree(adminDetails, true);
    logger.debug("Discovery tree retrieved for device {} / {}: {}", deviceId, deviceName, discoveryTree);

    try {
      setupDevice(deviceId, discoveryTree, deviceName);
    } catch (HpOpsUnavailableException e) {
      // The OPS requirement is judged from the discovery tree itself, not from the exception.
      final boolean requiresHpOpsInstalled = HpProUtils.requiresHpOpsServer(discoveryTree);
      if (requiresHpOpsInstalled) {
        // if we do not have an OPS server, throw a failed registration error now
        final String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY);
        final String errorMessage = Messages.getString(HpMessagesPackage.class, MESSAGE_MISSING_OPS_KEY);
        logger.error("Device {} / {} does not have an OPS server", deviceId, deviceName);
        forceRequestStop(statusMessage, errorMessage);
      }
    }

    this.integrationSuccessful = true;
    logger.debug("Registered device {} / {} successfully", deviceId, deviceName);
  }

  @Override
  protected void readAndVerifyAdditionalConfiguration() {
    verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.USE_SSL), false);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.PORT_NUM), "80");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 3600, 300);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 3600, 60);
    verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS), 0, 20, 5);
    verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID), "");
    verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.ACCESSORY_POLL_RETRY), 0, 30, 10);
    // Built last, from the configuration just verified. Registration, type validation and client
    // setup all pass these details to the device.
    adminDetails = createAdminDetailsFromConfig();
  }

  @Override
  public void setHomeScreenMessage(final String messageKey, final boolean visibleForGuestOnly) {
    if (messageKey == null) {
      logger.error("Null Message key for Hp Pro device message");
      throw new ApplicationException("Null Message key for Hp Pro device message");
    }

    // Get the LocalizedStrings from the properties file
    LocalizedStrings localizedMessage =
        oxpdUtils.createLocalizedStrings(HpMessagesPackage.class, messageKey);
    for (LocalizedString localisedString : localizedMessage.getLocalizedString()) {
      String message = localisedString.getValue();
      logger.error("Hp Pro device swipe card is unsuccessful. "
          + "Message key: {}, Message: {}", messageKey, message);
    }
  }

  @Override
  void validateDeviceType(long deviceId, OXPdDiscoveryTree discoveryTree) {
    // check that device type is correct - we'll get back a preferred 'DeviceAuthentication'
    // agent. If it's a professional device, it will have a preferred connection of PLAIN
    final boolean isHpPro = oxpdUtils.getPreferredBinding(
            oxpdUtils.createAuthenticationProxy(discoveryTree, adminDetails).GetSupportedAgentBindings())
        .equals(Binding.PLAIN);
    if (!isHpPro) {
      final String errorMessage = Messages.getString(HpMessagesPackage.class, MESSAGE_INVALID_DEVICE_TYPE_KEY);
      final String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY);
      logger.error("HP Device is not a Professional device, stopping integration...");
      forceRequestStop(statusMessage, errorMessage);
    }
  }

  @Override
  protected void setupClients(final long deviceId, final OXPdDiscoveryTree discoveryTree) {
    accessoriesClient = new HpProAccessoriesClient(adminDetails, discoveryTree, oxpdUtils);
    hpOxpCertificateManagement = new HpOxpProCertificateManagement(adminDetails, discoveryTree, oxpdUtils);
  }

  @Override
  List<DeviceRegistrationStep> getRegistrationSteps(
      final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl) {
    final List<DeviceRegistrationStep> steps = new ArrayList<>();
    final long deviceId = getDeviceId();
    final String additionalCardReadersVidPid = getConfig(HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID);

    if (useSsl()) {
      steps.add(new HpProCertificationRegistration(
          deviceId,
          discoveryTree,
          serverBaseUrl,
          hpOxpCertificateManagement,
          serverConfig));
    }

    steps.add(new HpProCardReaderRegistration(
        deviceId,
        discoveryTree,
        serverBaseUrl,
        accessoriesClient,
        true,
        additionalCardReadersVidPid));
    return steps;
  }

  @Override
  protected List<DeviceRegistrationStep> getServiceRegistrations(
      final long deviceId, final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl) {
    // no service registrations for Swipe Only devices
    return Collections.emptyList();
  }

  @Override
  public void hidRestartReading(final String accessoryContextId) {
    accessoriesClient.hidStopReading(accessoryContextId);
    String callBackUrl = serverBaseUrl() + "/device-web/AccessoriesCallbackHandlerPro";
    accessoriesClient.hidStartReading(accessoryContextId, getDeviceId(), callBackUrl);
  }

  @Override
  public void startLoginProcess(String swipedCardNumber) {
    String cardNumber = this.authState.getCardNumberPerDeviceAndInvalidate(getDeviceId());
    final CardIDAuthResponse authResponse = getDeviceAPI().authenticateUserWithCard(getDeviceId(), cardNumber, null);
    final AuthStatus status = authResponse.getStatus();

    if (status == GeneralAuthStatus.SUCCESS) {
      logger.debug("{} Print jobs released successfully for user {}",
          authResponse.getAutoReleasedJobs(), authResponse.getUserName());
    } else {
      logger.error("Failed to release jobs for user {}, status={}", authResponse.getUserName(), status.getDescription());
    }
  }

  @Override
  String getAccessoryCallbackUrl() {
    return serverBaseUrl() + "/device-web/AccessoriesCallbackHandlerPro";
  }

  @Override
  public int getAccessoryPollRetry() {
    return getConfigInt(HpFutureSmart4ConfigOption.ACCESSORY_POLL_RETRY);
  }
}
