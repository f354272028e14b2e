package com.brarorex.device.web.sharposa;

import biz.papercut.pcng.service.device.autosetup.sharp.SharpAutoSetupParams;

import com.brarorex.device.web.sharposa.util.ConfigUtil;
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
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sharp OSA N2.0 device driver.
 */
@SharpOsa
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SharpOsaExtDevice extends ExtDeviceCommon {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaExtDevice.class);

  private final SharpOsaManager sharpOsaManager;
  private final ExtDeviceAPI extDeviceAPI;
  /**
   * Built lazily by getAdminDetails and never reset. A later change to system.hostname is not seen
   * by this instance.
   */
  private SharpOsaAdminDetails adminDetails;

  /**
   * Prototype scope gives each device instance its own status manager, holding the last auto-setup
   * task id and creation error.
   */
  private final AutoSetupDeploymentStatusManager autoSetupDeploymentStatusManager =
      new AutoSetupDeploymentStatusManager();

  /**
   * Constructor for injecting dependencies.
   *
   * @param extDeviceAPI            the external device API
   * @param sharpOsaManager         the Sharp OSA manager
   */
  @Autowired
  public SharpOsaExtDevice(
      final ExtDeviceAPI extDeviceAPI,
      final SharpOsaManager sharpOsaManager) {
    this.sharpOsaManager = sharpOsaManager;
    this.extDeviceAPI = extDeviceAPI;

    // The API is also handed to the base class. Other methods reach it through getDeviceAPI().
    this.setDeviceAPI(extDeviceAPI);
  }

  /**
   * Perform initialization tasks on startup (managed by Spring).
   */
  @PostConstruct
  private void init() {}

  /**
   * Perform destruction tasks on shutdown (managed by Spring).
   */
  @PreDestroy
  private void destroy() {}

  /**
   * Read and verify additional configuration of the device that are not required by the base
   * device implementation.
   */
  @Override
  protected void readAndVerifyAdditionalConfiguration() {
    // This literal must match the type string registered in createSharpOsaLeDeviceType. Otherwise
    // LE devices would verify the offline awake option they were registered without.
    final boolean isLE = "EXT_SHARP_OSA_LE"
        .equals(ConfigUtil.getDeviceTypeName(extDeviceAPI, getDeviceId()));
    final SharpOsaConfigOption[] options = SharpOsaConfigOption.values();
    for (final SharpOsaConfigOption option : options) {
      if (isLE && option == SharpOsaConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES) {
        continue;
      }
      final String key = getConfigKey(option);
      if (option.isString()) {
        this.verifyConfigWithDefault(key, option.getStringDefault());
      } else if (option.isBoolean()) {
        this.verifyConfigWithDefault(key, option.getBooleanDefault());
      } else if (option.isInteger()) {
        this.verifyConfigWithDefault(key, option.getMinIntegerValue(), option.getMaxIntegerValue(),
            option.getIntegerDefault());
      } else if (option.isDouble()) {
        this.verifyConfigWithDefault(key, option.getMinDoubleValue(), option.getMaxDoubleValue(),
            option.getDoubleDefault());
      } else {
        // An option whose type matches none of the four branches fails the whole verification, so
        // a new option type needs a branch here.
        throw new IllegalStateException(
            String.format(
                "Configuration option \"%s\" has an unknown type", option.getKey()));
      }
    }
  }

  /**
   * Registers the device.
   */
  @Override
  protected void registerDevice() {
    /*
     * Intentionally empty; the device registration is not performed here.
     */
  }

  /**
   * Delegate to superclass implementation and then perform additional behavior for this device
   * driver.
   *
   * @param ipAddress the IP address of the device
   */
  @Override
  public void deviceRegistered(final String ipAddress) {
    super.deviceRegistered(ipAddress);

    // The staged flag is cleared first, so later registrations of the same device skip this block.
    // Only then are deployment status and config change announced.
    if (isDeviceStaged()) {
      setDeviceStaged(false);

      notifyDeploymentStatus();
      logger.debug(
          "Device {} has been deployed.",
          getDeviceId());
      this.deviceConfigurationChanged();
    }
  }

  @Override
  protected boolean isDeviceAdminRequired() {
    // This agrees with setNeedsAdminLogin(false) in the type registration.
    return false;
  }

  /**
   * Updates the device registration success status to the success state.
   */
  @Override
  protected void updateDeviceRegistrationSuccessStatus() {
    /*
     * Intentionally empty; the device status update is not performed here.
     */
  }

  /**
   * Returns the device-specific configuration key for the given option.
   */
  @Override
  protected String getConfigKey(final ExtDeviceConfigOption option) {
    return ConfigUtil.getDeviceConfigKey(getDeviceId(), option, extDeviceAPI);
  }

  @Override
  protected String getDeviceHostName() {
    // The hostname comes from the cached admin details, read from "system.hostname" on first use.
    return getAdminDetails().getDeviceHostName();
  }

  /**
   * Return the port to use to communicate with this device. The device has different ports for TLS
   * and non-TLS communication.
   */
  @Override
  protected short getDevicePort() {
    // The port follows only the TLS setting: 443 with SSL, 80 without. No configured port is
    // consulted.
    final short port = (short) (useSsl()
        ? SharpOsaServerConstants.HTTPS_PORT : SharpOsaServerConstants.HTTP_PORT);
    final String formatString = useSsl() ? "Using HTTPS port {}" : "Using HTTP port {}";
    logger.debug(formatString, port);
    return port;
  }

  /**
   * Get the specified setting as a long value. If the configured value can't be parsed to a long,
   * then the default value is returned.
   *
   * @param option the config option
   * @return the value of the given config option
   */
  private long getConfigLong(final SharpOsaConfigOption option) {
    // Any unparsable value, null included, falls back to the option's integer default, widened to
    // long.
    long longValue;
    final String stringValue = getConfig(option);
    try {
      longValue = Long.parseLong(stringValue);
    } catch (final NumberFormatException e) {
      longValue = option.getIntegerDefault();
      logger.debug("getConfigLong: NumberFormatException for deviceId={}, key={}, value={}. Using default={}",
          getDeviceId(), option.getKey(), stringValue, longValue);
    }
    return longValue;
  }

  @Override
  public long getPeriodErrorInMillis() {
    // The configured value is in seconds, so 60 becomes 60000 ms.
    return Duration.ofSeconds(getConfigLong(SharpOsaConfigOption.PERIOD_ERROR)).toMillis();
  }

  @Override
  public long getPeriodPingInMillis() {
    return Duration.ofSeconds(getConfigLong(SharpOsaConfigOption.PERIOD_PING)).toMillis();
  }

  @Override
  protected DeviceRegistration getRegistration() {
    return new CompositeDeviceRegistration(
        Collections.singletonList(new SharpOsaCleanupRegistration(this, sharpOsaManager)));
  }

  /*
   * Helper Methods
   */

  public void setDeviceConfig(final String key, @Nullable final String value) {
    getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
  }

  @Override
  protected void updateDeviceIdleStatus() {
    // An error state from the server is used when this device has a session and one is set.
    // Otherwise the base-class idle update runs.
    sharpOsaManager
        .getDeviceSessionByPapercutId(getDeviceId())
        .flatMap(sharpOsaManager::getDeviceErrorStatus)
        .ifPresentOrElse(this::setDeviceError, this::defaultUpdateDeviceIdleStatus);
  }

  /**
   * Synchronized so concurrent callers build a single details object.
   */
  private synchronized SharpOsaAdminDetails getAdminDetails() {
    if (adminDetails == null) {
      final String deviceHostname = getConfig("system.hostname");
      adminDetails = new SharpOsaAdminDetails(getDeviceId(), deviceHostname);
    }
    return adminDetails;
  }

  private void setDeviceError(final String errorMessage) {
    getDeviceAPI()
        .setDeviceErrorState(getDeviceId(), errorMessage);
  }

  private void defaultUpdateDeviceIdleStatus() {
    super.updateDeviceIdleStatus();
  }

  /**
   * Synchronized so two deploys cannot interleave their updates to the status manager.
   */
  @Override
  public synchronized void deploy() {
    logger.debug(
        "Deploying device {}.",
        getDeviceId());

    final String adminUser = getConfig("ext-device.admin.username");
    final String adminPass = getConfig("ext-device.admin.password");

    try {
      String latestAutoSetupTaskId =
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

      // A stale error from an earlier failed attempt is cleared, so status reflects this run.
      autoSetupDeploymentStatusManager.setAutoSetupCreationError(null);
      autoSetupDeploymentStatusManager.setLatestAutoSetupTaskId(latestAutoSetupTaskId);

    } catch (Exception e) {
      logger.error("Failed to begin deploying device via autosetup", e);
      // On failure the task id from an earlier attempt is left in place. The finally block still
      // reports status after this return.
      autoSetupDeploymentStatusManager.setAutoSetupCreationError(e.getLocalizedMessage());
      return;
    } finally {
      notifyDeploymentStatus();
    }
  }

  public DeploymentStatusManager getDeploymentStatusManager() {
    return autoSetupDeploymentStatusManager;
  }
}
