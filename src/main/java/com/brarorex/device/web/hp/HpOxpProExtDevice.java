/*
 * Base for HP OXPd Pro devices that holds the device's admin details, clients and composite
 * registration and drives their setup. setupDevice validates the device type, has the subclass
 * create clients, wraps the subclass's registration steps in a CompositeDeviceRegistration, runs
 * it, and then records success. The success flag, together with stored auth info, decides whether
 * re-registration is skipped, and unregistration only goes ahead once a registration was built.
 * Card reader and accessory calls delegate to accessoriesClient.
 */
package com.brarorex.device.web.hp;

import biz.papercut.pcng.util.Messages;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.hp.accessories.HpAccessory;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.pro.accessories.HpOxpProAccessoriesClient;
import com.brarorex.device.web.hp.pro.auth.HpOxpProCertificateManagement;
import com.brarorex.device.web.hp.pro.soap.HpOxpProUtils;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for HP OXPd Pro Devices.
 */
public abstract class HpOxpProExtDevice extends HpOxpExtDevice {

  private static final Logger logger = LoggerFactory.getLogger(HpOxpProExtDevice.class);

  protected final HpAuthenticationState authState;
  protected final HpOxpProUtils oxpdUtils;
  protected final ServerConfig serverConfig;
  protected final HpOxpAppDetailsLogger appDetailsLogger;

  /**
   * adminDetails and accessoriesClient are never assigned in this class. A subclass must set them
   * before any method that dereferences them is called.
   */
  protected HpDeviceAdminDetails adminDetails;
  protected HpOxpProCertificateManagement hpOxpCertificateManagement;
  protected HpOxpProAccessoriesClient accessoriesClient;
  protected CompositeDeviceRegistration registration;

  /**
   * Volatile so threads other than the one running setupDevice see changes without locking. This
   * class only ever clears integrationInProgress and only ever sets integrationSuccessful to true.
   */
  protected volatile boolean integrationInProgress;
  protected volatile boolean integrationSuccessful;

  public HpOxpProExtDevice(
      final ExtDeviceAPI extDeviceAPI,
      final HpAuthenticationState authState,
      final HpOxpProUtils oxpdUtils,
      final ServerConfig serverConfig,
      final HpOxpAppDetailsLogger appDetailsLogger) {

    this.authState = authState;
    this.oxpdUtils = oxpdUtils;
    this.serverConfig = serverConfig;
    this.appDetailsLogger = appDetailsLogger;

    // Set in the constructor so getDeviceAPI is available to every later call.
    setDeviceAPI(extDeviceAPI);
  }

  protected void setupDevice(long deviceId, OXPdDiscoveryTree discoveryTree, String deviceName)
      throws Exception {

    String serverBaseUrl = serverBaseUrl();

    validateDeviceType(deviceId, discoveryTree);

    // Clients are created before the steps are built, so getRegistrationSteps can rely on them.
    setupClients(deviceId, discoveryTree);

    try {
      // The field is replaced before setup runs. If setup throws, registration still holds the new
      // composite and unregisterDevice will treat it as existing.
      registration = new CompositeDeviceRegistration(
          getRegistrationSteps(discoveryTree, serverBaseUrl));

      getRegistration().setup();
    } finally {
      // Runs on success and failure alike. On failure the exception propagates and
      // integrationSuccessful keeps its previous value.
      integrationInProgress = false;
    }
    // Unless an exception has been thrown, we are here and can therefore declare this device setup
    // completed.
    integrationSuccessful = true;
    appDetailsLogger.log(getDeviceId(), getDeviceName(), List.of());

    logger.debug("Registered device {} / {}", deviceId, deviceName);
  }

  @Override
  protected void verifyDeviceStatus() throws MalformedURLException, ConnectException {
    verifyDeviceStatus(adminDetails);
  }

  public void updateDeviceStatusWithCardReaderException(Exception e) {
    // Example: with a 60-second error period at 10:15:00, the retry time reads 10:16:00 AM, using
    // the 12-hour pattern.
    String retryPeriod = formatTime(LocalDateTime.now().plus(getPeriodErrorInMillis(),
        ChronoUnit.MILLIS), "hh:mm:ss a");
    String message = Messages.getString(
        MessagesPackage.class, "hp-oxpd.open-card-reader.error", retryPeriod);
    updateStatus(e, message);
    // After the status shows the error, re-registration is forced.
    forceDeviceReregistration();
  }

  abstract List<DeviceRegistrationStep> getRegistrationSteps(
      final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl);

  protected abstract List<DeviceRegistrationStep> getServiceRegistrations(final long deviceId,
      final OXPdDiscoveryTree discoveryTree,
      final String serverBaseUrl);

  @Override
  protected DeviceRegistration getRegistration() {
    return registration;
  }

  @Override
  protected abstract void readAndVerifyAdditionalConfiguration();

  public boolean isIntegrationSuccessful() {
    return integrationSuccessful;
  }

  abstract void validateDeviceType(final long deviceId, final OXPdDiscoveryTree discoveryTree);

  public void registerCardReader(final int vendorId, final int productId) {
    accessoriesClient.registerCardReaders(getDeviceId(),
        Collections.singleton(new HpAccessory(vendorId, productId)), getAccessoryCallbackUrl());
  }

  abstract String getAccessoryCallbackUrl();

  @Override
  protected void unregisterDevice() throws Exception {
    long deviceId = getDeviceId();
    String deviceName = getDeviceName();

    logger.debug("Unregistering device {} / {}", deviceId, deviceName);
    // registration is null when setupDevice never got as far as building the composite, for
    // example when validateDeviceType or setupClients threw. In that case there is nothing for the
    // parent to undo.
    if (registration != null) {
      super.unregisterDevice();
    } else {
      logger.debug(
          "unregisterDevice skipped as earlier registration does not exist");
    }
    logger.debug("Unregistered device {} / {}", deviceId, deviceName);
  }

  @Override
  protected boolean isSkipRegisterDevice() {
    // If there's authInfo (device is unlocked/locked), skip recreating a registration.
    return authState.getAuthInfoPerDevice(getDeviceId()).isPresent() && isIntegrationSuccessful();
  }

  public abstract void setHomeScreenMessage(final String message, final boolean show);

  public abstract void startLoginProcess(String cardNumber);

  public void hidOpen(final String accessoryContextId) {
    accessoriesClient.hidOpen(accessoryContextId, getDeviceId());
  }

  public void configureCommonCardReader(final String accessoryContextId) {
    // Authentication options are read fresh on each call, so server-side changes apply to the next
    // configuration.
    AuthenticationOptions authOptions = getDeviceAPI().getAuthenticationOptions(getDeviceId());
    accessoriesClient.configureCommonCardReader(accessoryContextId, authOptions);
  }

  public @Nonnull
  Accessory[] getAccessories() {
    // The @Nonnull contract rests on accessoriesClient.getAccessories.
    return accessoriesClient.getAccessories();
  }

  public abstract void hidRestartReading(final String accessoryContextId);

  protected abstract void setupClients(final long deviceId, final OXPdDiscoveryTree discoveryTree);

  @Override
  protected String getDeviceHostName() {
    // Throws NullPointerException while adminDetails is unset; the same holds for getDevicePort.
    return adminDetails.getHostname();
  }

  @Override
  protected short getDevicePort() {
    return adminDetails.getDiscoveryTreePort();
  }

  public abstract int getAccessoryPollRetry();
}
