/*
 * Installs and removes the RXSP and MF embedded apps on a networked device, and reports each stage
 * through extDeviceAPI.updateDeviceStatus. Both install and uninstall first claim the device host
 * name in deviceLock and then build an Installer through CreateInstaller. They then drive it
 * through app-list checks, package installs or uninstalls, SP mode changes and reboots, and
 * release the lock in finally. Reboots go through rebootAndWaitForDevice, which uses waitUntilTrue
 * to ping the device until it drops off the network and comes back. After an install,
 * updateDeviceSetting sends this server's address and SSL port to the device servlet, and the MF
 * version is stored as device config.
 */
package com.brarorex.device.web.ricoh;

import biz.papercut.pcng.server.ServerConfig;
import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.ApplicationInfo;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.device.web.ricoh.installer.Application;
import com.brarorex.device.web.ricoh.installer.Constants;
import com.brarorex.device.web.ricoh.installer.DeviceClient;
import com.brarorex.device.web.ricoh.installer.DeviceValidationException;
import com.brarorex.device.web.ricoh.installer.Installer;
import com.brarorex.device.web.ricoh.installer.ServerParams;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.helper.WebUtil;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RicohInstallManager {

  private static final Logger logger = LoggerFactory.getLogger(RicohInstallManager.class);
  /**
   * Both artifact paths are appended to the install home, and the development path first steps up
   * one directory out of it.
   */
  private static final String devArtifactPath = "/../ext/ricoh-embedded/lib/";
  private static final String prodArtifactPath = "/providers/hardware/ricoh/";

  private final ExtDeviceAPI extDeviceAPI;
  private final ServerConfig serverConfig;
  private final OkHttpClient httpClient;
  private final RicohUtils utils;


  /**
   * Holds the host names that have an install or uninstall in flight. The set is concurrent, so a
   * false return from add is the busy signal even when two request threads race for the same host.
   */
  private final Set<String> deviceLock = ConcurrentHashMap.newKeySet();

  @Autowired
  public RicohInstallManager(
      final ExtDeviceAPI extDeviceAPI,
      final ServerConfig serverConfig,
      final OkHttpClient.Builder httpClientBuilder,
      RicohUtils utils) {

    this.extDeviceAPI = extDeviceAPI;
    this.serverConfig = serverConfig;
    // The builder is built once here, so every DeviceClient this manager creates shares this one
    // OkHttpClient.
    this.httpClient = httpClientBuilder.build();
    this.utils = utils;
  }


  /**
   * Polls the checker until it returns true or until timeout seconds pass, sleeping sleepDuration
   * milliseconds between checks; the two arguments use different units. With timeout 60 and sleep
   * 10000, the checker runs at about 0, 10, 20, 30, 40 and 50 seconds, which is six tries, before
   * false is returned. Any exception thrown by the checker propagates to the caller.
   */
  public static boolean waitUntilTrue(ConditionChecker conditionChecker, long timeout,
      long sleepDuration) {
    long startTime = System.nanoTime();
    // The deadline uses System.nanoTime, which is monotonic, so changes to the wall clock cannot
    // shorten or stretch the wait.
    long endTime = startTime + TimeUnit.SECONDS.toNanos(timeout);

    while (System.nanoTime() < endTime) {
      if (conditionChecker.checkCondition()) {
        return true;
      }
      try {
        Thread.sleep(sleepDuration);
      } catch (InterruptedException e) {
        logger.error("Sleep interrupted: {}", e.getMessage());
        Thread.currentThread().interrupt(); // Restore the interrupted status
        // An interrupted wait counts as not met, so callers handle it the same way as a timeout.
        return false;
      }
    }
    // Reached once the deadline passes without the condition holding. The last check can fall up
    // to one sleep before the deadline, because the loop tests the time again before it calls the
    // checker.
    return false;
  }

  private String getArtifactPath() {
    String basePath = serverConfig.getInstallHome();
    String artifactPath = serverConfig.isRunningInDevelopmentEnvironment() ? devArtifactPath : prodArtifactPath;
    return basePath + artifactPath;
  }

  /**
   * Throws ApplicationException when the artifact directory for the current environment is absent
   * and returns normally otherwise, so it can serve as a precondition check before an install.
   */
  public void checkSetup(final RicohWebExtDevice extDevice) {
    String basePath = getArtifactPath();
    logger.debug("Validate deployment artifacts are present in: {}", basePath);

    checkSetupPath(extDevice, basePath);
  }

  protected void checkSetupPath(final RicohWebExtDevice extDevice, final String path) {
    logger.debug("Check path: {}", path);
    // Only existence is tested, so an empty directory passes.
    if (!new File(path).exists()) {
      String message = String.format(
          "The deployment artifact %s not found. " + "%s does not support device %s.",
          new File(path).getAbsolutePath(),
          ApplicationInfo.getInstance().getApplicationName(),
          extDevice);
      // In development, the message also names the build command that produces the artifacts.
      if (serverConfig.isRunningInDevelopmentEnvironment()) {
        throw new ApplicationException(message
            + " Run 'gradlew deployDev -Ppapercut=/path/to/papercut' in the 'ricoh-embedded' "
            + "project to produce deployment artifacts.");
      } else {
        throw new ApplicationException(message);
      }
    }
  }

  /**
   * Runs two phases, each up to 60 seconds with 10-second sleeps. The first waits until the
   * servlet answers. The second retries updateServerParams with this server's network address and
   * its SSL port as a string until the call returns true. Returns false if either phase times out,
   * so the worst case is roughly two minutes.
   */
  public boolean updateDeviceSetting(ServerParams serverParams, String deviceId) {
    if (waitUntilTrue(serverParams::checkIfServletPresent, 60, Duration.ofSeconds(10).toMillis())) {
      return waitUntilTrue(() -> {
            try {
              return serverParams.updateServerParams(extDeviceAPI.getServerNetworkAddress(),
                  String.valueOf(
                      serverConfig.getServerSslPort()), deviceId);
            } catch (Exception ex) {
              // Logging and returning false turns a failed attempt into another retry instead of
              // ending the whole wait.
              logger.debug("Unable to update device with server parameters", ex);
              return false;
            }
          }, 60,
          Duration.ofSeconds(10).toMillis());
    }
    logger.debug("Servlet is not running");
    return false;
  }

  /**
   * Returns false if the reboot request fails or if the device does not answer a ping during the
   * 180-second online wait. The offline wait pings about every 30 seconds, which is roughly six
   * tries, and the online wait pings about every 60 seconds, which is roughly three tries.
   */
  private boolean rebootAndWaitForDevice(final Installer installer,
      final RicohWebExtDevice extDevice)
      throws IOException {
    extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true, "Rebooting device");
    if (!installer.reboot()) {
      return false;
    }

    logger.debug("Waiting for device to go offline for reboot...");
    // With 30 seconds between pings, a short outage can fall between two checks, so not seeing the
    // device go offline only logs a warning and the method moves on to the online wait.
    if (!waitUntilTrue(() -> !WebUtil.ping(extDevice.getDeviceHostName()), 180,
        Duration.ofSeconds(30).toMillis())) {
      logger.warn(
          "Device did not appear to go offline. Continuing to wait for it to come back"
              + " online.");
    }
    extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
        "Waiting for device to come back online");
    if (!waitUntilTrue(() -> WebUtil.ping(extDevice.getDeviceHostName()), 180,
        Duration.ofSeconds(60).toMillis())) {
      return false;
    }
    logger.debug("Device is back online.");
    return true;
  }

  /**
   * Checks if the PaperCut application is running and accessible on the device.
   *
   * @param extDevice The device object containing connection details.
   * @return true if the server parameters servlet is present and responding, false otherwise.
   */
  public boolean isAppInstalledAndRunning(final RicohWebExtDevice extDevice) {
    RicohDeviceDetails deviceDetails = extDevice.getDeviceDetails();
    // With no stored details there are no admin credentials to log in with, so the app is reported
    // as not running without contacting the device.
    if (deviceDetails == null) {
      return false;
    }
    DeviceClient deviceClient = new DeviceClient(extDevice.getDeviceHostName(),
        deviceDetails.getAdminUser(),
        deviceDetails.getAdminPassword(), httpClient);
    return new ServerParams(deviceClient).checkIfServletPresent();
  }

  /**
   * Builds a DeviceClient with the stored admin credentials and asks Installer.createInstaller for
   * an Installer. Failures are mapped to DeviceValidationException subtypes: SSL errors become
   * CommunicationFailureException; IO errors whose message mentions reachability or offline become
   * DeviceUnreachableException; other IO errors become InstallerCreationException;
   * IllegalArgumentException becomes DeviceConfigurationException. deviceDetails must be non-null.
   */
  private Installer CreateInstaller(String deviceIp, RicohDeviceDetails deviceDetails,
      RicohWebExtDevice extDevice) {
    try {
      DeviceClient deviceClient = new DeviceClient(deviceIp, deviceDetails.getAdminUser(),
          deviceDetails.getAdminPassword(), httpClient);

      boolean ignoreGenerationValidation = utils.getDeviceConfigBoolean(
          extDevice.getDeviceId(), RicohConfigOption.INSTALL_IGNORE_DEVICE_GENERATION);

      extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true, "Logging in to device");

      ExtDeviceType extDeviceType = extDeviceAPI.getRegisteredDeviceType(extDevice.getDeviceId());

      // isSfp is true only when the registered type is exactly EXT_RICOH_V2_PRN. A device with no
      // registered type (null) counts as not SFP.
      boolean isSfp = extDeviceType != null && "EXT_RICOH_V2_PRN".equals(extDeviceType.getType());
      return Installer.createInstaller(deviceClient, ignoreGenerationValidation, isSfp);

    } catch (SSLException ex) {
      logger.error("SSL handshake failed during installation", ex);
      throw new DeviceValidationException.CommunicationFailureException();

    } catch (IOException ex) {
      logger.debug("failed to create device installer due to connection error", ex);
      // A null message becomes an empty string, so the contains checks cannot throw, and such
      // errors end up as InstallerCreationException.
      String msg = (ex.getMessage() != null) ? ex.getMessage() : "";
      if (msg.contains("reachable") || msg.contains("offline") || msg.contains("unreachable")) {
        throw new DeviceValidationException.DeviceUnreachableException();
      }
      throw new DeviceValidationException.InstallerCreationException();

    } catch (IllegalArgumentException ex) {
      logger.debug("invalid device details or unsupported generation", ex);
      throw new DeviceValidationException.DeviceConfigurationException();
    }
  }

  /**
   * Every failed step throws, mostly ApplicationException, and the device status text is updated
   * before each stage so that anyone reading the device status can see how far the install got.
   * The host name must not be blank.
   */
  public void install(final RicohWebExtDevice extDevice) throws Exception {
    String deviceIpCheck = extDevice.getDeviceHostName();
    if (StringUtils.isBlank(deviceIpCheck)) {
      throw new ApplicationException("Device host name/IP is missing.");
    }

    // The lock is taken before the try block, so a rejected caller never reaches the finally block
    // that would release the lock another caller still holds.
    if (!deviceLock.add(deviceIpCheck)) {
      this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
          "An Uninstall/Install is in progress. Wait for completion before retrying");
      throw new ApplicationException(
          "Cannot install because an installation/uninstallation is currently in progress for "
              + "this device.");
    }

    try {
      RicohDeviceDetails deviceDetails = extDevice.getDeviceDetails();
      String deviceIp = extDevice.getDeviceHostName();
      String deviceId = String.valueOf(extDevice.getDeviceId());

      // Errors raised here propagate as DeviceValidationException. The call sits inside the outer
      // try, so the lock is still released.
      Installer installer = CreateInstaller(deviceIp,deviceDetails,extDevice);

      boolean requiresReboot = false;
      try {

        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
            "Checking for existing applications");
        // This snapshot of installed apps, keyed by product id, drives the later RXSP and MF
        // decisions. The RXSP install below re-reads the list only to verify the result and does
        // not replace this snapshot.
        Map<String, Application> appsInstalledByProductId =
            installer.getAppsInstalledByProductId();
        if (appsInstalledByProductId == null) {
          throw new ApplicationException("Failed to obtain app list");
        } else if (appsInstalledByProductId.containsKey(Constants.HIVE_PRODUCT_ID)) {
          throw new ApplicationException(
              "Unable to Install! A version of PaperCut Hive detected on the device");
        }

        String basePath = getArtifactPath();

        // The RXSP product id comes from the Installer rather than from Constants, and both the
        // initial check and the post-install verification use it.
        String RXSPProductId = installer.getRXSPProductId();
        boolean isRxspInstalled = appsInstalledByProductId.containsKey(RXSPProductId);
        boolean isMfInstalled = appsInstalledByProductId.containsKey(
            Constants.MF_PRODUCT_ID);
        // A run counts as fresh whenever MF is absent from the snapshot, even if RXSP is already
        // present.
        boolean isFreshInstall = !isMfInstalled;
        boolean forceSpSetup = this.utils.getDeviceConfigBoolean(
            extDevice.getDeviceId(), RicohConfigOption.INSTALL_FORCE_SP_MODE_SETUP);
        boolean isUpgrading = this.extDeviceAPI.isDeviceUpgrading(extDevice.getDeviceId());

        if (!isRxspInstalled) {
          // Set even though the device reboots just below, so a further reboot still follows the
          // SP mode and MF steps.
          requiresReboot = true;
          this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
              "Installing RXSP application");
          if (!installer.installApplication(basePath, Constants.AppMode.RXSP)) {
            throw new ApplicationException("Error installing RXSP application");
          }
          // Re-reads the app list to confirm that the RXSP product now appears. A null list throws
          // "Failed to obtain app list" instead of passing without a check.
          boolean isRXSPProductInstalled = Optional.ofNullable(
                  installer.getAppsInstalledByProductId())
              .map(apps -> apps.containsKey(RXSPProductId))
              .orElseThrow(() -> new ApplicationException("Failed to obtain app list"));

          if (!isRXSPProductInstalled) {
            throw new ApplicationException("Error installing RXSP application - app list is empty");
          }
          logger.debug("Rebooting device {} after RXSP install.", deviceId);
          // This reboot completes before any SP mode or MF package work begins.
          if (!rebootAndWaitForDevice(installer, extDevice)) {
            throw new ApplicationException("Device did not come back online after RXSP reboot.");
          }
        }

        if (isFreshInstall || isUpgrading || forceSpSetup) {
          // Only set SP Mode codes if this is a new install, upgrade, or setup is forced
          this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true, "Setting SP modes");
          try {
            // Only a change reported by compareAndSetInstallationSpModes forces a reboot, so modes
            // that already match add none.
            if (installer.compareAndSetInstallationSpModes()) {
              requiresReboot = true;
            }
          } catch (IOException ioe) {
            throw new ApplicationException("Failed setting up sp modes");
          }
        } else {
          logger.debug("Skipping SP mode setup: device is already installed and force-sp-mode-setup "
              + "is not Y");
        }

        //install mf application
        //check for existing mf installation
        String binaryVersion = null;

        // MF is looked up in the snapshot taken at the start of the run.
        Application installedMFApplication = appsInstalledByProductId.get(
            Constants.MF_PRODUCT_ID);
        boolean requiresMfInstall = true;

        if (installedMFApplication != null) {
          logger.debug("A version of PaperCut MF is already installed on the device");
          // tryParse returns an empty result for a version string it cannot parse, and orElseThrow
          // then stops the install.
          Optional<Version> version = Version.tryParse(installedMFApplication.version());

          Version installedVersion = version.orElseThrow(
              () -> new ApplicationException("Failed to parse installed MF application version"));

          // An installed major version below 4, such as 3.9.0, is always uninstalled and
          // reinstalled, without any comparison against the local package.
          if (installedVersion.majorVersion() < 4) {
            this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
                "Uninstalling previous MF application");
            if (!installer.uninstallApplication(false)) {
              throw new ApplicationException("Error uninstalling previous MF application");
            }
          } else {
            // Check if local package has a newer version
            Optional<Version> localVersionOpt = installer.getLocalPackageVersion(basePath);
            if (localVersionOpt.isPresent()) {
              Version localVersion = localVersionOpt.get();
              // With 4.1.0 installed and 4.2.0 local, compareTo is negative, so the old app is
              // removed and requiresMfInstall stays true. With 4.2.0 installed and 4.2.0 local,
              // the else branch skips the install and records 4.2.0.
              if (installedVersion.compareTo(localVersion) < 0) {
                logger.info("Newer version found locally ({}). Upgrading from installed version ({})",
                    localVersion, installedVersion);
                this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
                    "Uninstalling older MF application for upgrade");
                if (!installer.uninstallApplication(false)) {
                  throw new ApplicationException("Error uninstalling older MF application during upgrade");
                }
              } else {
                // Installed version is same or newer than local package, skip installation
                requiresMfInstall = false;
                binaryVersion = installedMFApplication.version();
              }
            } else {
              // Unable to determine local version, proceed with caution (skip uninstall/install if already installed)
              logger.warn("Could not determine local package version. Skipping re-installation of version {}", installedVersion);
              requiresMfInstall = false;
              binaryVersion = installedMFApplication.version();
            }
          }
        }

        // Any MF install, fresh or following an uninstall, also triggers the final reboot.
        if (requiresMfInstall) {
          requiresReboot = true;
          this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
              "Installing MF application");
          if (!installer.installApplication(basePath, Constants.AppMode.MF)) {
            throw new ApplicationException("Error installing embedded");
          }
          // Reading the version is best effort: a failure is only logged and leaves binaryVersion
          // null, so the stored version config stays untouched.
          try {
            Map<String, Application> apps = installer.getAppsInstalledByProductId();
            if (apps != null && apps.containsKey(Constants.MF_PRODUCT_ID)) {
              binaryVersion = apps.get(Constants.MF_PRODUCT_ID).version();
            }
          } catch (Exception ex) {
            logger.warn("Failed to retrieve version from device before reboot.", ex);
          }
        }
        // Update version
        if (binaryVersion != null) {
          // Holds either the version read back after an install or the installed version kept when
          // the install was skipped.
          extDeviceAPI.setDeviceConfig(extDevice.getDeviceId(),
              RicohUtils.getDeviceConfigKey(RicohConfigOption.INSTALLED_BINARY_VERSION),
              binaryVersion);
        }

        if (requiresReboot) {
          // One reboot here covers every pending change from the SP mode, MF and RXSP steps.
          if (!rebootAndWaitForDevice(installer, extDevice)) {
            throw new ApplicationException("Device did not come back online after reboot.");
          }
        }


        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
            "Configuring device settings");
        // A new DeviceClient is built after the reboot instead of reusing the one inside the
        // Installer.
        DeviceClient deviceClient = new DeviceClient(deviceIp, deviceDetails.getAdminUser(),
            deviceDetails.getAdminPassword(), httpClient);
        ServerParams serverParams = new ServerParams(deviceClient);
        // If this returns false, the install fails even though the apps are already on the device
        // and any reboot has already happened.
        if (!updateDeviceSetting(serverParams, deviceId)) {
          logger.error("Failed to update device settings after install.");
          throw new ApplicationException("Failed to update device settings");
        }

        if (isFreshInstall || isUpgrading || forceSpSetup) {
          // The icon is added only on the same fresh, upgrade or forced runs that set SP modes.
          deviceClient.addIcon();
        }

        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
            "App successfully installed");

      } catch (IOException ex) {
        // Any IOException from the steps above is wrapped, with its cause kept.
        throw new ApplicationException("Error in installing embedded", ex);
      }
    } finally {
      // Runs both on success and on any exception after the lock was taken, which frees the host
      // for the next install or uninstall.
      deviceLock.remove(deviceIpCheck);
    }
  }

  /**
   * Reverses install: clears SP modes, removes MF and then RXSP, reboots once and sets the stored
   * version config to null. SP mode errors are only logged, while a failed uninstall or a failed
   * reboot throws ApplicationException.
   */
  public void uninstall(final RicohWebExtDevice extDevice) throws Exception {
    String deviceIpCheck = extDevice.getDeviceHostName();
    if (StringUtils.isBlank(deviceIpCheck)) {
      throw new ApplicationException("Device host name/IP is missing.");
    }

    if (!deviceLock.add(deviceIpCheck)) {
      this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
          "An Uninstall/Install is in progress. Wait for completion before retrying");
      throw new ApplicationException(
          "Cannot uninstall because an installation/uninstallation is currently in progress for "
              + "this device.");
    }

    try {
      RicohDeviceDetails deviceDetails = extDevice.getDeviceDetails();
      String deviceIp = extDevice.getDeviceHostName();

      this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true, "Logging in to device");

      Installer installer = CreateInstaller(deviceIp,deviceDetails,extDevice);

      try {

        //clear sp modes
        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true, "Clearing SP modes");
        if (!installer.clearSpModes()) {
          logger.error("Error clearing SP modes");
          //continue
        }

        // A false result here logs the same error and does not stop the uninstall either.
        if (!installer.checkClearableSpModes()) {
          logger.error("Error clearing SP modes");
        }

        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
            "Uninstalling MF application");
        // MF is removed before RXSP. The call with false is reported as the MF step and the call
        // with true below as the RXSP step.
        if (!installer.uninstallApplication(false)) {
          throw new ApplicationException("Error uninstalling MF application");
        }
        logger.debug("successfully uninstalled MF application");

        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
            "Uninstalling RXSP application");

        if (!installer.uninstallApplication(true)) {
          throw new ApplicationException("Error uninstalling RXSP application");
        }
        logger.debug("successfully uninstalled RXSP application");

        // A single reboot follows both removals.
        if (!rebootAndWaitForDevice(installer, extDevice)) {
          throw new ApplicationException("Error rebooting device after uninstallation");
        }

        // A null app list is treated as empty, and the result only affects logging.
        List<Application> apps = Optional.ofNullable(installer.getAppsInstalledList()).orElseGet(List::of);
        if (apps.isEmpty()) {
          logger.debug("App is uninstalled");
          //continue
        }

        //clear version
        extDeviceAPI.setDeviceConfig(extDevice.getDeviceId(), RicohUtils.getDeviceConfigKey(RicohConfigOption.INSTALLED_BINARY_VERSION), null);

        this.extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), true,
            "Uninstallation complete");

      } catch (IOException ex) {
        throw new ApplicationException("Error in uninstalling embedded", ex);
      }
    } finally {
      deviceLock.remove(deviceIpCheck);
    }

  }

  /**
   * The condition that waitUntilTrue polls. A lambda or a method reference fits it, as
   * updateDeviceSetting and rebootAndWaitForDevice show.
   */
  @FunctionalInterface
  public interface ConditionChecker {
    boolean checkCondition();
  }
}
