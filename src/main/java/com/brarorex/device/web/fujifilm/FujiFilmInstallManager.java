/*
 * Installs, upgrades and removes one authentication custom service and one XCP plugin package on a
 * device, and sets the device to custom authentication, working through a SoapOutbound client for
 * each device. Before installing, it checks that the packages exist under the server install
 * directory and removes services and plugins whose names and vendors are on fixed lists. Writes to
 * the device go through exclusive sessions opened by SoapOutbound.withExclusiveSession. Plugins
 * are stopped before they are replaced or deleted, and started again after copying. When a start
 * or stop reports that a reboot is needed, the device is rebooted and polled until the plugins
 * reach the expected states. Progress is shown to users through ExtDeviceAPI.updateDeviceStatus
 * with message keys resolved by FujiFilmUtils.
 */
package com.brarorex.device.web.fujifilm;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.EXCLUSIVE_SESSION_EXPIRY_SECS;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.ApplicationInfo;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvFolderResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTiming;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTimingEnum;
import com.fujifilm.fb._2021._04.cmfp.prop.Description;
import com.fujifilm.fb._2021._04.ssm.cmfp.servicedescription.ServiceDescription;
import com.fujifilm.fb._2021._04.ssm.management.state.StateTypeEnum;
import com.fujifilm.fb._2021._04.ssm.management.xcp.AddXCPPluginResponse;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginStatusEnum;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brarorex.device.web.fujifilm.soap.ExclusiveSession;
import com.brarorex.device.web.fujifilm.soap.FujiFilmAuthConfig;
import com.brarorex.device.web.fujifilm.soap.SetupException;
import com.brarorex.device.web.fujifilm.soap.SoapOutbound;
import com.brarorex.device.web.fujifilm.util.APIUtils;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.fujifilm.util.PluginStatusFilter;
import com.brarorex.device.web.fujifilm.util.ServiceUtils;
import com.brarorex.device.web.fujifilm.util.Version;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring creates one instance by default, so the two synchronized install methods share one lock
 * and never run at the same time for any two devices.
 */
@Component
public class FujiFilmInstallManager {

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmInstallManager.class);

    /**
     * Message key used both when removing a listed service and when removing a named service, so
     * both paths show the same status text.
     */
    public static final String KEY_STATUS_UNREG_SERVICE = "status-unregister-service";
    public static final String AUTH_MODE_CUSTOM = "Custom";

    /**
     * The names and identifiers below are written out again as literals in
     * findIncompatibleCustomServices and findIncompatiblePlugins, so a change here does not reach
     * those lists.
     */
    public static final String PREVIOUS_AUTH_CS_NAME = "PaperCut_Auth";
    public static final String PREVIOUS_AUTH_XCP_ID = "biz.papercut.pcng.ext.device.fb.aip.login";
    public static final String PREVIOUS_FX_XCP_ID = "biz.papercut.pcng.ext.device.fx.aip.login";
    public static final String HIVE_CS_NAME = "AIP_52052";
    /**
     * Built from PREVIOUS_AUTH_XCP_ID with a prefix, so it equals the last literal in
     * findIncompatiblePlugins.
     */
    public static final String HIVE_XCP_ID = "52053-" + PREVIOUS_AUTH_XCP_ID;
    public static final String MY_PRINTS_CS_NAME = "AUTH_UI";
    public static final String MY_PRINTS_XCP_BACS_TP = "XCP-BACS-TP";
    public static final String MY_PRINTS_XCP_MYPRINTS_AP = "XCP-MYPRINTS-AP";
    public static final String MY_PRINTS_VENDOR = "Fuji Film Australia";

    /**
     * With the retry++ < test in configureSettings, this allows 11 attempts and 10 pauses of 5
     * seconds before the last failure is rethrown.
     */
    private static final int SET_CONFIG_MAX_RETRIES = 10;

    private final ExtDeviceAPI extDeviceAPI;
    private final ServerConfig serverConfig;
    private final FujiFilmUtils fujiFilmUtils;
    private final APIUtils apiUtils;
    private final ServiceUtils serviceUtils;
    /**
     * When false, the polling loops in waitForPlugins and waitForDevice query the device right
     * away instead of pausing 10 seconds before each query.
     */
    private boolean sleepBeforeInvoke = true;

    @Autowired
    public FujiFilmInstallManager(final ExtDeviceAPI extDeviceAPI,
                                  final ServerConfig serverConfig,
                                  final FujiFilmUtils fujiFilmUtils,
                                  final APIUtils apiUtils,
                                  final ServiceUtils serviceUtils) {
        this.extDeviceAPI = extDeviceAPI;
        this.fujiFilmUtils = fujiFilmUtils;
        this.apiUtils = apiUtils;
        this.serviceUtils = serviceUtils;
        this.serverConfig = serverConfig;
    }

    /**
     * Marks the device as checking its configuration, then fails with ApplicationException on the
     * first missing path: the base directory first, then the plugin package, then the service
     * package.
     */
    public void checkSetup(FujiFilmExtDevice extDevice) {
        extDeviceAPI.updateDeviceStatus(extDevice.getDeviceId(), false,
                fujiFilmUtils.getMessage("status-checking-config"));

        String basePath = getArtifactsBasePath();
        logger.debug("Validate deployment artifacts are present in: {}", basePath);
        checkSetupPath(extDevice, basePath);
        // Both path lists hold one entry each, so exactly two package files are checked after the
        // directory.
        Stream.concat(
                getXCPPluginPaths(basePath).stream(),
                getCustomServicePaths(basePath).stream())
                .forEach(path -> checkSetupPath(extDevice, path));
    }

    protected void checkSetupPath(FujiFilmExtDevice extDevice, String path) {
        logger.debug("Check path: {}", path);
        if (!fujiFilmUtils.fileExists(path)) {
            String message = String.format("The deployment artifact %s not found. "
                    + "%s does not support device %s.", new File(path).getAbsolutePath(),
                    ApplicationInfo.getInstance().getApplicationName(), extDevice);
            // The development message only adds build instructions; in both cases the same
            // exception type is thrown, so callers see no difference except the text.
            if (serverConfig.isRunningInDevelopmentEnvironment()) {
                throw new ApplicationException(message
                        + " Run 'gradlew deployDev -Ppapercut=/path/to/papercut' in the "
                        + "'embedded-fuji-film-aip' project to produce deployment artifacts."
                );
            } else {
                throw new ApplicationException(message);
            }
        }
    }

    /**
     * Removes listed services and plugins that would clash with the new install; whether a reboot
     * happened during removal is not passed back to the caller.
     */
    public void prepareDevice(SoapOutbound device) throws SetupException {
        logger.debug("Prepare device for installation: {}", device.getDeviceName());
        extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage("status-checking-config"));

        final List<ListCsvResponse.Service> services = findIncompatibleCustomServices(device);
        final List<PluginInformation> plugins = findIncompatiblePlugins(device);
        // Services are removed before plugins, and plugins are stopped before they are deleted.
        removePluginsAndServices(device, services, plugins);
        logger.debug("Completed install preparation on device '{}'", device.getDeviceName());
    }

    /**
     * Returns true only when stopping the plugins needed a reboot and rebootAndWait finished;
     * removing services never causes a reboot here. With an empty plugin list, or a device without
     * plugin management, plugins are left alone and false is returned.
     */
    protected boolean removePluginsAndServices(SoapOutbound device, List<ListCsvResponse.Service> services, List<PluginInformation> plugins) throws SetupException {
        boolean rebootPerformed = false;
        logger.debug("{} services to be uninstalled", services.size());

        for (final ListCsvResponse.Service service : services) {
            logger.debug("Cleanup service: '{}'", apiUtils.toString(service));
            extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage(KEY_STATUS_UNREG_SERVICE, service.getDescription()));
            // The folder to delete comes from the service's description URL, not from its name,
            // because the folder and the service name can differ.
            final String serviceFolder = fujiFilmUtils.getServiceFolder(service.getDescriptionUrl());
            undeployCustomService(device, service.getName(), serviceFolder);
        }

        final boolean pluginManagementCapability = device.getProductInfo().isPluginManagementSupported();
        logger.debug("{} plugins to be uninstalled, plugin management support is {}", plugins.size(), pluginManagementCapability);
        // Plugins cannot be stopped or deleted on a device without plugin management, so the
        // plugin list is skipped rather than failing.
        if (!plugins.isEmpty() && pluginManagementCapability) {
            logger.debug("Stopping XCP plugins");
            rebootPerformed = stopXcpPlugins(device, plugins);
            logger.debug("Deleting XCP plugins");
            undeployXcpPlugins(device, plugins);
        } else {
            logger.debug("No XCP plugins were removed");
        }
        logger.debug("Custom Service and XCP Plugin removal process completed");
        return rebootPerformed;
    }

    /**
     * A service is selected only when its name is in the fixed list, matched case-sensitively, and
     * its vendor equals one of the listed vendors ignoring case. For example, AUTH_UI from a
     * vendor spelled in lower case is selected, but auth_ui is not.
     */
    private static List<ListCsvResponse.Service> findIncompatibleCustomServices(SoapOutbound device) throws SetupException {
        final List<String> incompatibleNames = Arrays.asList("AUTH_UI", "PaperCut_Auth", "AIP_52052");
        final List<String> incompatibleVendors = Arrays.asList("Fuji Film Australia", "PaperCut Software");
        // Passing null lists every custom service on the device rather than one by name.
        final List<ListCsvResponse.Service> resolveCustomServices = device.listCsv(null);
        return resolveCustomServices.stream()
                .filter(service -> incompatibleNames.contains(service.getName()))
                .filter(service -> incompatibleVendors.stream()
                        .anyMatch(service.getVendorName()::equalsIgnoreCase))
                .collect(Collectors.toList());
    }

    /**
     * Selects installed plugins whose identifier exactly matches one of the five listed ids; a
     * null list from the device is treated as empty, so a device with no plugins gives an empty
     * result.
     */
    private static List<PluginInformation> findIncompatiblePlugins(SoapOutbound device) throws SetupException {
        final List<String> incompatible = Arrays.asList("XCP-BACS-TP", "XCP-MYPRINTS-AP",
                "biz.papercut.pcng.ext.device.fb.aip.login", "biz.papercut.pcng.ext.device.fx.aip.login",
                "52053-biz.papercut.pcng.ext.device.fb.aip.login");
        return MoreObjects.firstNonNull(device.listPlugins(), Collections.<PluginInformation>emptyList()).stream()
                .filter(plugin -> incompatible.contains(plugin.getIdentifier()))
                .collect(Collectors.toList());
    }

    /**
     * Sends one reboot request, then blocks until the device answers again. With plugin ids,
     * starting waits for each plugin to be installed, start-pending or running, and stopping waits
     * for each to be stopped. With null or an empty list, it waits only for the device to answer.
     */
    public void rebootAndWait(SoapOutbound soapOutbound, @Nullable List<String> pluginIds, boolean starting) throws SetupException {
        extDeviceAPI.updateDeviceStatus(soapOutbound.getDeviceId(), false, fujiFilmUtils.getMessage("status-reboot-device"));
        soapOutbound.operateService(StateTypeEnum.REBOOT, 1);
        if ((pluginIds != null) && !pluginIds.isEmpty()) {
            waitForPlugins(soapOutbound, pluginIds, starting ?
                    EnumSet.of(PluginStatusEnum.INSTALLED, PluginStatusEnum.START_PENDING, PluginStatusEnum.RUNNING) :
                    EnumSet.of(PluginStatusEnum.STOPPED));
        } else {
            waitForDevice(soapOutbound);
        }
    }

    /**
     * Each pass pauses, then asks for the listed plugins that are not yet in one of the wanted
     * states; an empty answer ends the loop.
     */
    private void waitForPlugins(SoapOutbound device, List<String> pluginIdsToWaitFor, EnumSet<PluginStatusEnum> stateToWaitFor) throws SetupException {
        // Counts successful queries only. Starting at 12 and checked before each decrement, the
        // 13th query that still finds plugins out of state throws; with the 10-second pause that
        // is about 130 seconds of successful polling.
        int retries = 12;
        boolean readyForUpgrade = false;
        do {
            logger.debug("Waiting for device '{}' to reboot...", device.getDeviceName());
            sleepUninterruptably();
            final List<PluginInformation> plugins;
            try {
                plugins = device.getInstalledPluginsWithFilter(pluginIdsToWaitFor,
                        new PluginStatusFilter(stateToWaitFor).negate());
                logger.debug("Device '{}' finished rebooting", device.getDeviceName());
            } catch (SetupException ex) {
                logger.debug("Failed to query plugin status on device '{}': {}", device.getDeviceName(), ex.getMessage());
                // A failed query usually means the device is still rebooting; continue skips the
                // retry decrement, so failures do not count toward the limit.
                continue;
            }

            if (plugins.isEmpty()) {
                readyForUpgrade = true;
            }
            if (0 == retries && !readyForUpgrade) {
                throw new SetupException("Some plugins are not in expected state(s) after reboot: "
                        + getPluginIds(plugins) + " expected to be: " + stateToWaitFor);
            }
            retries--;
        } while (!readyForUpgrade);
    }

    /**
     * Loops until getDeviceInformation succeeds; there is no limit, so this blocks for as long as
     * the device stays unreachable with SetupException.
     */
    private void waitForDevice(SoapOutbound device) {
        boolean done = false;
        do {
            logger.debug("Waiting for device '{}' to reboot...", device.getDeviceName());
            sleepUninterruptably();
            try {
                device.getDeviceInformation();
                done = true;
                logger.debug("Device '{}' finished rebooting", device.getDeviceName());
            } catch (SetupException ex) {
                logger.debug("Failed to communicate with the device '{}': {}", device.getDeviceName(), ex.getMessage());
            }
        } while (!done);
    }

    /**
     * Guava's Lists.transform returns a live view, not a copy, so the ids follow later changes to
     * the given list.
     */
    private List<String> getPluginIds(List<PluginInformation> plugins) {
        return Lists.transform(plugins, plugin -> plugin.getIdentifier());
    }

    /**
     * Returns empty when the service was already up to date and not forced, otherwise the combined
     * result of the deployments built by FujiFilmUtils.combinedStatus. The vendor is compared with
     * whitespace removed and case ignored, so spaced or lower-case spellings count as the same
     * vendor.
     */
    public synchronized Optional<Boolean> installCustomServices(SoapOutbound device, FujiFilmExtDevice extDevice,
                                                                boolean force, boolean noConflictMode) throws SetupException {
        final String vendor = StringUtils.deleteWhitespace(device.getDeviceInfo().getVendor());
        final Map<String, Boolean> statuses = new HashMap<>();
        final long deviceId = extDevice.getDeviceId();
        // A URL set in the device configuration takes priority over the device's own base URL; the
        // login page is appended to whichever is used.
        final String deviceUrl = fujiFilmUtils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_UI_FORCE_DEVICE_URL)
                .orElseGet(extDevice::getCustomServiceBaseUrl);
        final Collection<CustomServiceDetails> customServices = getCustomServices(deviceId, deviceUrl, noConflictMode,
                "FUJIXEROX".equalsIgnoreCase(vendor));
        for (final CustomServiceDetails cs : customServices) {
            // Only deployments that return a value are recorded, so a skipped service adds nothing
            // to the combined status.
            deployCustomService(device, cs, force).ifPresent(val -> statuses.put(cs.getServiceName(), val));
        }
        return fujiFilmUtils.combinedStatus(statuses.values());
    }

    /**
     * Builds the single authentication custom service. PROGRESS_BAR is always set.
     * JAVASCRIPT_CONSOLE is added only when the console option is on.
     */
    Collection<CustomServiceDetails> getCustomServices(final long deviceId, final String deviceUrl, boolean noConflictMode, boolean isFujiXeroxDevice) {
        final String basePath = getArtifactsBasePath();
        final boolean toolBar = fujiFilmUtils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_UI_TOOLBAR_ENABLED, false);
        final boolean console = fujiFilmUtils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_UI_CONSOLE_ENABLED, false);

        // An EnumSet keeps the codes unique and in enum order whatever order they are added in.
        final Collection<CustomServiceDetails.FunctionCode> functionCodes = EnumSet.noneOf(CustomServiceDetails.FunctionCode.class);
        functionCodes.add(CustomServiceDetails.FunctionCode.PROGRESS_BAR);
        if (console) {
            functionCodes.add(CustomServiceDetails.FunctionCode.JAVASCRIPT_CONSOLE);
        }

        // The timings list is taken from the StartTiming object and filled in place, so the added
        // entries are the ones the device receives.
        final StartTiming authTiming = new StartTiming();
        final List<StartTimingEnum> timings = authTiming.getTimings();
        timings.add(StartTimingEnum.AUTHENTICATION);
        // In no-conflict mode the service starts only at authentication; otherwise it also starts
        // when the device opens.
        if (!noConflictMode) {
            timings.add(StartTimingEnum.OPENING);
        }
        // The service is always packaged from the same zip that getCustomServicePaths checks, so
        // checkSetup and install look at one file.
        final CustomServiceDetails authCustomService = new CustomServiceDetails(
                "AIP_52050",
                "PaperCut Print Management Software",
                basePath + PREVIOUS_AUTH_CS_NAME + ".zip",
                deviceUrl + "/login", isFujiXeroxDevice, toolBar,
                functionCodes,
                authTiming
        );
        return Collections.singleton(authCustomService);
    }

    /**
     * Requires a base path ending in a slash, otherwise Preconditions throws
     * IllegalArgumentException; the value from getArtifactsBasePath always ends in one.
     */
    private static Collection<String> getXCPPluginPaths(final String basePath) {
        Preconditions.checkArgument(basePath.endsWith("/"));
        return Collections.singleton(basePath + "auth-xcp.zip");
    }

    private static Collection<String> getCustomServicePaths(final String basePath) {
        Preconditions.checkArgument(basePath.endsWith("/"));
        return Collections.singleton(basePath + PREVIOUS_AUTH_CS_NAME + ".zip");
    }

    /**
     * Always ends with a slash, so file names can be appended directly.
     */
    private String getArtifactsBasePath() {
        return serverConfig.getInstallHome() + "/providers/hardware/fb-apeos-vii/";
    }

    /**
     * Parses the package's descriptions first, so a bad package fails before anything on the
     * device changes. Returns empty when the installed version is the same or newer and the call
     * is not forced, otherwise registers the service and returns false.
     */
    private Optional<Boolean> deployCustomService(SoapOutbound device, CustomServiceDetails details, boolean forceInstall) throws SetupException {

        extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage("status-register-service", details.getServiceDescription()));
        logger.debug("Deploy custom service using: {} to {}", details.getServicePackagePath(), device.getDeviceHostName());
        final Description desc = serviceUtils.parseDescription(details.getServicePackagePath());
        final ServiceDescription serviceDesc = serviceUtils.parseServiceDescription(details.getServicePackagePath());
        logger.debug("Custom service: id={}, version={}, copyright={}", desc.getId(), desc.getVersion(), desc.getCopyright());
        logger.debug("Custom service description: {}, iconLabel={}", apiUtils.stringify(serviceDesc.getDescriptions()),
                apiUtils.stringify(serviceDesc.getIconLabels()));
        // Stays true only when no service with this name exists; registerCustomService receives it
        // as newInstall, so an existing service is registered again in update mode.
        boolean upgrade = true;
        final List<ListCsvResponse.Service> services = device.listCsv(details.getServiceName());
        // Only the first listed service with this name is compared.
        if (services != null && !services.isEmpty()) {
            final ListCsvResponse.Service service = services.get(0);
            final String serviceVersion = (service.getPropDescription() == null) ? null : service.getPropDescription().getVersion();
            logger.debug("Found custom service: name={}, version={}, description={}, vendorName={}", service.getName(),
                    serviceVersion, service.getDescription(), service.getVendorName());
            // An installed service with no version is read as 0.0, so it is older than any
            // packaged version and is always replaced. For example, installed 2.1 against packaged
            // 2.0 is skipped unless forced, and installed 1.9 is replaced.
            final Version packagedVersion = new Version(desc.getVersion());
            final Version installedVersion = new Version(Optional.ofNullable(serviceVersion).orElse("0.0"));
            if (installedVersion.compareTo(packagedVersion) >= 0) {
                logger.debug("Service '{}/{}' is already up to date on the device: '{}', forceInstall={}",
                        details.getServiceName(), serviceVersion, device.getDeviceName(), forceInstall);
                if (!forceInstall) {
                    logger.debug("Skip deployment of custom service '{}' as there are no "
                            + "relevant configuration changes detected and not being forced...", details.getServiceName());
                    return Optional.empty();
                }
            }
            upgrade = false;
        }

        // Reached for a new service, an older one, or a forced install of a current one.
        registerCustomService(device, details, upgrade);
        return Optional.of(false);
    }

    /**
     * The folder list is read before the exclusive session opens, so the session only decides
     * between creating the folder and logging its state.
     */
    private void registerCustomService(final SoapOutbound device, final CustomServiceDetails customServiceDetails,
                                       boolean newInstall) throws SetupException {
        logger.debug("Register service '{}': newInstall={}, toolBar={}", customServiceDetails.getServiceName(),
                newInstall, customServiceDetails.isToolBarEnabled());
        final List<ListCsvFolderResponse.Folder> serviceFolder = device.listCsvFolder(customServiceDetails.getServiceName());
        final boolean createFolder = serviceFolder.isEmpty();
        // Inside one session, the order is create folder if needed, store the package files, wait
        // for the folder, then register; registering first would point the device at files that
        // are not yet there.
        device.withExclusiveSession(session->{
            if (createFolder) {
                logger.debug("Create service folder '{}'", customServiceDetails.getServiceName());
                session.createCsvFolder(customServiceDetails.getServiceName());
            } else {
                logger.debug("Custom service folder '{}' already exists, state='{}'",
                        serviceFolder.get(0).getName(), serviceFolder.get(0).getState());
            }
            // Stores the package files into the folder named after the service.
            session.storeCsvFiles(customServiceDetails.getServiceName(), true, customServiceDetails.getServicePackagePath());
            device.waitForServiceFolder(customServiceDetails.getServiceName());
            session.registerService(customServiceDetails, newInstall);
            return null;
        }, EXCLUSIVE_SESSION_EXPIRY_SECS, true);
    }

    /**
     * Throws IllegalStateException when the device lacks plugin management. When forced, the given
     * paths are ignored and the packaged plugin paths are used instead. Returns empty when nothing
     * needed copying and no reboot is needed, false when plugins changed without a reboot, and
     * true when a reboot is required.
     */
    public synchronized Optional<Boolean> installPlugins(SoapOutbound device, boolean forceInstall, boolean pluginManagementSupported, Collection<String> pluginPaths) throws SetupException {
        logger.info("Install plugins on device '{}'", device.getDeviceName());
        extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage("status-checking-plugins"));

        Preconditions.checkState(pluginManagementSupported,
                "Cannot install plugins: device %s doesn't support plugin management", device);
        final Collection<String> paths = (forceInstall ? preparePlugins(device.getDeviceId()) : pluginPaths);

        // Guava's Maps.asMap gives a view over the sorted path set, and values are loaded from
        // each package on access. A load failure is wrapped in ApplicationException because the
        // lambda cannot throw SetupException.
        Map<String, Properties> pluginsByPath =
                Maps.asMap(Sets.newTreeSet(paths),
                        path -> {
                            try {
                                return fujiFilmUtils.loadPluginProperties(path, null);
                            } catch (SetupException e) {
                                throw new ApplicationException(e);
                            }
                        });
        // The tree set drops repeated paths, so giving the same path twice leaves a map of size 1
        // against an expected 2 and fails here.
        Preconditions.checkState(pluginsByPath.size() == paths.size(),
                "%s plugins have been loaded, expected %s", pluginsByPath.size(), paths.size());
        // Guava's uniqueIndex throws IllegalArgumentException when two packages share a Plugin-Id.
        // The copy into a HashMap makes the key set removable, which preparePluginsToUpgrade
        // needs.
        Map<String, Properties> pluginsById =
                Maps.newHashMap(Maps.uniqueIndex(pluginsByPath.values(), props -> props.getProperty("Plugin-Id")));
        for (final Properties props : pluginsById.values()) {
            logger.debug("Packaged plugin: Id={}, Name={}, Version={}", props.getProperty("Plugin-Id"),
                    props.getProperty("Plugin-Name"), props.getProperty("Plugin-Version"));
        }
        // Asks the device only about the packaged ids; an empty answer means a fresh install, and
        // any match triggers the upgrade check.
        final List<PluginInformation> pluginsInstalled = device.getXcpPlugin(ImmutableList.copyOf(pluginsById.keySet()));
        // After this, both maps may shrink, because preparePluginsToUpgrade removes up-to-date
        // plugins from them.
        boolean newInstall = pluginsInstalled.isEmpty();
        if (!newInstall) {
            preparePluginsToUpgrade(pluginsInstalled, device, pluginsById, pluginsByPath, forceInstall);
        } else {
            logger.debug("None of the packaged plugins are installed on the device '{}'", device.getDeviceName());
        }
        // Starts whatever was copied, or, when nothing was copied, the plugins already installed,
        // so stopped plugins that are still current are started again.
        final boolean rebootRequired = activatePlugins(device, copyPluginsToDevice(device, pluginsByPath, pluginsInstalled), true);

        // An empty pluginsById means every packaged plugin was up to date, which gives an empty
        // result unless starting needs a reboot.
        if (!rebootRequired) {
            return pluginsById.isEmpty() ? Optional.empty() : Optional.of(false);
        }
        return Optional.of(rebootRequired);
    }

    /**
     * Picks the installed plugins that need replacing, removes the others from both maps so that
     * they are not copied, and stops the ones being replaced; this can reboot the device.
     */
    private void preparePluginsToUpgrade(List<PluginInformation> pluginsInstalled, SoapOutbound device,
                                         Map<String, Properties> pluginsById, Map<String, Properties> pluginsByPath,
                                         boolean forceInstall) throws SetupException {
        logger.debug("Checking {} plugins for upgrades...", pluginsInstalled.size());
        if (logger.isDebugEnabled()) {
            for (PluginInformation plugin : pluginsInstalled) {
                logger.debug("Found plugin: Id={}, Name={}, Version={} Status={} {}",
                        plugin.getIdentifier(), plugin.getName(), plugin.getVersion(),
                        plugin.getStatus(), Strings.nullToEmpty(plugin.getFaultCode()));
            }
        }
        // A forced install replaces every installed plugin. Otherwise a plugin is replaced only
        // when its installed version is older than the packaged one. A missing packaged version
        // counts as 1.0 and a missing installed version as 0.0, so a plugin reporting no version
        // is replaced.
        final List<PluginInformation> pluginsToUpgrade = pluginsInstalled.stream()
                .filter(forceInstall
                        ? (pluginInformation -> true)
                        : pi -> {
                    final Properties props = MoreObjects
                            .firstNonNull(pluginsById.get(pi.getIdentifier()), new Properties());
                    final Version packagedVersion = new Version(props.getProperty("Plugin-Version", "1.0"));
                    final Version installedVersion = new Version(MoreObjects.firstNonNull(pi.getVersion(), "0.0"));
                    return installedVersion.compareTo(packagedVersion) < 0;
                }).collect(Collectors.toList());
        logger.info("{} plugins need to be upgraded: {}", pluginsToUpgrade.size(), getPluginIds(pluginsToUpgrade));
        // The ids that are installed but not replaced; these are the ones removed from both maps
        // below.
        final Set<String> pluginIdsIgnored = Sets.difference(Sets.newHashSet(getPluginIds(pluginsInstalled)),
                Sets.newHashSet(getPluginIds(pluginsToUpgrade)));
        logger.info("{} plugins to be left untouched: {}", pluginIdsIgnored.size(), pluginIdsIgnored);

        // After this, only plugins which need upgrade are left
        pluginsById.keySet().removeAll(pluginIdsIgnored);
        // Removing from the key set of the asMap view removes the path from its backing tree set.
        Iterables.removeIf(pluginsByPath.keySet(), pluginPath -> {
            Properties props = pluginsByPath.get(pluginPath);
            return pluginIdsIgnored.contains(props.get("Plugin-Id"));
        });

        // Plugins to be replaced are stopped first; ones already stopped are filtered out inside
        // stopXcpPlugins.
        stopXcpPlugins(device, pluginsToUpgrade);
    }

    /**
     * Returns the device's information for each plugin copied, for activatePlugins to start; when
     * there is nothing to copy it returns a copy of the installed list instead.
     */
    private List<PluginInformation> copyPluginsToDevice(SoapOutbound device, final Map<String,
            Properties> pluginsByPath, List<PluginInformation> pluginsInstalled) throws SetupException {

        List<PluginInformation> pluginsOnDevice;
        if (!pluginsByPath.isEmpty()) {

            // All copies run in one exclusive session, and each plugin is looked up by id inside
            // it to choose between add and replace.
            pluginsOnDevice = device.withExclusiveSession (session -> {
                logger.debug("Need to copy {} plugins to device", pluginsByPath.size());
                final List<PluginInformation> pluginInfos = pluginsByPath.keySet().stream().map(pluginPath -> {
                    String pluginId = pluginsByPath.get(pluginPath).getProperty("Plugin-Id");
                    String pluginName = pluginsByPath.get(pluginPath).getProperty("Plugin-Name");
                    extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage("status-install-plugin", pluginName));
                    try {
                        // A SetupException in this block is wrapped in ApplicationException
                        // because the stream lambda cannot throw checked exceptions.
                        final List<PluginInformation> pluginInfo = session.getDevice().getXcpPlugin(Collections.singletonList(pluginId));
                        if (pluginInfo.isEmpty()) {
                            logger.debug("Install plugin '{}': {}", pluginId, pluginPath);
                            logger.debug("Install plugin session: {}", session);
                            // When the add call returns a response, its plugin information is used
                            // directly; otherwise the device is queried again to confirm the
                            // install.
                            final AddXCPPluginResponse resp = session.addXcpPlugin(pluginPath);
                            if (resp != null) {
                                return resp.getPlugin();
                            }
                            final List<PluginInformation> pluginInfoConfirm = session.getDevice().getXcpPlugin(Collections.singletonList(pluginId));
                            if (pluginInfoConfirm.isEmpty()) {
                                throw new ApplicationException("Failed to install XCPPlugin");
                            } else {
                                return pluginInfoConfirm.get(0);
                            }
                        } else {
                            // A plugin that is already present is replaced in place and then read
                            // back, so the returned entry shows its state after replacing.
                            logger.debug("Re-install plugin '{}': {}", pluginId, pluginPath);
                            session.setXcpPlugin(pluginPath);
                            final List<PluginInformation> pluginReloaded = session.getDevice().getXcpPlugin(Collections.singletonList(pluginId));
                            if (pluginReloaded.isEmpty()) {
                                throw new SetupException("Re-install XCP plugin failed");
                            }
                            return pluginReloaded.get(0);
                        }
                    } catch (SetupException ex) {
                        throw new ApplicationException(ex);
                    }
                }).collect(Collectors.toList());
                logger.info("Copied {} plugins to the device: {}", pluginInfos.size(), device.getDeviceName());
                return pluginInfos;
            }, EXCLUSIVE_SESSION_EXPIRY_SECS, true);
        } else {
            logger.info("No plugins to copy to the device: {}", device.getDeviceName());
            // ImmutableList.copyOf throws on null elements, and the result cannot be changed by
            // the caller.
            pluginsOnDevice = ImmutableList.copyOf(pluginsInstalled);

        }

        return pluginsOnDevice;
    }

    /**
     * Stops every given plugin that is not already stopped. When the device says a reboot is
     * needed, it reboots and waits until all given plugins, including those already stopped,
     * report stopped. Returns true only if that reboot happened.
     */
    private boolean stopXcpPlugins(SoapOutbound device, List<PluginInformation> pluginsForInstaller) throws SetupException {
        boolean rebootPerformed = false;
        // Stop required plugins
        final List<PluginInformation> pluginsToStop = new ArrayList<>(pluginsForInstaller.stream()
                .filter(new PluginStatusFilter(EnumSet.of(PluginStatusEnum.STOPPED)).negate())
                .collect(Collectors.toList()));
        logger.debug("{} plugins need to be stopped: {}", pluginsToStop.size(), getPluginIds(pluginsToStop));
        // With nothing to stop, no session is opened and no reboot can happen.
        if (!pluginsToStop.isEmpty()) {
            final boolean rebootRequired = activatePlugins(device, pluginsToStop, false);
            if (rebootRequired) {
                extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage("status-reboot-device"));
                logger.info("All plugins stopped, device reboot required: {}", device.getDeviceName());
                // The wait covers the whole input list, not just the plugins that were stopped, so
                // all of them are stopped before install work continues.
                rebootAndWait(device, getPluginIds(pluginsForInstaller), false);
                rebootPerformed = true;
                logger.debug("Ready to run install operations on {} plugins: {}", pluginsForInstaller.size(),
                        getPluginIds(pluginsForInstaller));
            }
        }
        return rebootPerformed;
    }

    /**
     * Returns the plugin package path under the artifacts directory; the device id is only logged.
     */
    public Collection<String> preparePlugins(long deviceId) {
        logger.debug("Prepare plugins for device: {}", deviceId);
        final Collection<String> pluginPaths = getXCPPluginPaths(getArtifactsBasePath());
        // getXCPPluginPaths always returns one path, so this check cannot fail with the current
        // paths.
        Preconditions.checkState(!pluginPaths.isEmpty(), "No plugins found");
        return pluginPaths;
    }

    /**
     * Runs in one exclusive session and returns true when any start or stop call reports a reboot,
     * when any given plugin is flagged as needing one, or when any installed plugin is still
     * start- or stop-pending.
     */
    private boolean activatePlugins(SoapOutbound device, List<PluginInformation> plugins, final boolean start) throws SetupException {
        return device.withExclusiveSession(session -> {
            logger.debug("{} {} plugins", (start ? "start" : "stop"), plugins.size());
            for (PluginInformation plugin : plugins) {
                logger.debug("Plugin: {}", apiUtils.toString(plugin));
            }
            // Only plugins in a state that allows the operation are acted on: starting needs
            // installed, stop-pending or stopped, and stopping needs running, start-pending or
            // starting. Collecting to a list before contains(true) makes every operation run;
            // anyMatch would stop after the first true.
            boolean rebootRequired = plugins.stream()
                    .filter(start
                            ? new PluginStatusFilter(EnumSet.of(PluginStatusEnum.INSTALLED,
                            PluginStatusEnum.STOP_PENDING,
                            PluginStatusEnum.STOPPED))
                            : new PluginStatusFilter(EnumSet.of(PluginStatusEnum.RUNNING,
                            PluginStatusEnum.START_PENDING,
                            PluginStatusEnum.STARTING))
                    )
                    .map(pluginInfo -> invokeXcpPluginOperation(device, pluginInfo, start, session))
                    .collect(Collectors.toList())
                    .contains(true);
            if (!rebootRequired) {
                // isNeedReboot comes from the PluginInformation passed in, which may be older than
                // the operations just performed.
                rebootRequired = plugins.stream()
                        .anyMatch(pluginInfo -> Boolean.TRUE.equals(pluginInfo.isNeedReboot()));
            }
            if (!rebootRequired) {
                // Check if there are any long-running operations in progress
                rebootRequired = session.getDevice().getInstalledPlugins().stream()
                        .anyMatch(new PluginStatusFilter(
                                EnumSet.of(PluginStatusEnum.STOP_PENDING,
                                        PluginStatusEnum.START_PENDING)));
            }
            logger.debug("Plugin {} completed, rebootRequired={}", (start ? "start" : "stop"), rebootRequired);
            return rebootRequired;
        }, EXCLUSIVE_SESSION_EXPIRY_SECS, true);
    }

    /**
     * Shows the start or stop status, then calls the session. The returned boolean is what
     * activatePlugins counts as a reboot request. A SetupException is logged and gives false, so
     * one failing plugin does not stop the rest.
     */
    private boolean invokeXcpPluginOperation(SoapOutbound device, PluginInformation pluginInfo,
                                             final boolean start, ExclusiveSession session) {
        extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage(start ? "status-start-plugin" :
                "status-stop-plugin", pluginInfo.getName()));
        try {
            if (start) {
                logger.info("Start plugin '{}' on the device: {}", pluginInfo.getName(), device.getDeviceName());
                return session.startXcpPlugin(pluginInfo.getIdentifier());
            } else {
                logger.info("Stop plugin '{}' on the device: {}", pluginInfo.getName(), device.getDeviceName());
                return session.stopXcpPlugin(pluginInfo.getIdentifier());
            }
        } catch (SetupException ex) {
            logger.error("Failed to stop/start plugin '{}': {}", pluginInfo.getIdentifier(), String.valueOf(ex));
        }
        return false;
    }

    /**
     * Returns empty when the mode is already custom, compared ignoring case, and not forced.
     * Otherwise it returns the result of setAuthenticationMode.
     */
    public Optional<Boolean> configureSettings(SoapOutbound device, boolean force) throws SetupException {

        final FujiFilmAuthConfig config = device.getDeviceAuthenticationConfig();
        logger.debug("Configured device authentication: {}", config);
        if (force || !AUTH_MODE_CUSTOM.equalsIgnoreCase(config.getAuthenticationMode())) {
            logger.debug("Enable custom authentication on: {}", device.getDeviceName());
            extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage("status-config-device"));
            // Counts failures: failures 1 to 10 pause 5 seconds and retry, and the 11th failure
            // rethrows the last SetupException.
            int retry = 0;
            do {
                try {
                    return Optional.of(device.setAuthenticationMode(true));
                } catch (SetupException ex) {
                    if (retry++ < SET_CONFIG_MAX_RETRIES) {
                        logger.debug("Failed to set configuration mode: {}", ex.toString());
                        Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
                    } else {
                        throw ex;
                    }
                }
            } while (true);
        }
        logger.debug("Configuration on device '{}' is up to date", device.getDeviceName());
        return Optional.empty();
    }

    /**
     * Removes the service by its fixed name. When uninstallPlugins is true it removes every plugin
     * installed on the device, not just the listed ones. Returns true when stopping plugins
     * rebooted the device.
     */
    public boolean uninstallArtifacts(SoapOutbound device, boolean uninstallPlugins) throws SetupException {
        logger.debug("Uninstalling PaperCut custom service and XCP plugin from device");
        final List<ListCsvResponse.Service> customServicesToRemove = device.listCsv("AIP_52050");
        List<PluginInformation> pluginsToRemove = uninstallPlugins ? device.getInstalledPlugins() : Collections.emptyList();
        return removePluginsAndServices(device, customServicesToRemove, pluginsToRemove);
    }

    /**
     * Checks again that the service exists, so a service removed in the meantime is skipped with
     * an empty result instead of failing.
     */
    private Optional<Boolean> undeployCustomService(SoapOutbound device, String serviceName, String serviceFolder) throws SetupException {
        if (!device.listCsv(serviceName).isEmpty()) {
            extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false, fujiFilmUtils.getMessage(KEY_STATUS_UNREG_SERVICE, serviceName));
            unregisterCustomService(device, serviceName, serviceFolder);
            return Optional.of(false);
        }
        logger.debug("Custom service '{}' not installed", serviceName);
        return Optional.empty();
    }

    private void unregisterCustomService(final SoapOutbound device, String serviceName,
                                         String serviceFolder) throws SetupException {
        logger.debug("Unregister service '{}'", serviceName);
        // Deletes the registration first, then the files, then the folder, all in one exclusive
        // session.
        device.withExclusiveSession(session -> {
            session.deleteCsv(serviceName);
            session.deleteCsvFiles(serviceFolder);
            session.deleteCsvFolder(serviceFolder, true);
            return null;
        }, EXCLUSIVE_SESSION_EXPIRY_SECS, true);
    }

    /**
     * Deletes all given plugins in one session. Callers stop them first, as
     * removePluginsAndServices does.
     */
    private void undeployXcpPlugins(SoapOutbound device, List<PluginInformation> plugins) throws SetupException {
        device.withExclusiveSession(session -> {
            for (final PluginInformation plugin : plugins) {
                logger.debug("Delete plugin: {}", apiUtils.toString(plugin));
                extDeviceAPI.updateDeviceStatus(device.getDeviceId(), false,
                        fujiFilmUtils.getMessage("status-uninstall-plugin", plugin.getName()));
                session.deleteXcpPlugin(plugin.getIdentifier());
            }
            return null;
        }, EXCLUSIVE_SESSION_EXPIRY_SECS, true);
    }

    /**
     * The 10-second pause cannot be cut short by interruption; Guava restores the interrupt flag
     * once the pause ends.
     */
    private void sleepUninterruptably() {
        if (sleepBeforeInvoke) {
            Uninterruptibles.sleepUninterruptibly(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Subclasses and callers in the same package can turn the polling pause off.
     */
    protected void setSleepBeforeInvoke(boolean sleepBeforeInvoke) {
        this.sleepBeforeInvoke = sleepBeforeInvoke;
    }
}
