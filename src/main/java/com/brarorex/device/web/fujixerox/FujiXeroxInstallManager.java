/*
 * Installs, upgrades and removes an authentication custom service and XCP plugins on a device over
 * SOAP, and reports each step as a status message through extDeviceAPI. checkSetup confirms the
 * packaged artifacts exist on the server. prepareDevice clears earlier installs matched by the
 * MY_PRINTS_* constants. installPlugins, installCustomServices and configureSettings push
 * packages, activate plugins and switch the authentication mode, and the uninstall methods undo
 * the first two. Deleting, storing, registering, starting and stopping run inside
 * device.withExclusiveSession callbacks, while the reboot and authentication-mode calls go to the
 * device directly. Most methods return Optional<Boolean>, where empty means nothing changed, false
 * means a change with no reboot, and true means a reboot is needed.
 */
package com.brarorex.device.web.fujixerox;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.ApplicationInfo;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brarorex.device.web.fujixerox.soap.ExclusiveSession;
import com.brarorex.device.web.fujixerox.soap.FujiXeroxAuthConfig;
import com.brarorex.device.web.fujixerox.soap.SetupException;
import com.brarorex.device.web.fujixerox.soap.SoapOutbound;
import com.brarorex.device.web.fujixerox.util.APIUtils;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.fujixerox.util.PluginStatusFilter;
import com.brarorex.device.web.fujixerox.util.ServiceUtils;
import com.brarorex.device.web.fujixerox.util.Version;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.brarorex.server.lang.service.ServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import jp.co.fujixerox._2003._12.ssm.management.state.StateTypeEnum;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2007._08.ssm.cmfp.servicedescription.ServiceDescription;
import jp.co.fujixerox._2008._01.cmfp.prop.Description;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTiming;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTimingEnum;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginStatusEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring registers this as a component. The four install and uninstall entry points are
 * synchronized on the instance, so concurrent calls through one instance run one at a time.
 * prepareDevice, rebootAndWait and configureSettings take no lock.
 */
@Component
public class FujiXeroxInstallManager {

  private static final Logger logger = LoggerFactory.getLogger(FujiXeroxInstallManager.class);

  /**
   * Message key filled with a service description. It is shared by all three service-removal
   * paths: removePluginsAndServices, cleanCustomServices and undeployCustomService.
   */
  public static final String KEY_STATUS_UNREG_SERVICE = "status-unregister-service";
  /**
   * Compared case-insensitively with the mode reported by the device. A match lets
   * configureSettings skip reconfiguration unless forced.
   */
  public static final String AUTH_MODE_CUSTOM = "Custom";

  /**
   * Name filter that prepareDevice passes to listCsv to find leftover authentication services. The
   * matches are then narrowed by MY_PRINTS_VENDOR.
   */
  public static final String MY_PRINTS_CS_NAME = "AUTH_UI";
  /**
   * This identifier and the next one are the only plugin identifiers findMyPrintsPlugins collects.
   * The match is exact and case-sensitive, through List.contains.
   */
  public static final String MY_PRINTS_XCP_BACS_TP = "XCP-BACS-TP";
  public static final String MY_PRINTS_XCP_MYPRINTS_AP = "XCP-MYPRINTS-AP";
  /**
   * Matched against each service's vendor name, ignoring case.
   */
  public static final String MY_PRINTS_VENDOR = "Fuji Xerox Australia";
  /**
   * Number of retries after the first failed attempt, so setAuthenticationMode is called at most
   * 11 times.
   */
  private static final int SET_CONFIG_MAX_RETRIES = 10;

  private final ExtDeviceAPI extDeviceAPI;
  private final ServerConfig serverConfig;
  private final FujiXeroxUtils fujiXeroxUtils;
  private final APIUtils apiUtils;
  private final ServiceUtils serviceUtils;

  /**
   * When true, each wait-loop pass first sleeps 10 seconds. When false, the reboot wait loops poll
   * the device back to back.
   */
  private boolean sleepBeforeInvoke = true;

  @Autowired
  public FujiXeroxInstallManager(
      final ExtDeviceAPI extDeviceAPI,
      final ServerConfig serverConfig,
      final FujiXeroxUtils fujiXeroxUtils,
      final APIUtils apiUtils,
      final ServiceUtils serviceUtils) {
    this.extDeviceAPI = extDeviceAPI;
    this.fujiXeroxUtils = fujiXeroxUtils;
    this.apiUtils = apiUtils;
    this.serviceUtils = serviceUtils;
    this.serverConfig = serverConfig;
  }

  /**
   * Sets the checking status, then checks the base directory, the XCP plugin archive and the
   * service package in that order. checkSetupPath throws at the first missing path, so later paths
   * are not checked.
   */
  public void checkSetup(final FujiXeroxApeosPortVIExtDevice extDevice) {
    extDeviceAPI.updateDeviceStatus(
        extDevice.getDeviceId(), false, fujiXeroxUtils.getMessage("status-checking-config"));
    String basePath = getArtifactsBasePath();
    logger.debug("Validate deployment artifacts are present in: {}", basePath);
    checkSetupPath(extDevice, basePath);

    Stream.concat(
            getXCPPluginPaths(basePath).stream(),
            getCustomServicePaths(basePath).stream())
        .forEach(path -> checkSetupPath(extDevice, path));
  }

  /**
   * Checks existence only, through fujiXeroxUtils.fileExists, and never the content. The exception
   * message carries the absolute path so the location can be found on the server.
   */
  protected void checkSetupPath(final FujiXeroxApeosPortVIExtDevice extDevice, final String path) {
    logger.debug("Check path: {}", path);
    if (!fujiXeroxUtils.fileExists(path)) {
      String message = String
          .format("The deployment artifact %s not found. %s does not support device %s.",
              new File(path).getAbsolutePath(), ApplicationInfo.getInstance().getApplicationName(),
              extDevice);
      // In the development environment the same message gets a build hint appended. Otherwise the
      // message alone is thrown.
      if (serverConfig.isRunningInDevelopmentEnvironment()) {
        throw new ApplicationException(message + " Run 'gradlew deployDev "
            + "-Ppapercut=/path/to/papercut' in the 'embedded-fuji-xerox-aip' project to produce "
            + "deployment artifacts.");
      } else {
        throw new ApplicationException(message);
      }
    }
  }

  /**
   * Makes changes to the device to ensure configuration will succeed.
   *
   * @param device device to prepare for the install
   * @param cleanAll true to remove all authentication services and service folders first
   * @throws SetupException on SOAP errors
   */
  public void prepareDevice(final SoapOutbound device, final boolean cleanAll)
      throws SetupException {

    logger.debug("Prepare device for installation: {}", device.getDeviceName());
    extDeviceAPI.updateDeviceStatus(
        device.getDeviceId(), false, fujiXeroxUtils.getMessage("status-checking-config"));
    // A full clean runs before the targeted lookups below, so those lookups only see what it left
    // behind.
    if (cleanAll) {
      cleanCustomServices(device);
    }

    // Both lookups run outside any exclusive session. They are fixed lists that the two sessions
    // below work from.
    List<ListCsvResponse.Service> services = findMyPrintsCustomServices(device);
    List<PluginInformation> plugins = findMyPrintsPlugins(device);

    // If nothing matched, no session is opened and the device is left untouched.
    if (!(plugins.isEmpty() && services.isEmpty())) {
      // Stopping a plugin may require the device to be rebooted
      boolean rebootRequired = device.withExclusiveSession(session -> {
        return removePluginsAndServices(session, device, services, plugins);
      }, 120, true);

      // A null plugin list makes rebootAndWait wait only until the device answers again, not for
      // any plugin state.
      if (rebootRequired) {
        logger.debug("Rebooting device '{}' after cleanup...", device.getDeviceName());
        rebootAndWait(device, null, false);
      }

      // Deletion runs in a second session after the optional reboot. It deletes every matched
      // plugin, whether or not the first session stopped it.
      device.withExclusiveSession(session -> {
        for (PluginInformation plugin : plugins) {
          extDeviceAPI.updateDeviceStatus(
              device.getDeviceId(), false,
              fujiXeroxUtils.getMessage("status-uninstall-plugin", plugin.getName()));
          logger.debug("Delete pre-existing plugin: '{}'", apiUtils.toString(plugin));
          session.deleteXcpPlugin(plugin.getIdentifier());
        }
        return null;
      }, 120, true);
    }
    logger.debug("Completed install preparation on device '{}'", device.getDeviceName());
  }

  /**
   * For each service, deletes the registration, then the files in the folder derived from its
   * description URL, then that folder. Then it stops RUNNING plugins and skips plugins in any
   * other state. It returns true as soon as one stop call reports true, and plugins after that one
   * are not visited in this pass. It returns false if no stop reports true or the plugin list is
   * empty.
   */
  protected boolean removePluginsAndServices(final ExclusiveSession session,
      final SoapOutbound device, final List<ListCsvResponse.Service> services,
      final List<PluginInformation> plugins) throws SetupException {
    for (ListCsvResponse.Service service : services) {
      logger.debug("Cleanup pre-existing authentication service: '{}'", apiUtils.toString(service));
      extDeviceAPI.updateDeviceStatus(
          device.getDeviceId(), false,
          fujiXeroxUtils
              .getMessage(KEY_STATUS_UNREG_SERVICE, service.getDescription()));
      session.deleteCsv(service.getName());
      String serviceFolder = fujiXeroxUtils.getServiceFolder(service.getDescriptionUrl());
      session.deleteCsvFiles(serviceFolder);
      session.deleteCsvFolder(serviceFolder, true);
    }
    for (PluginInformation plugin : plugins) {
      logger.debug("Stop pre-existing plugin: '{}'", apiUtils.toString(plugin));
      if (plugin.getStatus().equals(PluginStatusEnum.RUNNING)) {
        extDeviceAPI.updateDeviceStatus(
            device.getDeviceId(), false,
            fujiXeroxUtils.getMessage("status-stop-plugin", plugin.getName()));
        if (session.stopXcpPlugin(plugin.getIdentifier())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Lists services with a null name filter and opens a separate exclusive session per service,
   * then per folder. A failure partway through leaves earlier deletions in place.
   */
  private void cleanCustomServices(final SoapOutbound device)
      throws SetupException {
    logger.info("Clean all services from device '{}'...", device.getDeviceName());
    List<ListCsvResponse.Service> services = device.listCsv(null);
    for (ListCsvResponse.Service service : services) {
      logger.debug("Found custom service: {}", apiUtils.toString(service));
      device.withExclusiveSession(session -> {
        // Only services whose start timing includes AUTHENTICATION are unregistered. Other
        // services keep their registration here.
        if (fujiXeroxUtils.isServiceStartType(service, StartTimingEnum.AUTHENTICATION)) {
          extDeviceAPI.updateDeviceStatus(
              device.getDeviceId(), false,
              fujiXeroxUtils.getMessage(KEY_STATUS_UNREG_SERVICE, service.getDescription()));
          session.deleteCsv(service.getName());
        }
        return null;
      }, 120, true);
    }
    List<ListCsvFolderResponse.Folder> folders = device.listCsvFolder(null);
    for (ListCsvFolderResponse.Folder folder : folders) {
      logger.debug("Found custom service folder: {} ({})", folder.getName(), folder.getState());
      device.withExclusiveSession(session -> {
        // Files are deleted only from folders in the "ready" state, but the folder delete is
        // issued for every folder, whatever its state.
        if ("ready".equals(folder.getState())) {
          session.deleteCsvFiles(folder.getName());
        }
        session.deleteCsvFolder(folder.getName(), true);
        return null;
      }, 120, true);
    }
  }

  /**
   * Returns the services named MY_PRINTS_CS_NAME whose vendor matches MY_PRINTS_VENDOR. A service
   * with that name but another vendor is left out and so survives prepareDevice.
   */
  private static List<ListCsvResponse.Service> findMyPrintsCustomServices(
      final SoapOutbound device) throws SetupException {

    // Find any existing My Prints authentication services to remove
    List<ListCsvResponse.Service> authServices = device.listCsv(MY_PRINTS_CS_NAME);

    return authServices.stream()
        .filter(service -> MY_PRINTS_VENDOR.equalsIgnoreCase(service.getVendorName()))
        .collect(Collectors.toList());
  }

  private static List<PluginInformation> findMyPrintsPlugins(
      final SoapOutbound device) throws SetupException {
    // A null plugin list from the device is treated as empty.
    List<PluginInformation> installedPlugins = Optional
        .ofNullable(device.listPlugins()).orElseGet(Collections::emptyList);

    return installedPlugins.stream()
        .filter(plugin -> Arrays.asList(MY_PRINTS_XCP_BACS_TP, MY_PRINTS_XCP_MYPRINTS_AP)
            .contains(plugin.getIdentifier()))
        .collect(Collectors.toList());
  }

  /**
   * Reboot the device and wait for plugins to be started/stopped or just for the reboot.
   *
   * @param device     Device
   * @param pluginIds  list of plugin ID to wait for
   * @param starting   true if waiting for plugins to start, false if waiting for them to stop
   * @throws SetupException if the plugins are not in the expected states after the reboot
   */
  public void rebootAndWait(final SoapOutbound device, @Nullable final List<String> pluginIds,
      final boolean starting)
      throws SetupException {
    extDeviceAPI.updateDeviceStatus(
        device.getDeviceId(), false, fujiXeroxUtils.getMessage("status-reboot-device"));
    // The reboot is requested directly on the device, outside an exclusive session.
    device.operateService(StateTypeEnum.REBOOT, 1);

    // With null or no plugin IDs it only waits for the device to respond. When starting,
    // INSTALLED, START_PENDING and RUNNING all count as success. When stopping, only STOPPED does.
    if (pluginIds != null && !pluginIds.isEmpty()) {
      waitForPlugins(device, pluginIds,
          starting
              ? EnumSet.of(
              PluginStatusEnum.INSTALLED, PluginStatusEnum.START_PENDING,
              PluginStatusEnum.RUNNING)
              : EnumSet.of(PluginStatusEnum.STOPPED));
    } else {
      waitForDevice(device);
    }
  }

  /** Wait for the device to reboot and check the plugins are in the given states. */
  private void waitForPlugins(SoapOutbound device, List<String> pluginIdsToWaitFor,
      EnumSet<PluginStatusEnum> stateToWaitFor) throws SetupException {
    // Each pass sleeps, then queries the listed plugins through the negated status filter. The
    // code treats any plugin in the result as one outside the expected states.
    boolean readyForUpgrade;
    do {
      readyForUpgrade = false;

      logger.debug("Waiting for device '{}' to reboot...", device.getDeviceName());
      // Give the device time to reboot before querying it
      sleepUninterruptably();

      List<PluginInformation> plugins;
      try {
        plugins =
            device.getInstalledPluginsWithFilter(pluginIdsToWaitFor,
                new PluginStatusFilter(stateToWaitFor).negate());
        logger.debug("Device '{}' finished rebooting", device.getDeviceName());
      } catch (SetupException ex) {
        logger.debug(
            "Failed to query plugin status on device '{}': {}",
            device.getDeviceName(),
            ex.getMessage());
        // In a do-while, continue jumps to the loop condition. readyForUpgrade is still false
        // there, so an unreachable device is retried after another sleep with no upper bound.
        continue;
      }

      // The first successful query decides the outcome. An empty result ends the wait. Otherwise
      // it throws at once, with no retry for plugins still changing state.
      if (plugins.isEmpty()) {
        readyForUpgrade = true;
      } else {
        throw new SetupException(
            "Some plugins are not in expected state(s) after reboot: "
                + getPluginIds(plugins)
                + " expected to be: "
                + stateToWaitFor);
      }
    } while (!readyForUpgrade);
  }

  /**
   * Polls getDeviceInformation until a call succeeds. There is no pass limit, so it returns only
   * once the device answers.
   */
  private void waitForDevice(SoapOutbound device) {
    do {
      logger.debug("Waiting for device '{}' to reboot...", device.getDeviceName());
      // Give the device time to reboot before querying it
      sleepUninterruptably();

      try {
        device.getDeviceInformation();
        logger.debug("Device '{}' finished rebooting", device.getDeviceName());
        return;
      } catch (SetupException ex) {
        logger.debug(
            "Failed to communicate with the device '{}': {}",
            device.getDeviceName(),
            ex.getMessage());
      }
    } while (true);
  }

  private List<String> getPluginIds(final List<PluginInformation> plugins) {
    // Lists.transform returns a lazy view, so identifiers are read from the PluginInformation list
    // on each access.
    return Lists.transform(plugins, PluginInformation::getIdentifier);
  }

  /**
   * Install authentication custom service.
   *
   * @param device           SOAP device
   * @param extDevice        MFD device
   * @param force            install even if no parameters have changed
   * @param noConflictMode   if true using Authentication start timing only
   * @return status
   * @throws SetupException if install fails
   */
  public synchronized Optional<Boolean> installCustomServices(final SoapOutbound device,
      final FujiXeroxApeosPortVIExtDevice extDevice, final boolean force,
      final boolean noConflictMode) throws SetupException {
    // Only services that were actually deployed add an entry. If every service is skipped as up to
    // date, combinedStatus receives an empty collection.
    Map<String, Boolean> statuses = new HashMap<>();
    long deviceId = extDevice.getDeviceId();
    // A per-device FX_UI_FORCE_DEVICE_URL setting overrides the device's own custom service base
    // URL.
    String deviceUrl =
        fujiXeroxUtils.getDeviceConfig(deviceId, FujiXeroxConfigOption.FX_UI_FORCE_DEVICE_URL)
            .orElseGet(extDevice::getCustomServiceBaseUrl);
    Collection<CustomServiceDetails> customServices =
        getCustomServices(deviceId, deviceUrl, noConflictMode);
    for (CustomServiceDetails cs : customServices) {
      deployCustomService(device, cs, force)
          .ifPresent(val -> statuses.put(cs.getServiceName(), val));
    }
    return fujiXeroxUtils.combinedStatus(statuses.values());
  }

  /**
   * Builds the custom service definition from device options. Each boolean option defaults to
   * false when unset. The result holds exactly one entry, pointing at the service package under
   * the artifacts directory and at deviceUrl + "/login".
   */
  Collection<CustomServiceDetails> getCustomServices(long deviceId, String deviceUrl,
      final boolean noConflictMode) {
    var basePath = getArtifactsBasePath();
    boolean statusBar = fujiXeroxUtils.getDeviceConfig(
        deviceId, FujiXeroxConfigOption.FX_UI_STATUSBAR_ENABLED, false);
    boolean toolBar = fujiXeroxUtils.getDeviceConfig(
        deviceId, FujiXeroxConfigOption.FX_UI_TOOLBAR_ENABLED, false);
    // The virtual keypad is enabled when either the explicit option or the numeric login ID option
    // is set.
    boolean virtualKeypad = fujiXeroxUtils.getDeviceConfig(
        deviceId, FujiXeroxConfigOption.FX_UI_FORCE_VIRTUAL_KEYPAD, false)
        || fujiXeroxUtils.getDeviceConfig(
            deviceId, CommonConfigOption.LOGIN_ID_FIELD_NUMERIC, false);
    boolean console = fujiXeroxUtils.getDeviceConfig(
        deviceId, FujiXeroxConfigOption.FX_UI_CONSOLE_ENABLED, false);

    Collection<CustomServiceDetails.FunctionCode> functionCodes =
        EnumSet.noneOf(CustomServiceDetails.FunctionCode.class);
    // The progress bar function is always requested. The JavaScript console is added only when the
    // console option is on.
    functionCodes.add(CustomServiceDetails.FunctionCode.PROGRESS_BAR);
    if (console) {
      functionCodes.add(CustomServiceDetails.FunctionCode.JAVASCRIPT_CONSOLE);
    }

    StartTiming authTiming = new StartTiming();
    List<StartTimingEnum> timings = authTiming.getTimings();
    // AUTHENTICATION is always added. OPENING is added only outside no-conflict mode, so
    // noConflictMode=false gives [AUTHENTICATION, OPENING]. Entries are added through the list
    // returned by authTiming.getTimings().
    timings.add(StartTimingEnum.AUTHENTICATION);
    if (!noConflictMode) {
      timings.add(StartTimingEnum.OPENING);
    }
    CustomServiceDetails authCustomService = new CustomServiceDetails(
        "PaperCut_Auth",
        "PaperCut Print Management Software",
        basePath + "PaperCut_Auth.zip",
        deviceUrl + "/login",
        statusBar, toolBar, virtualKeypad, functionCodes, authTiming);

    return Collections.singleton(authCustomService);
  }

  private static Collection<String> getXCPPluginPaths(String basePath) {
    // Requires a trailing slash so the file name joins cleanly. Both branches of
    // getArtifactsBasePath end with "/", so that path passes.
    Preconditions.checkArgument(basePath.endsWith("/"));
    return Collections.singleton(basePath + "auth-xcp.zip");
  }

  private static Collection<String> getCustomServicePaths(String basePath) {
    Preconditions.checkArgument(basePath.endsWith("/"));
    return Collections
        .singleton(basePath + "PaperCut_Auth.zip");
  }

  private String getArtifactsBasePath() {
    // Example: with install home <home>, an installed server gives
    // "<home>/providers/hardware/fx-apeos-vi/", and the development environment gives
    // "<home>/../ext/fx-apeos-vi/lib/".
    String basePath = serverConfig.getInstallHome();

    // The artifacts location differs between the development environment and an installation
    basePath += serverConfig.isRunningInDevelopmentEnvironment()
        ? "/../ext/fx-apeos-vi/lib/" : "/providers/hardware/fx-apeos-vi/";
    return basePath;
  }

  /**
   * Reads the version and descriptions from the local package, compares the package version with
   * the installed service of the same name, and registers when the service is missing, older, or
   * forceInstall is set. It returns empty when skipped and false otherwise, because a custom
   * service never asks for a reboot here.
   */
  private Optional<Boolean> deployCustomService(final SoapOutbound device,
      final CustomServiceDetails details,
      final boolean forceInstall) throws SetupException {

    extDeviceAPI.updateDeviceStatus(
        device.getDeviceId(), false,
        fujiXeroxUtils.getMessage("status-register-service", details.getServiceDescription()));

    logger.debug(
        "Deploy custom service using: {} to {}",
        details.getServicePackagePath(),
        device.getDeviceHostName());

    // Both descriptors are parsed from the package file on the server before the device is
    // queried. A bad package fails here, before any change is made on the device.
    Description desc = serviceUtils.parseDescription(details.getServicePackagePath());
    ServiceDescription serviceDesc = serviceUtils.parseServiceDescription(
        details.getServicePackagePath());

    logger.debug(
        "Custom service: id={}, version={}, copyright={}",
        desc.getId(),
        desc.getVersion(),
        desc.getCopyright());
    logger.debug(
        "Custom service description: {}, iconLabel={}",
        apiUtils.stringify(serviceDesc.getDescriptions()),
        apiUtils.stringify(serviceDesc.getIconLabels()));

    boolean newInstall = true;
    List<ListCsvResponse.Service> services = device.listCsv(details.getServiceName());
    // A null or empty listing means a fresh registration, so newInstall stays true.
    if (services != null && !services.isEmpty()) {
      // Only the first listed service is compared, even if the device returns several with this
      // name.
      ListCsvResponse.Service service = services.getFirst();
      String serviceVersion =
          service.getPropDescription() == null ? null : service.getPropDescription().getVersion();
      logger.debug(
          "Found custom service: name={}, version={}, description={}, vendorName={}",
          service.getName(),
          serviceVersion,
          service.getDescription(),
          service.getVendorName());
      Version packagedVersion = new Version(desc.getVersion());
      // A service with no version description is read as "0.0", so any packaged version that
      // compares higher triggers an upgrade.
      Version installedVersion =
          new Version(Optional.ofNullable(serviceVersion).orElse("0.0"));
      if (installedVersion.compareTo(packagedVersion) >= 0) {
        logger.debug(
            "Service '{}/{}' is already up to date on the device: '{}', forceInstall={}",
            details.getServiceName(), serviceVersion, device.getDeviceName(), forceInstall);
        // When forced, an up-to-date service still falls through and is re-registered as an
        // update, since newInstall becomes false.
        if (!forceInstall) {
          logger.debug(
              "Skip deployment of custom service '{}' as there are no relevant configuration "
              + "changes detected and not being forced...", details.getServiceName());
          return Optional.empty();
        }
      }
      newInstall = false;
    }

    registerCustomService(device, details, newInstall);
    // A custom service install will not require an MFD reboot.
    return Optional.of(false);
  }

  /**
   * Makes sure the service folder exists, uploads the package into it, waits until the folder is
   * ready, and then registers the service. Registration comes last so it refers to a folder that
   * already holds the package. All device changes share one exclusive session.
   */
  private void registerCustomService(final SoapOutbound device,
      final CustomServiceDetails customServiceDetails, final boolean newInstall)
      throws SetupException {

    logger.debug(
        "Register service '{}': newInstall={}, statusBar={}, toolBar={}",
        customServiceDetails.getServiceName(),
        newInstall,
        customServiceDetails.isStatusBarEnabled(),
        customServiceDetails.isToolBarEnabled());

    // The service folder, named after the service, has to exist before the package is stored
    List<ListCsvFolderResponse.Folder> serviceFolder =
        device.listCsvFolder(customServiceDetails.getServiceName());

    // An empty folder listing means the folder must be created inside the session. The decision is
    // captured as a final value so the lambda can use it.
    final boolean createFolder = serviceFolder.isEmpty();

    // The folder listing above is made outside of the exclusive session.
    device.withExclusiveSession(session -> {

      if (createFolder) {
        logger.debug("Create service folder '{}'", customServiceDetails.getServiceName());
        session.createCsvFolder(customServiceDetails.getServiceName());
      } else {
        logger.debug("Custom service folder '{}' already exists, state='{}'",
            serviceFolder.getFirst().getName(),
            serviceFolder.getFirst().getState());
      }

      // Then upload the service package to the folder
      session.storeCsvFiles(customServiceDetails.getServiceName(),
          true, customServiceDetails.getServicePackagePath());

      // And wait for the folder to be ready.
      device.waitForServiceFolder(customServiceDetails.getServiceName());

      // newInstall is passed through from the version check in deployCustomService.
      session.registerService(customServiceDetails, newInstall);
      return null;
    }, 120, true);
  }

  /**
   * Install/upgrade XCP plugins.
   *
   * @param device                    Device
   * @param forceInstall              re-install the plugins with the same version if true
   * @param pluginManagementSupported true if the device supports plugin management
   * @param pluginPaths               list of XCP plugin paths
   * @return {@code empty} if no plugin is installed or if all plugins are
   * already installed with the same version(s) and no force install
   * {@code false} if install of one or more plugins was successful and did not require
   * device reboot
   * {@code true} if install of one or more plugins was successful and device reboot is required
   * @throws SetupException if fails to communicate with the device or invalid device state
   */
  public synchronized Optional<Boolean> installPlugins(final SoapOutbound device,
      final boolean forceInstall, final boolean pluginManagementSupported,
      final Collection<String> pluginPaths)
      throws SetupException {
    logger.info("Install plugins on device '{}'", device.getDeviceName());
    extDeviceAPI.updateDeviceStatus(
        device.getDeviceId(), false, fujiXeroxUtils.getMessage("status-checking-plugins"));

    // Checked after the status update but before anything is read or written. An unsupported
    // device raises Guava's IllegalStateException, not SetupException.
    Preconditions.checkState(
        pluginManagementSupported,
        "Cannot install plugins: device %s doesn't support plugin management",
        device);

    // A forced install ignores the caller's pluginPaths and uses the archive list from
    // preparePlugins instead.
    Collection<String> paths =
        forceInstall ? preparePlugins(device.getDeviceId()) : pluginPaths;

    // Maps.asMap gives a live view over a sorted copy of the paths. Each value lookup calls
    // loadPluginProperties, and a failure surfaces as an unchecked ApplicationException at that
    // lookup.
    final Map<String, Properties> pluginsByPath = Maps.asMap(
        Sets.newTreeSet(paths),
        path -> {
          try {
            return fujiXeroxUtils.loadPluginProperties(path, null);
          } catch (SetupException e) {
            throw new ApplicationException(e);
          }
        });

    // The TreeSet drops duplicate paths. For example, paths [a, a] give a map of size 1 against 2
    // expected, so this check throws.
    Preconditions.checkState(
        pluginsByPath.size() == paths.size(),
        "%s plugins have been loaded, expected %s",
        pluginsByPath.size(),
        paths.size());

    // uniqueIndex throws if two archives declare the same Plugin-Id, or fails on a missing one.
    // The copy into a HashMap is needed because preparePluginsToUpgrade removes keys from it.
    Map<String, Properties> pluginsById = Maps.newHashMap(
        Maps.uniqueIndex(
            pluginsByPath.values(),
            properties -> properties.getProperty("Plugin-Id")));

    for (Properties props : pluginsById.values()) {
      logger.debug(
          "Packaged plugin: Id={}, Name={}, Version={}",
          props.getProperty("Plugin-Id"),
          props.getProperty("Plugin-Name"),
          props.getProperty("Plugin-Version"));
    }

    List<PluginInformation> pluginsInstalled =
        device.getXcpPlugin(ImmutableList.copyOf(pluginsById.keySet()));

    // If none of the packaged IDs are on the device, every archive is copied and no upgrade check
    // or stop is done.
    boolean newInstall = pluginsInstalled.isEmpty();
    if (!newInstall) {
      preparePluginsToUpgrade(
          pluginsInstalled, device, pluginsById, pluginsByPath, forceInstall);
    } else {
      logger.debug("None of the packaged plugins are installed on the device '{}'",
          device.getDeviceName());
    }

    List<PluginInformation> pluginsOnDevice =
        copyPluginsToDevice(device, pluginsByPath, pluginsInstalled);
    boolean rebootRequired = activatePlugins(device, pluginsOnDevice, true);

    // No reboot and no packaged plugins left to install gives empty. For example, when every
    // installed plugin is already up to date and not forced, the upgrade step empties pluginsById.
    // Otherwise it gives false, and a needed reboot gives true.
    if (!rebootRequired) {
      return pluginsById.isEmpty() ? Optional.empty() : Optional.of(false);
    }
    return Optional.of(true);
  }

  /**
   * Chooses which installed plugins to replace, removes the others from both maps so they are
   * neither copied nor reinstalled, then stops the chosen ones and reboots if that is required.
   * Both maps are changed in place for the caller.
   */
  private void preparePluginsToUpgrade(List<PluginInformation> pluginsInstalled,
      SoapOutbound device, Map<String, Properties> pluginsById,
      Map<String, Properties> pluginsByPath, boolean forceInstall) throws SetupException {
    logger.debug("Checking {} plugins for upgrades...", pluginsInstalled.size());
    if (logger.isDebugEnabled()) {
      for (PluginInformation plugin : pluginsInstalled) {
        logger.debug(
            "Found plugin: Id={}, Name={}, Version={} Status={} {}",
            plugin.getIdentifier(),
            plugin.getName(),
            plugin.getVersion(),
            plugin.getStatus(),
            Strings.nullToEmpty(plugin.getFaultCode()));
      }
    }

    //Split between plugins that need upgrading and the rest
    final List<PluginInformation> pluginsToUpgrade = pluginsInstalled.stream()
        .filter(
            forceInstall ? (pluginInformation -> true)
                : plugin -> {
                  // An installed plugin with no packaged properties falls back to version "1.0". A
                  // plugin reporting no version is read as "0.0". Only a strictly lower installed
                  // version is upgraded.
                  Properties props =
                      MoreObjects.firstNonNull(
                          pluginsById.get(plugin.getIdentifier()), new Properties());
                  Version packagedVersion =
                      new Version(
                          props.getProperty("Plugin-Version", "1.0"));
                  Version installedVersion =
                      new Version(MoreObjects.firstNonNull(plugin.getVersion(), "0.0"));
                  return installedVersion.compareTo(packagedVersion) < 0;
                })
        .collect(Collectors.toList());

    logger.info("{} plugins need to be upgraded: {}", pluginsToUpgrade.size(),
        getPluginIds(pluginsToUpgrade));

    // The ignored set is installed IDs minus IDs to upgrade. For example, installed {A, B} with
    // only A older leaves {B}.
    Set<String> pluginIdsIgnored = Sets.difference(Sets.newHashSet(getPluginIds(pluginsInstalled)),
        Sets.newHashSet(getPluginIds(pluginsToUpgrade)));
    logger.info("{} plugins to be left untouched: {}", pluginIdsIgnored.size(), pluginIdsIgnored);
    //Leave ignored plugins alone
    pluginsById.keySet().removeAll(pluginIdsIgnored);
    // Removing through the asMap view's keySet also removes the path from the backing TreeSet. The
    // Plugin-Id is read before removal.
    Iterables.removeIf(pluginsByPath.keySet(), pluginPath -> {
      Properties props = pluginsByPath.get(pluginPath);
      return pluginIdsIgnored.contains(props.get("Plugin-Id"));
    });

    // Plugins chosen for upgrade are stopped, with a reboot if needed, before anything is copied
    // over them.
    prepareDevicePluginsForInstaller(device, pluginsToUpgrade);
  }

  /**
   * Copies each remaining archive in one exclusive session, in path order. It returns the device's
   * record of each copied plugin, or the already-installed plugins when nothing is copied.
   */
  private List<PluginInformation> copyPluginsToDevice(final SoapOutbound device,
      final Map<String, Properties> pluginsByPath,
      final List<PluginInformation> pluginsInstalled) throws SetupException {
    List<PluginInformation> pluginsOnDevice;
    if (!pluginsByPath.isEmpty()) {
      // Copy plugins from the extension to the device
      pluginsOnDevice = device.withExclusiveSession(session -> {
        logger.debug("Need to copy {} plugins to device", pluginsByPath.size());
        final List<PluginInformation> pluginInfos = pluginsByPath.keySet().stream()
            .map(pluginPath -> {
              String pluginId = pluginsByPath.get(pluginPath)
                  .getProperty("Plugin-Id");
              String pluginName = pluginsByPath.get(pluginPath)
                  .getProperty("Plugin-Name");
              extDeviceAPI.updateDeviceStatus(
                  device.getDeviceId(), false,
                  fujiXeroxUtils.getMessage("status-install-plugin", pluginName));
              try {
                // The check runs again inside the session. Adding is for a plugin the device does
                // not know yet, and setting replaces one it already has.
                List<PluginInformation> pluginInfo =
                    session.getDevice().getXcpPlugin(Collections.singletonList(pluginId));
                if (pluginInfo.isEmpty()) { //never installed
                  logger.debug("Install plugin '{}': {}", pluginId, pluginPath);
                  return session.addXcpPlugin(pluginPath).getPlugin();
                } else { //update
                  logger.debug("Re-install plugin '{}': {}", pluginId, pluginPath);
                  return session.setXcpPlugin(pluginPath).getPlugin();
                }
              } catch (SetupException ex) {
                // Wrapped as unchecked because the stream lambda cannot throw SetupException. This
                // aborts the remaining copies.
                throw new ApplicationException(ex);
              }
            }).collect(Collectors.toList());
        logger.info("Copied {} plugins to the device: {}", pluginInfos.size(),
            device.getDeviceName());
        return pluginInfos;
      }, 120, true);
    } else {
      logger.info("No plugins to copy to the device: {}", device.getDeviceName());
      // With nothing to copy, the installed plugins are still passed on, so activatePlugins can
      // start any that are stopped.
      pluginsOnDevice = ImmutableList.copyOf(pluginsInstalled);
    }
    return pluginsOnDevice;
  }

  /**
   * Stops every listed plugin not already STOPPED. If a stop reports a reboot need, it reboots and
   * waits until all listed plugins, including those already stopped, report STOPPED. Without that
   * need, no reboot or wait happens.
   */
  private void prepareDevicePluginsForInstaller(SoapOutbound device,
      List<PluginInformation> pluginsForInstaller) throws SetupException {
    // Stop all plugins that are not already stopped
    List<PluginInformation> pluginsToStop =
        new ArrayList<>(
            pluginsForInstaller.stream()
                .filter(new PluginStatusFilter(EnumSet.of(PluginStatusEnum.STOPPED)).negate())
                .toList());

    logger.debug("{} plugins need to be stopped: {}", pluginsToStop.size(),
        getPluginIds(pluginsToStop));

    if (!pluginsToStop.isEmpty()) {
      final boolean rebootRequired = activatePlugins(device, pluginsToStop, false);

      if (rebootRequired) {
        extDeviceAPI.updateDeviceStatus(
            device.getDeviceId(), false, fujiXeroxUtils.getMessage("status-reboot-device"));
        logger.info("All plugins stopped, device reboot required: {}", device.getDeviceName());
        rebootAndWait(device, getPluginIds(pluginsForInstaller), false);
        logger.debug(
            "Ready to run install operations on {} plugins: {}",
            pluginsForInstaller.size(),
            getPluginIds(pluginsForInstaller));
      }
    }
  }

  /**
   * Returns the single XCP archive path under the artifacts directory.
   */
  public Collection<String> preparePlugins(final long deviceId) {
    logger.debug("Prepare plugins for device: {}", deviceId);
    Collection<String> pluginPaths = getXCPPluginPaths(
        getArtifactsBasePath());

    Preconditions.checkState(!pluginPaths.isEmpty(), "No plugins found");

    return pluginPaths;
  }

  /**
   * Runs start or stop on plugins in the matching states and reports true if any of three checks
   * shows a reboot is needed: an operation returned true, a passed-in record has needReboot set,
   * or a fresh device listing shows a plugin STOP_PENDING or START_PENDING. The later checks run
   * only while the result is still false.
   */
  private boolean activatePlugins(final SoapOutbound device,
      final List<PluginInformation> plugins, boolean start) throws SetupException {
    return device.withExclusiveSession(session -> {

      logger.debug("{} {} plugins", start ? "start" : "stop", plugins.size());
      for (PluginInformation plugin : plugins) {
        logger.debug("Plugin: {}", apiUtils.toString(plugin));
      }
      // toList collects every result before contains(true) is checked, so all selected plugins are
      // operated on even after one reports a reboot need.
      boolean rebootRequired = plugins.stream()
          .filter(
              start ? new PluginStatusFilter(
                      EnumSet.of(PluginStatusEnum.INSTALLED, PluginStatusEnum.STOP_PENDING,
                          PluginStatusEnum.STOPPED))
                  : new PluginStatusFilter(
                      EnumSet.of(PluginStatusEnum.RUNNING, PluginStatusEnum.START_PENDING,
                          PluginStatusEnum.STARTING))
          ).map(pluginInfo ->
              invokeXcpPluginOperation(device, pluginInfo, start, session)
          ).toList().contains(true);

      if (!rebootRequired) {
        // These needReboot flags come from the records passed in, not from a new query.
        rebootRequired = plugins.stream()
            .anyMatch(pluginInfo -> Boolean.TRUE.equals(pluginInfo.isNeedReboot()));
      }

      if (!rebootRequired) {
        rebootRequired = session.getDevice().getInstalledPlugins().stream().anyMatch(
            new PluginStatusFilter(EnumSet.of(PluginStatusEnum.STOP_PENDING,
                PluginStatusEnum.START_PENDING))
        );
      }

      logger.debug(
          "Plugin {} completed, rebootRequired={}", start ? "start" : "stop", rebootRequired);
      return rebootRequired;
    }, 120, true);
  }

  private boolean invokeXcpPluginOperation(SoapOutbound device,
      final PluginInformation pluginInfo, boolean start,
      final ExclusiveSession session) {
    // Any SetupException is logged and treated as false, so one failed start or stop neither stops
    // the others nor counts toward a reboot.
    extDeviceAPI.updateDeviceStatus(
        device.getDeviceId(), false,
        fujiXeroxUtils.getMessage(start ? "status-start-plugin" : "status-stop-plugin",
            pluginInfo.getName()));
    try {
      if (start) {
        logger.info("Start plugin '{}' on the device: {}", pluginInfo.getName(),
            device.getDeviceName());
        return session.startXcpPlugin(pluginInfo.getIdentifier());
      } else {
        logger.info("Stop plugin '{}' on the device: {}", pluginInfo.getName(),
            device.getDeviceName());
        return session.stopXcpPlugin(pluginInfo.getIdentifier());
      }
    } catch (SetupException ex) {
      logger.error("Failed to stop/start plugin '{}': {}", pluginInfo.getIdentifier(),
          String.valueOf(ex));
    }
    return false;
  }

  /**
   * Configure MFD settings for custom service authentication.
   *
   * @param device   Device
   * @param force    true to set authentication mode even if it is already configured on the device.
   *                 Note: some settings may be configured only when force=true
   * @return absent if no configuration changes were made on the device
   *         {@code false} either if the device doesn't need reboot, or reboot is not required
   *                 for settings to come into effect
   *         {@code true} if device needs to be rebooted
   * @throws SetupException if failed to configure authentication mode or other parameters on
   *                 the device
   */
  public Optional<Boolean> configureSettings(
      final SoapOutbound device, final boolean force) throws SetupException {
    final FujiXeroxAuthConfig config = device.getDeviceAuthenticationConfig();

    logger.debug("Configured device authentication: {}", config);

    // Without force, a device already in custom authentication mode is left unchanged and empty is
    // returned. Any other mode, or force, falls through to reconfiguration.
    if (!force && AUTH_MODE_CUSTOM.equalsIgnoreCase(config.getAuthenticationMode())) {
      logger.debug("Configuration on device '{}' is up to date", device.getDeviceName());
      return Optional.empty();
    }

    logger.debug("Enable custom authentication on: {}", device.getDeviceName());
    extDeviceAPI.updateDeviceStatus(
        device.getDeviceId(), false, fujiXeroxUtils.getMessage("status-config-device"));

    // Trace: retry goes 0 to 9 on the first ten failures, each followed by a 5-second pause. The
    // eleventh failure sees retry equal to 10 and rethrows. At most about 50 seconds is spent
    // sleeping.
    int retry = 0;
    while (true) {
      try {
        return Optional.of(device.setAuthenticationMode(true));
      } catch (SetupException ex) {
        if (retry++ < SET_CONFIG_MAX_RETRIES) {
          logger.debug("Failed to set configuration mode: {}", ex.toString());
          // Wait for 5s before retrying
          Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Uninstall authentication custom service.
   *
   * @param device   SOAP device
   * @return {@code absent} if no services were un-installed
   *         {@code false} if custom service uninstalled and no reboot required
   * @throws SetupException if fails to communicate with the device
   */
  public synchronized Optional<Boolean> uninstallCustomServices(
      final SoapOutbound device) throws SetupException {
    // Removes the single service registered by getCustomServices, using the same name and
    // description.
    return undeployCustomService(
        device,
        "PaperCut_Auth",
        "PaperCut Print Management Software");
  }

  private Optional<Boolean> undeployCustomService(final SoapOutbound device,
      final String serviceName,
      final String serviceDescription) throws SetupException {
    // Returns empty when no service has this name. Otherwise it unregisters the service and
    // returns false.
    if (!device.listCsv(serviceName).isEmpty()) {
      extDeviceAPI.updateDeviceStatus(
          device.getDeviceId(), false,
          fujiXeroxUtils.getMessage(KEY_STATUS_UNREG_SERVICE, serviceDescription));
      unregisterCustomService(device, serviceName);
    } else {
      logger.debug("Custom service '{}' not installed", serviceName);
      return Optional.empty();
    }
    return Optional.of(false);
  }

  /**
   * Deletes the registration, then the folder's files, then the folder, in one exclusive session.
   * The folder is assumed to be named after the service, as registerCustomService creates it.
   */
  private void unregisterCustomService(final SoapOutbound device, final String serviceName)
      throws SetupException {
    logger.debug("Unregister service '{}'", serviceName);

    device.withExclusiveSession(session -> {
      session.deleteCsv(serviceName);
      session.deleteCsvFiles(serviceName);
      session.deleteCsvFolder(serviceName, true);
      return null;
    }, 120, true);
  }

  /**
   * Uninstall/stop XCP plugins.
   *
   * @param device                   SOAP device
   * @param deletePlugins            true if plugins should also be deleted
   * @param pluginManagementSupported true if the device supports plugin management
   * @throws SetupException if fails to communicate with the device or invalid device state
   */
  public synchronized void uninstallPlugins(final SoapOutbound device,
      final boolean deletePlugins, final boolean pluginManagementSupported)
      throws SetupException {
    // Takes every installed plugin, not only those this class installs. The device is queried
    // before the support check below.
    List<PluginInformation> pluginsToUninstall = device.getInstalledPlugins();

    Preconditions.checkState(
        pluginManagementSupported,
        "Cannot uninstall plugins: device %s doesn't support plugin management",
        device);

    logger.debug("{} plugins to be uninstalled", pluginsToUninstall.size());

    //If plugin status is not YET stopped, stop and reboot accordingly
    prepareDevicePluginsForInstaller(device, pluginsToUninstall);

    // Deletion uses the list read before any stop or reboot and runs in one exclusive session.
    if (deletePlugins) {
      device.withExclusiveSession(session -> {
        for (PluginInformation plugin : pluginsToUninstall) {
          logger.debug("Delete plugin: {}", apiUtils.toString(plugin));
          extDeviceAPI.updateDeviceStatus(
              device.getDeviceId(), false,
              fujiXeroxUtils.getMessage("status-uninstall-plugin", plugin.getName()));
          session.deleteXcpPlugin(plugin.getIdentifier());
        }
        return null;
      }, 120, true);
    }

    logger.debug("Finished plugin uninstall");
  }

  /**
   * Pauses 10 seconds before each wait-loop query when enabled. The pause ignores interrupts,
   * which stay pending for the thread.
   */
  private void sleepUninterruptably() {
    if (sleepBeforeInvoke) {
      Uninterruptibles.sleepUninterruptibly(10,
          TimeUnit.SECONDS);
    }
  }

  /**
   * Lets subclasses or same-package code turn the reboot-wait pause off.
   */
  protected void setSleepBeforeInvoke(final boolean sleepBeforeInvoke) {
    this.sleepBeforeInvoke = sleepBeforeInvoke;
  }
}
