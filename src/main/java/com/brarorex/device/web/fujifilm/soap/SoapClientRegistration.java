/*
 * Drives setup and teardown of one device through a SOAP client. Setup builds the client, checks
 * vendor, generation and interface versions, and disables or tolerates conflicting custom
 * services. It then installs custom services, plugins and settings, and reboots when any step asks
 * for it. A SHA-256 hash of the configuration values that affect installation is kept in the
 * device config, so installation is forced only when those values change or a force flag is set. A
 * single daemon thread reruns a background task every five minutes from setup until cleanup, and
 * cleanup runs at most once per instance. setExtDevice and setExtDeviceAdminDetails must be called
 * before readConfigurations and setup, because those read both fields.
 */
package com.brarorex.device.web.fujifilm.soap;

import static com.fujifilm.fb._2021._02.ssm.management.csv.StartTimingEnum.AUTHENTICATION;
import static com.fujifilm.fb._2021._02.ssm.management.csv.StartTimingEnum.OPENING;
import static com.google.common.base.Charsets.UTF_8;
import static com.google.common.base.Preconditions.checkState;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.EXCLUSIVE_SESSION_EXPIRY_SECS;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.MIN_GEN_VERSION;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.MIN_SJFI_VERSION;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.MIN_SSMI_VERSION;
import static com.brarorex.server.lang.ext.device.CommonConfigOption.DEVICE_CONFIG_STATE;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_DISABLE_CONFLICTING_SERVICES;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_FORCE_CONFIGURE_AUTHENTICATION;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_FORCE_INSTALL_PLUGINS;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_FORCE_INSTALL_REBOOT;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_FORCE_INSTALL_SERVICES;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_FORCE_UNINSTALL_PLUGINS;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_INTEGRATION_ENABLED;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_SET_AUTHENTICATION_MODE_ENABLED;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_UI_CONSOLE_ENABLED;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_UI_FORCE_DEVICE_URL;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_UI_FORCE_VIRTUAL_KEYPAD;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_UI_STATUSBAR_ENABLED;
import static com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption.FB_UI_TOOLBAR_ENABLED;

import biz.papercut.pcng.util.tuple.Pair;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvFolderResponse.Folder;
import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse.Service;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTimingEnum;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Doubles;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.brarorex.device.web.fujifilm.CustomServiceDetails;
import com.brarorex.device.web.fujifilm.FujiFilmExtDevice;
import com.brarorex.device.web.fujifilm.FujiFilmExtDeviceAdminDetails;
import com.brarorex.device.web.fujifilm.FujiFilmInstallManager;
import com.brarorex.device.web.fujifilm.job.JobInfoParser;
import com.brarorex.device.web.fujifilm.util.APIUtils;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.fujifilm.util.Version;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.service.ServerConfig;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;

import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean a fresh instance, so the fields below hold the
 * state of a single device registration.
 */
@Component("FujiFilmSoapClientRegistration")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SoapClientRegistration extends DeviceRegistrationBase {
  private static final Logger logger = LoggerFactory.getLogger(SoapClientRegistration.class);

  /**
   * Fully qualified class name of the JAX-WS transport tube factory; createDevice intercepts
   * resource lookups whose name ends with it.
   */
  private static final String JAX_WS_TRANSPORT_TUBE_FACTORY_NAME = TransportTubeFactory.class.getName();

  /**
   * Message prefix ending in an opening quote; checkDevice appends the device name and the closing
   * quote.
   */
  private static final String DEVICE_NOT_SUPPORTED = "Device is not supported: '";
  /**
   * Holds the installation-relevant configuration hash. Setup loads the value last persisted for
   * the device, requireUpdateConfigState swaps in the freshly computed hash, and
   * installCustomServicesAndPlugins writes the current value back to the device config.
   */
  private final AtomicReference<String> configStateHash = new AtomicReference<>();
  private SoapOutbound soapClient;
  private final FujiFilmInstallManager installManager;
  /**
   * Replaced by a new executor on each setup, because a shut-down executor accepts no further
   * tasks; stopAppToDestinationTask sets it to null.
   */
  private ScheduledExecutorService appToDestinationTaskExecutorService = Executors
      .newSingleThreadScheduledExecutor(
          new ThreadFactoryBuilder().setNameFormat("fuji-film-app-to-destination-%d").setDaemon(true).build());
  private FujiFilmExtDevice extDevice;
  private FujiFilmExtDeviceAdminDetails extDeviceAdminDetails;

  private final ServerConfig serverConfig;

  private final ExtDeviceAPI extDeviceAPI;
  /**
   * Per-device overrides filled by readConfigurations. After a setup that completes without
   * throwing, setup writes "N" back for forceInstallServices, forceInstallPlugins and
   * forceInstallReboot.
   */
  private volatile boolean forceInstallServices;
  private volatile boolean forceInstallPlugins;
  private volatile boolean forceUninstallPlugins;
  private volatile boolean forceConfigureAuthMode;
  private volatile boolean forceInstallReboot;

  private volatile boolean setAuthModeEnabled;

  /**
   * Taken from the product info, unlike the local pluginManagementSupported in setup, which only
   * says whether listPlugins returned a non-null list; this one is handed to installPlugins.
   */
  private boolean isPluginManagementSupported;

  /**
   * Plugin files prepared by the install manager during setup and passed to installPlugins.
   */
  private Collection<String> pluginPaths;

  private final FujiFilmUtils fujiFilmUtils;
  private final APIUtils apiUtils;
  private final JobInfoParser jobInfoParser;

  private final FujiFilmCustomServices fujiFilmCustomServices;

  /**
   * Set by the first cleanup call and never cleared, so later cleanup calls return at once.
   */
  private volatile Boolean cleanupInvoked = false;

  /**
   * A custom service from another vendor that uses either of these start timings counts as
   * conflicting.
   */
  private static final Set<StartTimingEnum> CHECK_TIMINGS = //
      EnumSet.of(AUTHENTICATION, OPENING);

  @Autowired
  public SoapClientRegistration( //
      final ServerConfig serverConfig, //
      final ExtDeviceAPI extDeviceAPI, //
      final FujiFilmInstallManager installManager, //
      final FujiFilmUtils fujiFilmUtils, //
      final APIUtils apiUtils, //
      final JobInfoParser jobInfoParser, //
      final FujiFilmCustomServices fujiFilmCustomServices) {
    this.serverConfig = serverConfig;
    this.extDeviceAPI = extDeviceAPI;
    this.installManager = installManager;
    this.fujiFilmUtils = fujiFilmUtils;
    this.apiUtils = apiUtils;
    this.jobInfoParser = jobInfoParser;
    this.fujiFilmCustomServices = fujiFilmCustomServices;
  }

  /**
   * forceInstallServices, forceInstallPlugins, forceConfigureAuthMode and forceInstallReboot
   * default to false, while setAuthModeEnabled and forceUninstallPlugins default to true.
   * extDevice must already be set, because every lookup uses its device ID.
   */
  public void readConfigurations() {
    this.forceInstallServices = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_FORCE_INSTALL_SERVICES,
        false);
    this.forceInstallPlugins = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_FORCE_INSTALL_PLUGINS,
        false);
    this.forceConfigureAuthMode = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_FORCE_CONFIGURE_AUTHENTICATION,
        false);
    this.forceInstallReboot = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_FORCE_INSTALL_REBOOT,
        false);
    this.setAuthModeEnabled = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_SET_AUTHENTICATION_MODE_ENABLED,
        true);
    this.forceUninstallPlugins = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_FORCE_UNINSTALL_PLUGINS,
        true);
  }

  /**
   * The steps are ordered because later ones use the client, the prepared plugin paths and the
   * conflict mode produced by earlier ones. Any exception propagates before the force flags at the
   * end are reset, so the next attempt repeats the forced work.
   */
  public void setup() throws Exception {
    // Needs extDeviceAdminDetails to be set already, because the client is constructed from it.
    this.soapClient = createDevice();
    this.installManager.checkSetup(extDevice);
    this.isPluginManagementSupported = soapClient.getProductInfo().isPluginManagementSupported();
    final long deviceId = extDevice.getDeviceId();
    this.pluginPaths = installManager.preparePlugins(deviceId);
    final List<PluginInformation> plugins = soapClient.listPlugins();
    // A null plugin list is taken to mean no plugin management. This flag gates the device check
    // message, plugin installation and the plugin IDs collected before a reboot.
    boolean pluginManagementSupported = plugins != null;

    this.checkDevice(soapClient, pluginManagementSupported);

    // Started before installation so the background task uses the newly created client; a task
    // left from an earlier setup is stopped first.
    startAppToDestinationTaskIfRequired();

    // The custom service folders are fetched from the device only when debug logging is on.
    if (logger.isDebugEnabled()) {
      if (pluginManagementSupported) {
        for (final PluginInformation plugin : plugins) {
          logger.debug("Found plugin: {}", apiUtils.toString(plugin));
        }
      }
      for (final Folder folder : soapClient.listCsvFolder(null)) {
        logger.debug("Found custom service folder: {} ({})", folder.getName(), folder.getState());
      }
    }

    // Check and disable conflicting services..
    final boolean customServicesNoConflictMode = checkAndDisableConflictingServices(deviceId);

    installManager.prepareDevice(soapClient);

    // With no stored state this is an empty string, which never equals a SHA-256 hex string, so
    // the first setup of a device always counts as a configuration change.
    configStateHash.set(fujiFilmUtils.getDeviceConfig(deviceId, DEVICE_CONFIG_STATE)
        .orElse(StringUtils.EMPTY));
    // requireUpdateConfigState sits on the left of the || so it always runs and refreshes the
    // stored hash, even when forceInstallServices is true.
    final boolean force = requireUpdateConfigState() || forceInstallServices;

    logger.debug("Config service state hash: {}, forceInstall: {}", configStateHash.get(), force);

    // Install custom services and plugins.
    final List<Boolean> rebootStatus = this.installCustomServicesAndPlugins(
        force,
        pluginManagementSupported,
        customServicesNoConflictMode);

    // Reboot required?
    Pair<Boolean, Boolean> combinedStatus = fujiFilmUtils.combinedStatus(rebootStatus)
        .flatMap(status -> Optional.of(Pair.from(true, status)))
        .orElse(Pair.from(false, false));

    // An empty result from combinedStatus gives false for both flags. A present value means some
    // install step reported, and that value decides whether a reboot is needed.
    boolean installPerformed = combinedStatus.get0();
    boolean rebootRequired = combinedStatus.get1();

    logger.debug("Device configuration completed: installPerformed={}, rebootRequired={}",
        installPerformed,
        rebootRequired);
    // The device also reboots when forceInstallReboot is set, even if nothing was installed.
    if (rebootRequired || forceInstallReboot) {
      logger.info("Reboot of device {}: {}",
          rebootRequired ? "required" : "requested",
          extDevice.getDeviceName());
      this.rebootDevice(pluginManagementSupported);
    }

    // These flags are cleared only after every step above has succeeded, so each takes effect once
    // per successful setup.
    if (forceInstallServices) {
      extDevice.setDeviceConfig(fujiFilmUtils.getDeviceConfigKey(extDevice.getDeviceId(), FB_FORCE_INSTALL_SERVICES), "N");
    }
    if (forceInstallPlugins) {
      extDevice.setDeviceConfig(fujiFilmUtils.getDeviceConfigKey(extDevice.getDeviceId(), FB_FORCE_INSTALL_PLUGINS), "N");
    }
    if (forceInstallReboot) {
      extDevice.setDeviceConfig(fujiFilmUtils.getDeviceConfigKey(extDevice.getDeviceId(), FB_FORCE_INSTALL_REBOOT), "N");
    }
  }

  /**
   * Builds a new single daemon thread and schedules the task with no initial delay and five
   * minutes between the end of one run and the start of the next. The daemon flag keeps the thread
   * from holding the JVM open.
   */
  private void startAppToDestinationTaskIfRequired() {
    stopAppToDestinationTask();
    appToDestinationTaskExecutorService = Executors.newSingleThreadScheduledExecutor(
        new ThreadFactoryBuilder().setNameFormat("fuji-film-app-to-destination-%d").setDaemon(true).build());
    final Runnable runnable = new FujiFilmAppToDestinationTask(soapClient, fujiFilmUtils, fujiFilmCustomServices);
    logger.debug("Starting App To Destination thread...");
    appToDestinationTaskExecutorService.scheduleWithFixedDelay(runnable, 0, 5, TimeUnit.MINUTES);
  }

  /**
   * Picks the conflicting services from the full custom service list. With conflicts and disabling
   * on, their start timings are edited inside an exclusive session and false is returned. With
   * conflicts and disabling off, a warning is logged and true is returned, and setup passes this
   * on as no-conflict mode. With no conflicts the result is false.
   */
  private boolean checkAndDisableConflictingServices(final long deviceId) throws SetupException {
    final boolean disableConflictingServices = fujiFilmUtils.getDeviceConfigBoolean(
        deviceId,
        FB_DISABLE_CONFLICTING_SERVICES);
    final List<Service> conflictingServices = soapClient.listCsv(null)
        .stream()
        .filter(this::isCustomServiceStartTimingInConflict)
        .collect(Collectors.toList());
    if (!conflictingServices.isEmpty()) {
      if (disableConflictingServices) {
        soapClient.withExclusiveSession(
            session -> {
              removeConflictingCustomServiceStartTiming(session, conflictingServices);
              return null;
            },
            EXCLUSIVE_SESSION_EXPIRY_SECS,
            true);
      } else {
        logger.warn("Installed custom services conflict. PaperCut_Auth will not be set to show on 'Opening'");
      }
    }
    return !conflictingServices.isEmpty() && !disableConflictingServices;
  }

  /**
   * A service conflicts when its vendor name differs from the string in this check and its start
   * timings include authentication or opening. A service with no start timing never conflicts.
   */
  private boolean isCustomServiceStartTimingInConflict(final Service csv) {
    logger.debug("Found custom service: {}", apiUtils.toString(csv));
    return !"PaperCut Software".equals(csv.getVendorName())
        && Optional.ofNullable(csv.getStartTiming())
            .map(StartTiming::getTimings)
            .map(timings -> timings.stream().anyMatch(CHECK_TIMINGS::contains))
            .orElse(false);
  }

  /**
   * Removes both checked timings from each service's start timing in place, then writes the
   * service back by name with only the edited start timing set and the remaining arguments null.
   */
  private void removeConflictingCustomServiceStartTiming(
      final ExclusiveSession session,
      final Collection<Service> conflictingServices)
      throws SetupException {
    for (final Service csv : conflictingServices) {
      logger.info("Disabling conflicting start-timings for custom service: {}", apiUtils.toString(csv));
      final StartTiming startTiming = csv.getStartTiming();
      if (null != startTiming) {
        startTiming.getTimings().removeAll(CHECK_TIMINGS);
      }
      final CustomServiceDetails details = new CustomServiceDetails(csv.getName());
      details.setStartTiming(startTiming);
      session.setCsv(details, csv.getVendorName(), null, null, null, null, null);
    }
  }

  /**
   * Collects the installed plugin IDs before rebooting, or none when plugin management is
   * unsupported. When authentication mode setting is enabled, settings are reapplied after the
   * reboot, and a true result from configureSettings triggers a second reboot; an empty result
   * counts as no update.
   */
  private void rebootDevice(final boolean pluginManagementSupported) throws SetupException {
    final List<String> pluginIds = pluginManagementSupported
        ? soapClient.getInstalledPluginIds()
        : Collections.emptyList();
    installManager.rebootAndWait(soapClient, pluginIds, true);

    if (setAuthModeEnabled) {
      final Optional<Boolean> result = installManager.configureSettings(soapClient, forceConfigureAuthMode);
      final boolean configWasUpdated = result.orElse(false);
      if (configWasUpdated) {
        logger.debug(
            "Configuration on device {} had to be updated one more time, rebooting again...",
            extDevice.getDeviceName());
        installManager.rebootAndWait(soapClient, pluginIds, true);
      }
    }
  }

  /**
   * Each step returns an optional Boolean, and present values are appended in the order custom
   * services, plugins, settings; the list is empty when no step reports anything. The config state
   * hash is written to the device config right after custom services, before plugins are
   * installed.
   */
  protected List<Boolean> installCustomServicesAndPlugins(
      final boolean force,
      final boolean pluginManagementSupported,
      final boolean customServiceNoConflictMode)
      throws SetupException {
    final List<Boolean> rebootStatus = Lists.newArrayList();
    installManager
        .installCustomServices(soapClient, extDevice, force, customServiceNoConflictMode)
        .ifPresent(rebootStatus::add);
    extDevice.setDeviceConfig(
        fujiFilmUtils.getDeviceConfigKey(extDevice.getDeviceId(), DEVICE_CONFIG_STATE),
        configStateHash.get());

    if (pluginManagementSupported) {
      installManager
          .installPlugins(soapClient, forceInstallPlugins, isPluginManagementSupported, pluginPaths)
          .ifPresent(rebootStatus::add);
    } else {
      logger.debug("Plugin management not supported on: {}", extDevice.getDeviceName());
    }

    if (setAuthModeEnabled) {
      installManager.configureSettings(soapClient, forceConfigureAuthMode).ifPresent(rebootStatus::add);
    }
    return rebootStatus;
  }

  /**
   * Failures while resetting the authentication mode or uninstalling are logged and do not stop
   * the remaining steps; the background task is stopped last.
   */
  public void cleanup() {
    boolean rebootRequired;
    synchronized (cleanupInvoked) {
      if (cleanupInvoked) {
        logger.debug("Fujifilm cleanup has already been invoked");
        return;
      }
      cleanupInvoked = true;
      rebootRequired = false;
    }
    try {
      // rebootRequired stays false when authentication mode setting is disabled.
      if (this.setAuthModeEnabled) {
        rebootRequired = soapClient.setAuthenticationMode(false);
      }
    } catch (SetupException e) {
      logger.error("Failed to reset device configuration: {}", soapClient, e);
    }

    try {
      final boolean rebootPerformed = installManager.uninstallArtifacts(
          soapClient,
          forceUninstallPlugins);
      // A reboot already done by the uninstall makes another unnecessary. For example, a reset
      // needing a reboot (true) with an uninstall that rebooted (true) gives false, while an
      // uninstall without reboot (false) keeps true.
      rebootRequired = !rebootPerformed && rebootRequired;
      logger.debug("Device un-configuration completed: rebootRequired={}", rebootRequired);
      if (rebootRequired) {
        installManager.rebootAndWait(soapClient, null, false);
      }
    } catch (SetupException e) {
      logger.error("Failed to uninstall artifacts: {}", soapClient, e);
    }
    stopAppToDestinationTask();
  }

  /**
   * Does nothing when no executor exists. shutdownNow interrupts a running task and drops pending
   * runs, and the null lets the next setup create a new executor.
   */
  private void stopAppToDestinationTask() {
    if (appToDestinationTaskExecutorService != null) {
      logger.debug("Stopping App To Destination thread...");
      appToDestinationTaskExecutorService.shutdownNow();
      appToDestinationTaskExecutorService = null;
    }
  }

  /**
   * Builds the SOAP client under a custom class loader. Class loading is delegated to the caller's
   * context class loader. Lookups whose name ends with the transport tube factory class name
   * return only the resource of that name beside SoapOutbound. Other resource lookups go to the
   * parent, which for the no-argument ClassLoader constructor is the system class loader.
   */
  private SoapOutbound createDevice()
      throws Exception {
    final ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return fujiFilmUtils.runWithClassLoader(
        new ClassLoader() {
          @Override
          public Enumeration<URL> getResources(final String name)
              throws IOException {
            // In development, any resource request naming the JDK-internal JAX-WS package fails
            // with IllegalArgumentException, exposing the built-in implementation being used
            // instead of Metro.
            if (serverConfig.isRunningInDevelopmentEnvironment()) {
              Preconditions.checkArgument(!name.contains("com.sun.xml.internal.ws.api.pipe"),
                  "Running with wrong JAX-WS version on the classpath: using built-in, JAX WS RI (Metro) required");
            }
            if (StringUtils.endsWith(name, JAX_WS_TRANSPORT_TUBE_FACTORY_NAME)) {
              final URL resource = SoapOutbound.class.getResource(JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
              // When the bundled resource is missing, the lookup fails with IllegalStateException
              // instead of falling back to other providers.
              checkState(
                  resource != null,
                  "Custom SPI configuration for JAX-WS not found: " + JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
              return Collections.enumeration(Collections.singletonList(resource));
            }
            return super.getResources(name);
          }

          @Override
          public Class<?> loadClass(final String name)
              throws ClassNotFoundException {
            return cl.loadClass(name);
          }
        },
        () -> new SoapOutbound(extDeviceAdminDetails, jobInfoParser));
  }

  /**
   * Rejects the device with SetupException on vendor, generation, SSMI version and SJFI version,
   * in that order. The vendor check always applies; outside development the three minimums are
   * also enforced, but in development they pass whatever the values.
   */
  protected void checkDevice(
      final SoapOutbound device,
      final boolean pluginManagementSupported)
      throws SetupException {
    checkDeviceVendor(device);

    // Check device generation.
    logger.debug("Checking device '{}' is compatible...", extDevice.getDeviceName());
    // Compared with Doubles.compare, so for example a generation of 10.5 is below 11.0 and fails
    // outside development.
    final Double generationNumber = device.getProductInfo().getDeviceGenerationNumber();
    logger.debug(
        "Detected device: {} - {}, DMP/Generation: {}",
        device.getDeviceInfo().getVendor(),
        device.getDeviceInfo().getName(),
        generationNumber);

    // Not enforced in the development environment.
    final boolean restrictDeviceType = !serverConfig.isRunningInDevelopmentEnvironment();

    // Min[imum] generation is defined as 11.0 or 11
    if (Doubles.compare(generationNumber, MIN_GEN_VERSION) < 0 && restrictDeviceType) {
      logger.error(
          "Cannot setup on device '{}' - minimum supported device generation (DMP) is {}",
          extDevice.getDeviceName(),
          MIN_GEN_VERSION);
      throw new SetupException(DEVICE_NOT_SUPPORTED + device.getDeviceInfo().getName() + "' - minimum generation is: 11.0");
    }

    // min[imum] SSMI version is 1.21.0
    Version ssmiVersion = new Version(device.getDeviceInfo().getSSMIVersion());
    if (ssmiVersion.compareTo(new Version(MIN_SSMI_VERSION)) < 0 && restrictDeviceType) {
      logger.error(
          "Cannot setup on device '{}' - minimum supported SSMI version is {}",
          extDevice.getDeviceName(),
          MIN_SSMI_VERSION);
      throw new SetupException(DEVICE_NOT_SUPPORTED + device.getDeviceInfo().getName() + "' - minimum SSMI version is: 1.21.0");
    }

    // min[imum] SJFI version is 3.5.0
    final Version sjfiVersion = new Version(device.getDeviceInfo().getSJFIVersion());
    if (sjfiVersion.compareTo(new Version(MIN_SJFI_VERSION)) < 0 && restrictDeviceType) {
      logger.error(
          "Cannot setup on device '{}' - minimum supported SJFI version is {}",
          extDevice.getDeviceName(),
          MIN_SJFI_VERSION);
      throw new SetupException(DEVICE_NOT_SUPPORTED + device.getDeviceInfo().getName() + "' - minimum SJFI version is: 3.5.0");
    }

    if (!pluginManagementSupported && restrictDeviceType) {
      logger.error("Device '{}'- no plugin management support.", extDevice.getDeviceName());
    }
  }

  /**
   * Whitespace is stripped before a case-insensitive match against three accepted vendor names, so
   * a vendor reported with spaces or in lower case still passes. The stripped name is returned,
   * and any other vendor throws SetupException.
   */
  protected String checkDeviceVendor(final SoapOutbound device)
      throws SetupException {
    final String vendor = StringUtils.deleteWhitespace(device.getDeviceInfo().getVendor());
    logger.debug("Checking device '{}' matches device type '{}'...", device.getDeviceName(), vendor);
    if ("FUJIFILM".equalsIgnoreCase(vendor)
        || "FUJIXEROX".equalsIgnoreCase(vendor)
        || "KATUN".equalsIgnoreCase(vendor)) {
      return vendor;
    } else {
      throw new SetupException("Unsupported device vendor for this device type: " + vendor);
    }
  }

  /**
   * Stores the freshly computed hash as the new state and reports whether it differs from the
   * previous one. Being synchronized, two callers after one config change see true only once: the
   * first gets true, the second false.
   */
  protected synchronized boolean requireUpdateConfigState() {
    String newState = computeDeviceConfigHash().toString();
    String oldState = configStateHash.getAndSet(newState);
    final boolean result = !newState.equals(oldState);
    if (result) {
      logger.debug("Device reconfiguration required: oldState={}, newState={}", oldState, newState);
    }
    return result;
  }

  /**
   * Feeds, in a fixed order, the values whose change forces reinstallation: integration enabled,
   * the device URL, card login, the UI options, numeric login ID and conflicting-service handling.
   * The device URL is the forced URL if configured, otherwise the custom service base URL.
   * Reordering or adding a value changes the hash for every device, so each gets a forced install
   * on its next setup.
   */
  protected HashCode computeDeviceConfigHash() {
    // Depended configuration values are inserted here:
    String url = fujiFilmUtils.getDeviceConfig(
        extDevice.getDeviceId(),
        FB_UI_FORCE_DEVICE_URL)
        .orElseGet(extDevice::getCustomServiceBaseUrl);
    final AuthenticationOptions authOpts = extDeviceAPI.getAuthenticationOptions(extDevice.getDeviceId());
    return Hashing.sha256()
        .newHasher()

        // Server config in which device is installed:
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            FB_INTEGRATION_ENABLED,
            true))
        .putString(url, UTF_8)
        .putBoolean(authOpts.isAllowLoginByCard())

        // Devices specific configuration:
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            FB_UI_CONSOLE_ENABLED,
            false))
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            FB_UI_STATUSBAR_ENABLED,
            false))
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            FB_UI_TOOLBAR_ENABLED,
            false))
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            FB_UI_FORCE_VIRTUAL_KEYPAD,
            false))

        // Device PIN based authentication options:
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            CommonConfigOption.LOGIN_ID_FIELD_NUMERIC,
            false))
        .putBoolean(fujiFilmUtils.getDeviceConfig(
            extDevice.getDeviceId(),
            FB_DISABLE_CONFLICTING_SERVICES,
            false))

        // Hash:
        .hash();
  }

  /**
   * Must be called before readConfigurations and setup.
   */
  public void setExtDevice(final FujiFilmExtDevice extDevice) {
    this.extDevice = extDevice;
  }

  /**
   * Must be set before setup, because createDevice constructs the client from these details.
   */
  public void setExtDeviceAdminDetails(final FujiFilmExtDeviceAdminDetails adminDetails) {
    this.extDeviceAdminDetails = adminDetails;
  }

  /**
   * Empty until setup has created the client.
   */
  public Optional<SoapOutbound> getSoapClient() {
    return Optional.ofNullable(soapClient);
  }

  /**
   * Ignores a failure whose cause is a SOAP fault and whose own message, not the cause's, contains
   * the busy text, logging it at debug level; every other failure goes to the base class.
   */
  @Override
  public void fail(final Exception exception) {
    // Ignore device registration/removal failure due to temporary service unavailability:
    if (exception.getCause() instanceof SOAPFaultException
        && StringUtils.containsIgnoreCase(exception.getMessage(), "Service is processing.")) {
      logger.debug("Failed to gain exclusive context to the device. Device registration/removal failed.", exception);
    } else {
      super.fail(exception);
    }
  }

}
