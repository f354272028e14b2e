/*
 * Ties one networked device to the ext-device framework through the ExtDeviceCommon base class.
 * Spring creates it as a prototype bean, so each device gets its own instance and its own cached
 * admin details and deployment status. Configuration is checked against the declared types and
 * ranges in SharpOsaN2ConfigOption, and polling periods are read from it. Live session state, such
 * as error status and cleanup, comes from the injected SharpOsaN2Manager. The deploy method starts
 * an auto-setup task and records the outcome, and deviceRegistered later clears the staged flag
 * once the device reports in.
 */
package com.brarorex.device.web.sharposan2;

import biz.papercut.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;

import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.deploy.AutoSetupDeploymentStatusManager;
import com.brarorex.server.lang.ext.device.deploy.DeploymentStatusManager;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.util.Collections;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup a fresh instance, so fields such as adminDetails and the
 * status manager are never shared between devices.
 */
@SharpOsaN2
@Component
@Scope("prototype")
@SuppressWarnings("CdiInjectionPointsInspection")
public class SharpOsaN2ExtDevice extends ExtDeviceCommon {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2ExtDevice.class);

  private final SharpOsaN2Manager sharpOsaN2Manager;
  private final ExtDeviceAPI extDeviceAPI;
  /**
   * Built on first use by getAdminDetails from the "system.hostname" config and then kept, so this
   * instance keeps the first hostname it read.
   */
  private SharpOsaN2AdminDetails adminDetails;
  /**
   * Owned by this device. deploy writes the task id or creation error into it, and
   * getDeploymentStatusManager hands it to the framework.
   */
  private final AutoSetupDeploymentStatusManager autoSetupDeploymentStatusManager =
      new AutoSetupDeploymentStatusManager();

  /**
   * Constructs this class with the provided {@link ExtDeviceAPI} and {@link SharpOsaN2Manager}.
   *
   * @param extDeviceAPI provides access to the API related to the Ext Device Framework
   * @param sharpOsaN2Manager provides access to manage Sharp N2 Device
   */
  @Autowired
  public SharpOsaN2ExtDevice(
      final ExtDeviceAPI extDeviceAPI, final SharpOsaN2Manager sharpOsaN2Manager) {
    this.sharpOsaN2Manager = sharpOsaN2Manager;
    this.extDeviceAPI = extDeviceAPI;
    // Passes the API to the base class, whose getDeviceAPI() the other methods call. The field
    // copy is still used by getConfigKey.
    setDeviceAPI(this.extDeviceAPI);
  }

  @PostConstruct
  private void init() {}

  @PreDestroy
  private void destroy() {
    // Nothing to do
  }

  @Override
  protected void readAndVerifyAdditionalConfiguration() {
    // Every option must report one of four value types. An option with none throws
    // IllegalStateException, and the options after it are not verified.
    for (final SharpOsaN2ConfigOption option : SharpOsaN2ConfigOption.values()) {
      final String key = getConfigKey(option);
      if (option.isString()) {
        verifyConfigWithDefault(key, option.getStringDefault());
      } else if (option.isBoolean()) {
        verifyConfigWithDefault(key, option.getBooleanDefault());
      } else if (option.isInteger()) {
        // Integer and double options are checked against their minimum and maximum as well as
        // given a default.
        verifyConfigWithDefault(
            key,
            option.getMinIntegerValue(),
            option.getMaxIntegerValue(),
            option.getIntegerDefault());
      } else if (option.isDouble()) {
        verifyConfigWithDefault(
            key, option.getMinDoubleValue(), option.getMaxDoubleValue(), option.getDoubleDefault());
      } else {
        throw new IllegalStateException(
            String.format("Configuration option \"%s\" has an unknown type", option.name()));
      }
    }
  }

  @Override
  protected void registerDevice() {}

  @Override
  public void deviceRegistered(final String sharpUpdateUrl) {
    // The base handling runs first. The follow-up steps run only when a deployment was staged, so
    // an ordinary re-registration changes nothing here.
    super.deviceRegistered(sharpUpdateUrl);

    // if there was a task in progress, clear it (it has finished running)
    if (isDeviceStaged()) {
      // The flag is cleared before notifying, so the status report sees the deployment as
      // finished. The configuration-change event follows.
      setDeviceStaged(false);
      notifyDeploymentStatus();
      logger.debug("Device {} has been deployed.", getDeviceId());
      deviceConfigurationChanged();
    }
  }

  @Override
  protected boolean isDeviceAdminRequired() {
    return false;
  }

  @Override
  protected void updateDeviceRegistrationSuccessStatus() {}

  /**
   * Returns the string which can be used as a key for storing the provided config.
   *
   * @param option The configuration option to get a config key for
   * @return configuration string key
   */
  protected String getConfigKey(final ExtDeviceConfigOption option) {
    // The key combines the device id with the option, so the same option is stored separately for
    // each device.
    return ConfigUtil.getDeviceConfigKey(getDeviceId(), option, extDeviceAPI);
  }

  @Override
  protected String getDeviceHostName() {
    return getAdminDetails().getDeviceHostName();
  }

  @Override
  protected short getDevicePort() {
    // The port constant and the log text are both chosen from useSsl, which is evaluated twice.
    final short port = (short) (useSsl()
        ? SharpOsaN2ServerConstants.HTTPS_PORT : SharpOsaN2ServerConstants.HTTP_PORT);
    final String formatString = useSsl() ? "Using HTTPS port {}" : "Using HTTP port {}";
    logger.debug(formatString, port);
    return port;
  }

  /**
   * Parses the option's stored text as a long. Non-numeric text, for example "abc", falls back to
   * the option's integer default, as does null, since Long.parseLong throws NumberFormatException
   * for it.
   */
  private long getConfigLong(final SharpOsaN2ConfigOption option) {
    final String stringValue = getConfig(option);
    long longValue;
    try {
      longValue = Long.parseLong(stringValue);
    } catch (final NumberFormatException e) {
      longValue = option.getIntegerDefault();
      // yes, this could happen every time - but only if there is bad data config data
      logger.debug(
          "getConfigLong: NumberFormatException for deviceId={}, key={}, value={}. Using default={}",
          getDeviceId(),
          option.getKey(),
          stringValue,
          longValue);
    }
    return longValue;
  }

  public long getPeriodErrorInMillis() {
    // The config value is in seconds, so a stored 30 becomes 30000 milliseconds.
    // getPeriodPingInMillis works the same way.
    return Duration.ofSeconds(getConfigLong(SharpOsaN2ConfigOption.PERIOD_ERROR)).toMillis();
  }

  public long getPeriodPingInMillis() {
    return Duration.ofSeconds(getConfigLong(SharpOsaN2ConfigOption.PERIOD_PING)).toMillis();
  }

  @Override
  protected DeviceRegistration getRegistration() {
    // The composite holds only one cleanup registration, bound to this device and the manager.
    return new CompositeDeviceRegistration(
        Collections.singletonList(new SharpOsaN2CleanupRegistration(this, sharpOsaN2Manager)));
  }

  /**
   * Sets the value for a config item.
   *
   * @param key the key for the config item
   * @param value the value for the config item
   */
  public void setDeviceConfig(final String key, final @Nullable String value) {
    getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
  }

  @Override
  protected void updateDeviceIdleStatus() {
    // A live session with an error status sets that text as the device error. If there is no
    // session or no error, the base idle-status update runs instead.
    sharpOsaN2Manager.getDeviceSessionByPapercutId(getDeviceId())
        .flatMap(sharpOsaN2Manager::getDeviceErrorStatus)
        .ifPresentOrElse(this::setDeviceError, this::defaultUpdateDeviceIdleStatus);
  }

  /**
   * Synchronized so that concurrent callers build and share a single admin details object.
   */
  private synchronized SharpOsaN2AdminDetails getAdminDetails() {
    if (adminDetails == null) {
      final String deviceHostname = getConfig("system.hostname");
      adminDetails = new SharpOsaN2AdminDetails(getDeviceId(), deviceHostname);
    }

    return adminDetails;
  }

  private void setDeviceError(final String errorMessage) {
    getDeviceAPI().setDeviceErrorState(getDeviceId(), errorMessage);
  }

  private void defaultUpdateDeviceIdleStatus() {
    super.updateDeviceIdleStatus();
  }

  @Override
  public synchronized void deploy() {
    logger.debug("Deploying device {}.", getDeviceId());

    // The admin credentials come from device config and are passed straight into the auto-setup
    // parameters.
    final String adminUser = getConfig("ext-device.admin.username");
    final String adminPass = getConfig("ext-device.admin.password");

    try {
      // notifyDeploymentStatus is passed as the progress callback. The returned task id identifies
      // the run for the status manager.
      final String latestAutoSetupTaskId =
          getDeviceAPI()
              .deployDeviceByAutoSetup(
                  new SharpAutoSetupParams(
                      getDeviceAPI().getRegisteredDeviceType(getDeviceId()).getDisplayName(),
                      getDeviceName(),
                      getDeviceHostName(),
                      adminUser,
                      adminPass,
                      getDeviceAPI().getDeviceSiteServerUuid(getDeviceId()),
                      true,
                      true,
                      true),
                  this::notifyDeploymentStatus);

      // Any earlier creation error is cleared before the new task id is stored, so the status
      // reflects only this attempt.
      autoSetupDeploymentStatusManager.setAutoSetupCreationError(null);
      autoSetupDeploymentStatusManager.setLatestAutoSetupTaskId(latestAutoSetupTaskId);
    } catch (final Exception e) {
      logger.error("Failed to begin deploying device via autosetup", e);
      // On failure only the error message is recorded. The previously stored task id is left as it
      // was.
      autoSetupDeploymentStatusManager.setAutoSetupCreationError(e.getLocalizedMessage());
      return;
    } finally {
      // The finally block runs after both the success path and the early return in the catch, so
      // every attempt is reported.
      notifyDeploymentStatus();
    }
  }

  @Override
  public DeploymentStatusManager getDeploymentStatusManager() {
    return autoSetupDeploymentStatusManager;
  }
}
