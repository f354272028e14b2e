/*
 * Registers a single device over SOAP and removes it again. Two setters must supply the device and
 * its admin details, then readConfigurations loads the per-device flags, then setup runs. setup
 * builds the SOAP client in a custom classloader, checks that the device is supported and starts a
 * background task every five minutes. It then settles conflicts with other custom services and
 * installs custom services, plugins and settings, rebooting when any step reports a need. A
 * SHA-256 hash of the relevant device settings is kept between runs so that a changed
 * configuration forces reinstallation. cleanup undoes the install and stops the background task.
 */
package com.brarorex.device.web.fujixerox.soap;

import biz.papercut.pcng.util.tuple.Pair;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Doubles;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.brarorex.device.web.fujixerox.CustomServiceDetails;
import com.brarorex.device.web.fujixerox.FujiXeroxApeosPortVIExtDevice;
import com.brarorex.device.web.fujixerox.FujiXeroxExtDeviceAdminDetails;
import com.brarorex.device.web.fujixerox.FujiXeroxInstallManager;
import com.brarorex.device.web.fujixerox.job.JobInfoParser;
import com.brarorex.device.web.fujixerox.util.APIUtils;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.fujixerox.util.Version;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.service.ServerConfig;
import com.sun.xml.ws.api.pipe.TransportTubeFactory;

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

import javax.xml.ws.soap.SOAPFaultException;

import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvFolderResponse;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTiming;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTimingEnum;
import jp.co.fujixerox._2011._01.ssm.management.xcp.PluginInformation;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SoapClientRegistration extends DeviceRegistrationBase {
    private static final Logger logger = LoggerFactory.getLogger(SoapClientRegistration.class);
    private static final String JAX_WS_TRANSPORT_TUBE_FACTORY_NAME = TransportTubeFactory.class.getName();
    /**
     * Prefix for setup failure messages; the device name and a closing quote are appended, giving
     * for example Device is not supported: 'X' - minimum generation is: 11.0.
     */
    private static final String DEVICE_NOT_SUPPORTED = "Device is not supported: '";

    /**
     * Holds the stored settings hash during setup; requireUpdateConfigState swaps in the freshly
     * computed one, and installCustomServicesAndPlugins persists it.
     */
    private final AtomicReference<String> configStateHash = new AtomicReference<>();
    private SoapOutbound soapClient;
    private final FujiXeroxInstallManager installManager;
    /**
     * Single daemon thread, so the periodic task cannot keep the JVM running. It is set to null
     * once stopped.
     */
    private ScheduledExecutorService appToDestinationTaskExecutorService =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("fuji-xerox-app-to-destination-%d")
                    .setDaemon(true)
                    .build());
    private FujiXeroxApeosPortVIExtDevice extDevice;
    private FujiXeroxExtDeviceAdminDetails extDeviceAdminDetails;
    private final ServerConfig serverConfig;
    private final ExtDeviceAPI extDeviceAPI;
    /**
     * These flags keep Java's default of false until readConfigurations runs.
     */
    private volatile boolean forceInstallServices;
    private volatile boolean forceInstallPlugins;
    private volatile boolean forceUninstallPlugins;
    private volatile boolean forceConfigureAuthMode;
    private volatile boolean forceInstallReboot;
    private volatile boolean setAuthModeEnabled;
    /**
     * Taken from the device's product info. The local pluginManagementSupported in setup instead
     * depends on listPlugins returning non-null, and the two can differ.
     */
    private boolean isPluginManagementSupported;
    private Collection<String> pluginPaths;
    private final FujiXeroxUtils fujiXeroxUtils;
    private final APIUtils apiUtils;
    private final JobInfoParser jobInfoParser;
    private final FujiXeroxCustomServices fujiXeroxCustomServices;

    @Autowired
    public SoapClientRegistration(
            ServerConfig serverConfig,
            ExtDeviceAPI extDeviceAPI,
            FujiXeroxInstallManager installManager,
            FujiXeroxUtils fujiXeroxUtils,
            APIUtils apiUtils,
            JobInfoParser jobInfoParser,
            FujiXeroxCustomServices fujiXeroxCustomServices) {
        this.serverConfig = serverConfig;
        this.extDeviceAPI = extDeviceAPI;
        this.installManager = installManager;
        this.fujiXeroxUtils = fujiXeroxUtils;
        this.apiUtils = apiUtils;
        this.jobInfoParser = jobInfoParser;
        this.fujiXeroxCustomServices = fujiXeroxCustomServices;
    }

    /**
     * Requires setExtDevice to have been called. setAuthModeEnabled and forceUninstallPlugins
     * default to true; the other flags default to false.
     */
    public void readConfigurations() {
        forceInstallServices = fujiXeroxUtils.getDeviceConfig(
                extDevice.getDeviceId(), FujiXeroxConfigOption.FX_FORCE_INSTALL_SERVICES, false);
        forceInstallPlugins = fujiXeroxUtils.getDeviceConfig(
                extDevice.getDeviceId(), FujiXeroxConfigOption.FX_FORCE_INSTALL_PLUGINS, false);
        forceConfigureAuthMode = fujiXeroxUtils.getDeviceConfig(
                extDevice.getDeviceId(), FujiXeroxConfigOption.FX_FORCE_CONFIGURE_AUTHENTICATION, false);
        forceInstallReboot = fujiXeroxUtils.getDeviceConfig(
                extDevice.getDeviceId(), FujiXeroxConfigOption.FX_FORCE_INSTALL_REBOOT, false);
        setAuthModeEnabled = fujiXeroxUtils.getDeviceConfig(
                extDevice.getDeviceId(), FujiXeroxConfigOption.FX_SET_AUTHENTICATION_MODE_ENABLED, true);
        forceUninstallPlugins = fujiXeroxUtils.getDeviceConfig(
                extDevice.getDeviceId(), FujiXeroxConfigOption.FX_FORCE_UNINSTALL_PLUGINS, true);
    }

    /**
     * Checks run before any change, so an unsupported device throws before the background task
     * starts or anything is installed.
     */
    public void setup() throws Exception {
        soapClient = createDevice();

        // check setup and prepare plugins
        installManager.checkSetup(extDevice);
        isPluginManagementSupported = soapClient.getProductInfo().isPluginManagementSupported();
        final long deviceId = extDevice.getDeviceId();
        pluginPaths = installManager.preparePlugins(deviceId);

        List<PluginInformation> plugins = soapClient.listPlugins();
        // A null plugin list is what marks plugin management as unavailable for the install,
        // reboot and compatibility steps.
        final boolean pluginManagementSupported = (plugins != null);
        checkDevice(soapClient, pluginManagementSupported);
        startAppToDestinationTaskIfRequired();

        if (logger.isDebugEnabled()) {
            if (pluginManagementSupported) {
                for (PluginInformation plugin : plugins) {
                    logger.debug("Found plugin: {}", apiUtils.toString(plugin));
                }
            }

            // This extra device query runs only when debug logging is enabled.
            for (ListCsvFolderResponse.Folder folder : soapClient.listCsvFolder(null)) {
                logger.debug("Found custom service folder: {} ({})", folder.getName(), folder.getState());
            }
        }

        final boolean customServicesNoConflictMode = checkAndDisableConflictingServices(deviceId);
        installManager.prepareDevice(soapClient, false);

        // An absent stored hash becomes "", which never equals a computed hex digest, so a
        // device's first setup always forces installation.
        configStateHash.set(fujiXeroxUtils.getDeviceConfig(deviceId, CommonConfigOption.DEVICE_CONFIG_STATE).orElse(""));
        boolean force = requireUpdateConfigState() || forceInstallServices;
        logger.debug("Config service state hash: {}, forceInstall: {}", configStateHash.get(), force);

        final List<Boolean> rebootStatus = installCustomServicesAndPlugins(force, pluginManagementSupported,
                customServicesNoConflictMode);
        // When combinedStatus yields a value, an install counts as performed and that value
        // decides the reboot. An empty result maps to (false, false).
        final Pair<Boolean, Boolean> combinedStatus = fujiXeroxUtils.combinedStatus(rebootStatus)
                .flatMap(status -> Optional.of(Pair.from(true, status)))
                .orElse(Pair.from(false, false));

        final boolean installPerformed = combinedStatus.get0();
        final boolean rebootRequired = combinedStatus.get1();
        logger.debug("Device configuration completed: installPerformed={}, rebootRequired={}",
                installPerformed, rebootRequired);

        // A forced reboot happens even if nothing was installed.
        if (rebootRequired || forceInstallReboot) {
            // we need to reboot this MFP
            logger.info("Reboot of device {}: {}", rebootRequired ? "required" : "requested",
                    extDevice.getDeviceName());
            rebootDevice(pluginManagementSupported);
        }
        if (forceInstallReboot) {
            // Writing "N" makes the forced reboot a one-shot request; the next setup will not
            // reboot again unless it is re-enabled.
            extDevice.setDeviceConfig(fujiXeroxUtils.getDeviceConfigKey(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_FORCE_INSTALL_REBOOT), "N");
        }
    }

    private void startAppToDestinationTaskIfRequired() {
        FujiXeroxAppToDestinationTask runnable = new FujiXeroxAppToDestinationTask(
                soapClient, fujiXeroxUtils, fujiXeroxCustomServices);
        logger.debug("Starting App To Destination thread...");
        // Runs at once, then every 5 minutes. With scheduleAtFixedRate, an exception thrown by a
        // run cancels all later runs.
        appToDestinationTaskExecutorService.scheduleAtFixedRate(runnable, 0, 5, TimeUnit.MINUTES);
    }

    /**
     * Returns true only when conflicts exist and disabling is turned off. With no conflicts, or
     * with conflicts that were just removed, it returns false. The result is passed on as the
     * no-conflict mode for installing custom services.
     */
    private boolean checkAndDisableConflictingServices(long deviceId) throws SetupException {
        final boolean disableConflictingServices = fujiXeroxUtils
                .getDeviceConfigBoolean(deviceId, FujiXeroxConfigOption.FX_DISABLE_CONFLICTING_SERVICES);
        List<ListCsvResponse.Service> conflictingServices = soapClient.listCsv(null)
                .stream()
                .filter(this::isCustomServiceStartTimingInConflict)
                .collect(Collectors.toList());

        if (!conflictingServices.isEmpty()) {
            if (disableConflictingServices) {
                soapClient.withExclusiveSession(session -> {
                    removeConflictingCustomServiceStartTiming(session, conflictingServices);
                    return null;
                }, 120, true);
            } else {
                logger.warn("Installed custom services conflict. PaperCut_Auth will not be set to show on 'Opening'");
            }
        }

        return (!conflictingServices.isEmpty() && !disableConflictingServices);
    }

    /*
     * Make sure that PaperCut is our only Opening and Authentication service.
     */
    private boolean isCustomServiceStartTimingInConflict(ListCsvResponse.Service csv) {
        logger.debug("Found custom service: {}", apiUtils.toString(csv));
        // A service conflicts only if its vendor differs from this product's own vendor name and
        // its start timings include Authentication or Opening. A null start timing or a null
        // timings list yields false.
        return (!"PaperCut Software".equals(csv.getVendorName()) &&
                Optional.ofNullable(csv.getStartTiming())
                        .map(StartTiming::getTimings)
                        .map(timings -> timings.stream().anyMatch(CHECK_TIMINGS::contains))
                        .orElse(false));
    }

    /**
     * Static, so it is initialised when the class loads, before any instance method that reads it.
     */
    private static final Set<StartTimingEnum> CHECK_TIMINGS = EnumSet.of(
            StartTimingEnum.AUTHENTICATION, StartTimingEnum.OPENING);

    private void removeConflictingCustomServiceStartTiming(
            ExclusiveSession session, Collection<ListCsvResponse.Service> conflictingServices)
            throws SetupException {
        for (ListCsvResponse.Service csv : conflictingServices) {
            logger.info("Disabling conflicting start-timings for custom service: {}", apiUtils.toString(csv));

            StartTiming startTiming = csv.getStartTiming();
            if (startTiming != null) {
                // Only the two checked timings are removed. The listed service object is changed
                // in place, and its other timings are sent back unchanged.
                startTiming.getTimings().removeAll(CHECK_TIMINGS);
            }

            CustomServiceDetails details = new CustomServiceDetails(csv.getName());
            details.setStartTiming(startTiming);
            session.setCsv(details,
                    csv.getVendorName(),
                    null, null, null, null, null);
        }
    }

    private void rebootDevice(boolean pluginManagementSupported) throws SetupException {
        // Plugin IDs are read before the reboot and handed to rebootAndWait.
        List<String> pluginIds = pluginManagementSupported ? soapClient.getInstalledPluginIds() : Collections.emptyList();
        installManager.rebootAndWait(soapClient, pluginIds, true);

        // When the configuration update needed to be performed, we reboot the System again.
        // At this point, the configuration will be up-to-date, after the second reboot.
        if (setAuthModeEnabled &&
                installManager.configureSettings(soapClient, forceConfigureAuthMode).orElse(false)) {
            logger.debug("Configuration on device {} had to be updated one more time, rebooting again...",
                    extDevice.getDeviceName());
            installManager.rebootAndWait(soapClient, pluginIds, true);
        }
    }

    /**
     * Each step adds to the list only when it returns a value, so the list holds between zero and
     * three entries for combinedStatus to merge.
     */
    protected List<Boolean> installCustomServicesAndPlugins(boolean force, boolean pluginManagementSupported,
                                                            boolean customServiceNoConflictMode) throws SetupException {
        final List<Boolean> rebootStatus = Lists.newArrayList();
        installManager
                .installCustomServices(soapClient, extDevice, force, customServiceNoConflictMode)
                .ifPresent(rebootStatus::add);

        // The new hash is saved only after custom services installed without an exception. If that
        // install fails, the old stored hash survives and the next setup detects the change again.
        // A later failure in plugins or settings leaves the new hash stored.
        extDevice.setDeviceConfig(
                fujiXeroxUtils.getDeviceConfigKey(extDevice.getDeviceId(), CommonConfigOption.DEVICE_CONFIG_STATE),
                configStateHash.get());

        if (pluginManagementSupported) {
            installManager
                    .installPlugins(soapClient, forceInstallPlugins, isPluginManagementSupported, pluginPaths)
                    .ifPresent(rebootStatus::add);
        } else {
            logger.debug("Plugin management not supported on: {}", extDevice.getDeviceName());
        }

        if (setAuthModeEnabled) {
            installManager
                    .configureSettings(soapClient, forceConfigureAuthMode)
                    .ifPresent(rebootStatus::add);
        }

        return rebootStatus;
    }

    /**
     * Each step has its own try block, so a failure is logged and the later steps, including
     * stopping the background task, still run.
     */
    public void cleanup() {
        final List<Boolean> rebootStatus = Lists.newArrayList();
        try {
            if (setAuthModeEnabled) {
                rebootStatus.add(soapClient.setAuthenticationMode(false));
            }
        } catch (SetupException e) {
            logger.error("Failed to reset device configuration: {}", soapClient, e);
        }

        try {
            installManager.uninstallCustomServices(soapClient).ifPresent(rebootStatus::add);
        } catch (SetupException e) {
            logger.error("Failed to unregister custom services: {}", soapClient, e);
        }

        final Boolean rebootRequired = fujiXeroxUtils.combinedStatus(rebootStatus).orElse(false);
        logger.debug("Device un-configuration completed: rebootRequired={}", rebootRequired);

        try {
            // This uses the product-info flag. When plugins are uninstalled, no separate reboot is
            // requested here even if rebootRequired is true.
            if (isPluginManagementSupported) {
                installManager.uninstallPlugins(soapClient, forceUninstallPlugins, true);
            } else if (rebootRequired) {
                installManager.rebootAndWait(soapClient, null, false);
            }
        } catch (SetupException e) {
            logger.error("Failed to uninstall plugins: {}", soapClient, e);
        }

        stopAppToDestinationTask();
    }

    /**
     * The null check makes repeated calls harmless. shutdownNow interrupts a run in progress and
     * drops pending runs.
     */
    private void stopAppToDestinationTask() {
        if (appToDestinationTaskExecutorService != null) {
            logger.debug("Stopping App To Destination thread...");
            appToDestinationTaskExecutorService.shutdownNow();
            appToDestinationTaskExecutorService = null;
        }
    }

    private SoapOutbound createDevice() throws Exception {
        // We run this in a temporary, custom classloader
        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The anonymous loader's parent is the system class loader, which super.getResources
        // searches. Class loading is sent to the caller's context loader.
        return fujiXeroxUtils.runWithClassLoader(new ClassLoader() {
            @Override
            public Enumeration<URL> getResources(String name) throws IOException {
                // In development, any resource name containing the built-in JDK JAX-WS pipe
                // package fails at once with IllegalArgumentException.
                if (serverConfig.isRunningInDevelopmentEnvironment()) {
                    // In development, fail fast when the built-in JAX-WS is picked up instead of JAX-WS RI
                    Preconditions.checkArgument(!name.contains("com.sun.xml.internal.ws.api.pipe"),
                            "Running with wrong JAX-WS version on the classpath: using built-in, JAX WS RI (Metro) required");
                }

                if (StringUtils.endsWith(name, JAX_WS_TRANSPORT_TUBE_FACTORY_NAME)) {
                    // ensure that the META-INF/service exists in our JAX-WS RI jar instead of one from another JAR
                    URL resource = SoapOutbound.class.getResource(JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
                    Preconditions.checkState(resource != null, "Custom SPI configuration for JAX-WS not found: " + JAX_WS_TRANSPORT_TUBE_FACTORY_NAME);
                    return Collections.enumeration(Collections.singletonList(resource));
                }

                return super.getResources(name);
            }

            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return cl.loadClass(name);
            }
        }, () -> new SoapOutbound(extDeviceAdminDetails, jobInfoParser));
    }

    /**
     * The vendor check always throws when it fails. The generation and version minimums throw only
     * outside development, and missing plugin management is logged but never fatal. For example,
     * generation 10.5 compares below 11.0 and fails in production.
     */
    protected void checkDevice(SoapOutbound device, boolean pluginManagementSupported) throws SetupException {
        checkDeviceVendor(device);
        logger.debug("Checking device '{}' is compatibile...", extDevice.getDeviceName());

        // minimum supported generation
        Double generationNumber = device.getProductInfo().getDeviceGenerationNumber();
        logger.debug("Detected device: {} - {}, DMP/Generation: {}",
                device.getDeviceInfo().getVendor(),
                device.getDeviceInfo().getName(),
                generationNumber);

        final boolean restrictDeviceType = !serverConfig.isRunningInDevelopmentEnvironment();
        if (Doubles.compare(generationNumber, 11.0) < 0) {
            if (restrictDeviceType) {
                logger.error("Cannot setup on device '{}' - minimum supported device generation (DMP) is {}",
                        extDevice.getDeviceName(),
                        11.0);
                throw new SetupException(DEVICE_NOT_SUPPORTED + device.getDeviceInfo().getName() +
                        "' - minimum generation is: 11.0");
            }
        }
        // minimum supported SSMI version
        Version ssmiVersion = new Version(device.getDeviceInfo().getSSMIVersion());
        if (ssmiVersion.compareTo(new Version("1.21.0")) < 0) {
            if (restrictDeviceType) {
                logger.error("Cannot setup on device '{}' - minimum supported SSMI version is {}",
                        extDevice.getDeviceName(),
                        "1.21.0");
                throw new SetupException(DEVICE_NOT_SUPPORTED + device.getDeviceInfo().getName() +
                        "' - minimum SSMI version is: 1.21.0");
            }
        }
        // minimum supported SJFI version
        Version sjfiVersion = new Version(device.getDeviceInfo().getSJFIVersion());
        if (sjfiVersion.compareTo(new Version("3.5.0")) < 0) {
            if (restrictDeviceType) {
                logger.error("Cannot setup on device '{}' - minimum supported SJFI version is {}",
                        extDevice.getDeviceName(),
                        "3.5.0");
                throw new SetupException(DEVICE_NOT_SUPPORTED + device.getDeviceInfo().getName() +
                        "' - minimum SJFI version is: 3.5.0");
            }
        }

        if (!pluginManagementSupported) {
            if (restrictDeviceType) {
                logger.error("Device '{}'- no plugin management support.", extDevice.getDeviceName());
            }
        }
    }

    protected void checkDeviceVendor(SoapOutbound device) throws SetupException {
        // Whitespace is removed and the comparison ignores case, so a vendor reported with spaces
        // or in another case still matches one of the two accepted names.
        String vendor = StringUtils.deleteWhitespace(device.getDeviceInfo().getVendor());
        logger.debug("Checking device '{}' matches device type '{}'...", device.getDeviceName(), vendor);
        if (!"FUJIXEROX".equalsIgnoreCase(vendor) && !"FUJIFILM".equalsIgnoreCase(vendor)) {
            throw new SetupException("Unsupported device vendor for this device type: " + vendor);
        }
    }

    /**
     * Synchronized with an atomic getAndSet, so each new hash replaces the previous one exactly
     * once. A null or "" previous value always counts as changed.
     */
    protected synchronized boolean requireUpdateConfigState() {
        final String newState = computeDeviceConfigHash().toString();
        final String oldState = configStateHash.getAndSet(newState);

        final boolean result = !newState.equals(oldState);
        if (result) {
            logger.debug("Device reconfiguration required: oldState={}, newState={}", oldState, newState);
        }

        return result;
    }

    protected HashCode computeDeviceConfigHash() {
        // A forced device URL takes precedence over the device's custom service base URL.
        final String url = fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_UI_FORCE_DEVICE_URL)
                .orElseGet(extDevice::getCustomServiceBaseUrl);

        final AuthenticationOptions authOpts = extDeviceAPI.getAuthenticationOptions(extDevice.getDeviceId());
        // The order and defaults of these values are part of the hash. Reordering them or changing
        // a default changes every device's hash and forces reinstallation on the next setup.
        return Hashing.sha256().newHasher()
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_INTEGRATION_ENABLED, true))
                .putString(url, Charsets.UTF_8)
                .putBoolean(authOpts.isAllowLoginByCard())
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_UI_CONSOLE_ENABLED, false))
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_UI_STATUSBAR_ENABLED, false))
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_UI_TOOLBAR_ENABLED, false))
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_UI_FORCE_VIRTUAL_KEYPAD, false))
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), CommonConfigOption.LOGIN_ID_FIELD_NUMERIC, false))
                .putBoolean(fujiXeroxUtils.getDeviceConfig(extDevice.getDeviceId(), FujiXeroxConfigOption.FX_DISABLE_CONFLICTING_SERVICES, false))
                .hash();
    }

    public void setExtDevice(FujiXeroxApeosPortVIExtDevice extDevice) {
        this.extDevice = extDevice;
    }

    public void setExtDeviceAdminDetails(FujiXeroxExtDeviceAdminDetails adminDetails) {
        this.extDeviceAdminDetails = adminDetails;
    }

    public Optional<SoapOutbound> getSoapClient() {
        return Optional.ofNullable(soapClient);
    }

    @Override
    public void fail(Exception exception) {
        // The message is read from the outer exception while the type is checked on its cause. A
        // match is logged at debug level only, and the base failure handling is skipped.
        if (exception.getCause() instanceof SOAPFaultException &&
                StringUtils.containsIgnoreCase(exception.getMessage(), "Service is processing.")) {
            logger.debug("Failed to gain exclusive context to the device. Device registration/removal failed.", exception);
            return;
        }

        super.fail(exception);
    }
}
