/*
 * Collects helpers for this device integration: reading per-device config values under a key
 * prefix chosen by the registered device type, copying SOAP attribute lists to and from bean
 * properties, searching plugin zip archives (nested ones too) for a named entry, and asking the
 * device over SOAP about its document feeder or a web-service slot. Each device query reads the
 * hostname and admin credentials from device config on every call, so nothing is cached between
 * calls. SOAP faults and setup failures reach callers as ApplicationException, while zip and
 * properties loading failures surface as SetupException.
 */
package com.brarorex.device.web.fujifilm.util;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.io.IOUtils;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.fujifilm.fb._2021._02.ssm.management.csv.StartTimingEnum;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.Attribute;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.AttributeInformation;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.ConfigObject;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.ObjectGetRequest;
import com.fujifilm.fb._2021._04.ssm.management.statusconfig.wsdl.Fault;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.brarorex.device.web.fujifilm.FujiFilmDeviceIdValidator;
import com.brarorex.device.web.fujifilm.FujiFilmExtDevice;
import com.brarorex.device.web.fujifilm.FujiFilmMessagesPackage;
import com.brarorex.device.web.fujifilm.resource.FujiFilmScreen;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanCapabilities;
import com.brarorex.device.web.fujifilm.soap.FujiFilmCustomServices;
import com.brarorex.device.web.fujifilm.soap.SetupException;
import com.brarorex.device.web.fujifilm.soap.service.FujiFilmSoapStatusConfigService;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;

import jakarta.ws.rs.core.UriBuilder;

import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FujiFilmUtils {
    private static final Logger logger = LoggerFactory.getLogger(FujiFilmUtils.class);

    /**
     * Used both in message keys and in device config keys for every device type other than
     * EXT_KATUN.
     */
    private static final String FUJI_FILM_MESSAGES_PREFIX = "fujifilm.";
    /**
     * Config key prefix used instead of the one above when the registered device type is
     * EXT_KATUN.
     */
    private static final String KATUN_MESSAGES_PREFIX = "katun.";

    // ScannerStatus
    static final String ATTR_NAME_DADF_ORIGINAL_EXISTS = "DADFOriginalExist";

    // WebAppList
    static final String ATTR_NAME_APP_NAME = "Name";

    // SOAP services / objects
    private static final String SCANNER_STATUS_CONF = "urn:fujifilm:names:ssm:1.0:management:scannerStatus";
    private static final String EXTERNAL_WEB_SERVICES_CONF = "urn:fujifilm:names:ssm:1.0:management:ExternalWebService";

    private static final PaperSizeEnum DEFAULT_MAX_PAPER_SIZE = PaperSizeEnum.A3;

    /**
     * Prepended to a configured screen name to form the initial-screen value, so a screen named X
     * yields "callUiApp:X"; the allservice fallback is returned without it.
     */
    private static final String openScreen = "callUiApp:";

    private final ExtDeviceAPI extDeviceAPI;
    private final FujiFilmDeviceIdValidator fujiFilmDeviceIdValidator;
    private final FujiFilmCustomServices fujiFilmCustomServices;

    @Autowired
    public FujiFilmUtils(final ExtDeviceAPI extDeviceAPI, final FujiFilmCustomServices fujiFilmCustomServices) {
        this.extDeviceAPI = extDeviceAPI;
        fujiFilmDeviceIdValidator = new FujiFilmDeviceIdValidator(extDeviceAPI);
        this.fujiFilmCustomServices = fujiFilmCustomServices;
    }

    /**
     * Loan thread context classloader to execute a callable.
     */
    public <V> V runWithClassLoader(final ClassLoader classLoader, final Callable<V> callable) throws Exception {
        // Swaps the context classloader of the calling thread itself.
        return runWithClassLoader(classLoader, callable, Thread.currentThread());
    }

    <V> V runWithClassLoader(final ClassLoader classLoader, final Callable<V> callable, final Thread currentThread)
            throws Exception {
        // Swap in the given classloader as the thread context classloader
        final ClassLoader cl = currentThread.getContextClassLoader();
        // The finally block restores the previous loader even when the callable throws, so the
        // thread is not left running with the borrowed loader.
        try {
            currentThread.setContextClassLoader(classLoader);
            return callable.call();
        } finally {
            currentThread.setContextClassLoader(cl);
        }
    }

    /**
     * Names and values are trimmed, with null becoming "", before the matching bean property is
     * looked up; attributes with no matching property are skipped rather than failing.
     */
    public static void setProperties(final Object obj, final List<Attribute> attrs) {
        BeanMap beanMap = new BeanMap(obj);

        for (Attribute attr : attrs) {
            setProperty(beanMap, StringUtils.trimToEmpty(attr.getName()), StringUtils.trimToEmpty(attr.getValue()));
        }
    }

    public String getMessage(final String key, final String... args) {
        // The key is looked up as "fujifilm." + key, so callers pass the key without the prefix.
        return Messages.getString(FujiFilmMessagesPackage.class, FUJI_FILM_MESSAGES_PREFIX + key, args);
    }

    public static void setProperty(final BeanMap beanMap, final String name, final Object value) {
        // Attribute names arrive capitalized, so "Name" becomes "name"; a name starting with two
        // capitals such as "DADFOriginalExist" is left unchanged and only matches a property
        // spelled exactly that way.
        String propName = Introspector.decapitalize(name);

        // Unknown names are ignored, so extra attributes from the device do not break the copy.
        if (beanMap.containsKey(propName)) {
            beanMap.put(propName, value);
        }
    }

    // Service utils

    public boolean isServiceStartType(final ListCsvResponse.Service service, final StartTimingEnum timing) {
        // Each step is null-checked, so a service with no timing information counts as not
        // starting at that timing.
        return service.getStartTiming() != null
                && service.getStartTiming().getTimings() != null
                && service.getStartTiming().getTimings().contains(timing);
    }

    public String getServiceFolder(final String serviceUrl) {
        return StringUtils.substringBetween(serviceUrl, "http://localhost/cs/", "/");
    }

    public URI getURI(final String scheme, final String host, final int port, @Nullable final String path) {
        // A null or empty path becomes "/" so the built URI always has a path.
        return UriBuilder.fromPath(StringUtils.defaultIfEmpty(path, "/"))
                .scheme(scheme)
                .host(host)
                .port(port)
                .build();
    }

    // zip file utils

    @Nullable
    private byte[] readZipFileEntry(final String zipFilePath, final String entryName,
                                   @Nullable final String parentEntryName) throws SetupException {
        // The file stream is closed by try-with-resources, and any IOException, including a
        // missing file, is rethrown as SetupException.
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFilePath))) {
            return readZipFileEntry(zis, entryName, parentEntryName);
        } catch (IOException ex) {
            throw new SetupException(ex);
        }
    }

    /**
     * Walks entries in stream order and returns the first whose file name, with folders stripped,
     * equals entryName. Archives inside are searched recursively with a null parent name, so only
     * the outermost level is filtered by parentEntryName and deeper levels are searched without a
     * name check.
     */
    @Nullable
    private byte[] readZipFileEntry(final ZipInputStream zis, final String entryName,
                                   @Nullable final String parentEntryName) throws IOException {
        ZipEntry zipEntry;
        do {
            zipEntry = zis.getNextEntry();
            try {
                if (zipEntry == null) { // no more entries
                    break;
                }
                // Folders are ignored, so "a/b/plugin.properties" matches an entryName of
                // "plugin.properties".
                if (FilenameUtils.getName(zipEntry.getName()).equals(entryName)) {
                    // found
                    return readZipEntry(zis);
                }

                // check if could contain inner archive
                if (!isZipFileName(zipEntry.getName())) {
                    // Inside a do-while, continue jumps to the loop test, which still holds
                    // because zipEntry is non-null here.
                    continue;
                }

                // only drill down if an expected filename
                if (!isMatchingFileName(zipEntry.getName(), parentEntryName)) {
                    logger.debug("Ignore inner archive: {}", zipEntry.getName());
                    continue;
                }

                // drill down & check inner archive
                logger.debug("Searching inside inner archive: {}", zipEntry.getName());

                // Each inner archive that passes the name checks is searched in turn. A match
                // found inside it is returned, otherwise later entries of the outer archive are
                // still scanned.
                final byte[] bytes = readZipEntry(zis); // inner zip archive
                // The whole inner archive is buffered in memory before it is searched.
                try (ZipInputStream zisInner = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                    final byte[] found = readZipFileEntry(zisInner, entryName, null);
                    if (found != null) {
                        return found;
                    }
                }
            } finally {
                // Runs on every pass, including break, continue and return, so the stream is
                // positioned at the next entry.
                zis.closeEntry();
            }
        } while (zipEntry != null);

        // not found
        return null;
    }

    /**
     * The check is case-sensitive, so an entry ending in ".ZIP" is not treated as an archive.
     */
    boolean isZipFileName(final String name) {
        return (name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".war"));
    }

    private byte[] readZipEntry(final ZipInputStream zis) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads only to the end of the current entry, because ZipInputStream stops each entry's
        // data at its boundary.
        IOUtils.copy(zis, baos, false);
        return baos.toByteArray();
    }

    boolean isMatchingFileName(final String fileName, final String parentEntryName) {
        // parentEntryName is tried first as an exact name and then as a regular expression over
        // the full entry path, e.g. "lib/plugin-.*\\.zip" matches "lib/plugin-1.zip"; null accepts
        // every archive, and an invalid pattern throws PatternSyntaxException.
        return (parentEntryName == null || fileName.equals(parentEntryName) || fileName.matches(parentEntryName));
    }

    public boolean fileExists(final String basePath) {
        return new File(basePath).exists();
    }

    public Properties loadPluginProperties(final String pluginPath,
                                          @Nullable final String parentEntryName) throws SetupException {
        // A path that is not an existing regular file fails with IllegalArgumentException before
        // anything is opened.
        Preconditions.checkArgument(new File(pluginPath).isFile(), "Plugin path must be a file: %s", pluginPath);

        try {
            final String pluginProperties = "plugin.properties";

            // The "" fallback is only for log and error text; the original, possibly null, parent
            // name is what drives the search.
            final String parent = MoreObjects.firstNonNull(parentEntryName, "");
            logger.debug("Searching for '{}/**/{}' in {}", parent, pluginProperties, pluginPath);

            final byte[] bytes = readZipFileEntry(pluginPath, pluginProperties, parentEntryName);
            // A plugin without the entry fails with IllegalStateException rather than
            // SetupException.
            Preconditions.checkState(bytes != null, "Invalid XCP plugin - no plugin properties found in: %s (%s)",
                    pluginPath, parent);

            return loadProperties(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw new SetupException("Failed to load plugin properties", e);
        }
    }

    Properties loadProperties(final InputStream in) throws IOException {
        final Properties props = new Properties();
        // Properties.load reads the bytes as ISO 8859-1.
        props.load(in);
        return props;
    }

    // Bean properties utils

    public static List<Attribute> getProperties(final Object obj) {
        // Reverse of setProperties: each non-null bean property except "class" becomes an
        // attribute with a capitalized name and a String.valueOf value, e.g. property "name"
        // holding 3 gives Name="3".
        List<Attribute> attrs = Lists.newArrayList();

        for (Object o : new BeanMap(obj).entrySet()) {
            Map.Entry<String, Object> e = (Map.Entry<String, Object>) o;
            if (!e.getKey().equals("class") && e.getValue() != null) {
                Attribute attr = new Attribute();
                attr.setName(WordUtils.capitalize(e.getKey()));
                attr.setValue(String.valueOf(e.getValue()));

                attrs.add(attr);
            }
        }

        return attrs;
    }

    public String getDeviceConfig(final long deviceId, final ExtDeviceConfigOption configOption, final String def) {
        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption));
        // An empty stored value means unset, so the caller's default is returned.
        return configVal.isEmpty() ? def : configVal;
    }

    public Boolean getDeviceConfig(final long deviceId, final ExtDeviceConfigOption configOption, final Boolean def) {
        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption));
        // Any non-empty value other than "Y" in any case gives false, e.g. "N" or "yes".
        return configVal.isEmpty() ? def : configVal.equalsIgnoreCase("Y");
    }

    public Integer getDeviceConfig(final long deviceId, final ExtDeviceConfigOption configOption, final Integer def) {
        String configVal = extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption));
        // A non-empty, non-numeric value throws NumberFormatException instead of falling back to
        // the default.
        return configVal.isEmpty() ? def : Integer.valueOf(configVal);
    }

    /**
     * Get a zip entry file as a byte array.
     * <p/>
     * Entries are matched by file name only, so their folder doesn't need to be specified in the entryName.
     *
     * @return byte array or null if nothing is found
     */
    @Nullable
    byte[] readZipFileEntry(String zipFilePath, String entryName) throws SetupException {
        // Unlike the streaming search above, this uses the zip's entry table and does not look
        // inside nested archives; the first entry whose file name matches is returned.
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            final Enumeration<?> e = zipFile.entries();
            while (e.hasMoreElements()) {
                final ZipEntry zipEntry = (ZipEntry) e.nextElement();
                final String name = FilenameUtils.getName(zipEntry.getName());
                if (name.equals(entryName)) {
                    // found
                    try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
                        return ByteStreams.toByteArray(inputStream);
                    }
                }
            }
        } catch (IOException ex) {
            throw new SetupException(ex);
        }

        // not found
        return null;
    }

    /** Empty if the value is blank or the default. */
    public Optional<String> getDeviceConfig(final long deviceId, final ExtDeviceConfigOption configOption) {
        // Blank values and values equal to the default marker give an empty Optional, letting
        // callers chain lookups with flatMap.
        return Optional.of(extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption)))
                .filter(ExtDeviceCommon::isNotBlankOrDefault);
    }

    public boolean getDeviceConfigBoolean(final long deviceId, final ExtDeviceConfigOption configOption) {
        // Requires exactly "Y", which is stricter than the Boolean overload that ignores case; an
        // unset value gives false.
        return "Y".equals(extDeviceAPI.getDeviceConfig(deviceId, getDeviceConfigKey(deviceId, configOption)));
    }

    public String getDeviceConfigKey(final long deviceId, final ExtDeviceConfigOption configOption) {
        final String configKey;
        // Builds "ext-device.katun.<key>" for EXT_KATUN devices and "ext-device.fujifilm.<key>"
        // otherwise, so both device types share the same option definitions.
        if (extDeviceAPI.getRegisteredDeviceType(deviceId).getType().equals("EXT_KATUN")) {
            configKey = "ext-device." + KATUN_MESSAGES_PREFIX + configOption.getKey();
        } else {
            configKey = "ext-device." + FUJI_FILM_MESSAGES_PREFIX + configOption.getKey();
        }
        return configKey;
    }

    public boolean isLockInput(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, FujiFilmConfigOption.FB_UI_LOCK_INPUT);
    }

    // MFP specific
    public String getInitialScreen(final long deviceId) {
        // A selected custom service takes priority over the configured initial screen.
        Map.Entry<String, String> customService = fujiFilmCustomServices.getSelectedService(deviceId);
        if (customService != null) {
            return customService.getValue();
        }

        Optional<FujiFilmScreen> initialScreen =
                getDeviceConfig(deviceId, FujiFilmConfigOption.FB_UI_INITIAL_SCREEN).flatMap(FujiFilmScreen::lookup);
        // An unset config value or a name that FujiFilmScreen.lookup does not recognise falls back
        // to the allservice screen name.
        return initialScreen
                .map(fujiFilmScreen -> openScreen + fujiFilmScreen.name())
                .orElseGet(FujiFilmScreen.allservice::name);
    }

    public boolean checkSlotForWebService(final long deviceId, int slotId, String appName) {

        // Connection details are read afresh on each call, so config changes apply to the next
        // query.
        final String hostname = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
        final String adminUser = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.username");
        final String adminPassword = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.password");

        try {
            return new FujiFilmSoapStatusConfigService(hostname, adminUser, adminPassword).callService(port -> {
                ObjectGetRequest obj = new ObjectGetRequest();
                obj.setName(EXTERNAL_WEB_SERVICES_CONF);
                // The slot number is sent as the object identifier so that only that slot's
                // web-service record is requested.
                obj.setIdentifier(String.valueOf(slotId));
                List<ObjectGetRequest> list = Collections.singletonList(obj);

                final List<ConfigObject> result;
                try {
                    result = port.getAttribute(list);
                } catch (Fault fault) {
                    // The checked Fault is wrapped in an unchecked exception so it can leave the
                    // lambda.
                    throw new ApplicationException(fault);
                }

                return checkWebAppForName(result, appName);
            });
        } catch (SetupException e) {
            // Setup failures from the SOAP service are rethrown unchecked, so callers see a single
            // exception type.
            throw new ApplicationException(e);
        }
    }

    public boolean isOriginalLoadedToFeeder(final long deviceId) {

        final String hostname = extDeviceAPI.getDeviceConfig(deviceId, "system.hostname");
        final String adminUser = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.username");
        final String adminPassword = extDeviceAPI.getDeviceConfig(deviceId, "ext-device.admin.password");

        try {
            // StatusQuery
            return new FujiFilmSoapStatusConfigService(hostname, adminUser, adminPassword).callService(port -> {
                ObjectGetRequest obj = new ObjectGetRequest();
                obj.setName(SCANNER_STATUS_CONF);
                List<ObjectGetRequest> list = Collections.singletonList(obj);

                final List<ConfigObject> result;
                try {
                    result = port.getAttribute(list);
                } catch (Fault fault) {
                    throw new ApplicationException(fault);
                }

                // process result & return
                return processConfigValue(result, hostname);
            });

        } catch (SetupException e) {
            throw new ApplicationException(e);
        }
    }

    /**
     * Only the first returned object is examined; the result is true when it has a "Name"
     * attribute, matched ignoring case, whose value equals appName ignoring case and is not blank,
     * so a blank appName always gives false.
     */
    private boolean checkWebAppForName(final List<ConfigObject> list, final String appName) {

        if (list.isEmpty()) {
            logger.debug("No Web Application data... Ignoring.");
            return false;
        }

        List<Attribute> attrs = list.getFirst().getAttributes();
        logger.debug("Web Application information: {}", attrs);

        String name = attrs.stream().filter(attribute -> {
            return ATTR_NAME_APP_NAME.equalsIgnoreCase(attribute.getName()) && attribute.getValue().equalsIgnoreCase(appName);
        }).map(AttributeInformation::getValue).findFirst().orElse(null);

        return StringUtils.trimToNull(name) != null;

    }

    boolean processConfigValue(final List<ConfigObject> list, final String hostname) throws SetupException {

        // An empty reply is treated as a device failure rather than as "no original loaded".
        if (list.isEmpty()) {
            throw new SetupException("No scanner status returned for device: " + hostname);
        }

        List<Attribute> attrs = list.getFirst().getAttributes();

        for (Attribute attribute : attrs) {
            // The attribute name match is case-sensitive here, unlike the name match in
            // checkWebAppForName.
            if (ATTR_NAME_DADF_ORIGINAL_EXISTS.equals(attribute.getName())) {
                // Boolean.parseBoolean accepts "true" in any case; every other value, including
                // null, gives false.
                return Boolean.parseBoolean(attribute.getValue());
            }
        }

        // A reply lacking the feeder attribute counts as no original loaded.
        return false;
    }

    public boolean skipPrintReleaseWhenNoPrintJobs(final long deviceId) {
        return getDeviceConfigBoolean(deviceId, CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS);
    }

    public Optional<Boolean> combinedStatus(final Collection<Boolean> statuses) {
        // An empty collection gives an empty Optional; otherwise the result is true when any
        // element is TRUE and nulls count as not true, e.g. [false, null, true] gives true and
        // [null] gives false.
        final Boolean combined = statuses.isEmpty()
                ? null
                : statuses.stream().anyMatch(status -> Objects.equals(status, Boolean.TRUE));

        return Optional.ofNullable(combined);
    }

    public PaperSizeEnum getMaxPaperSize(final long deviceId) {
        // Falls back to A3 when the device is not found or has no scanner capabilities.
        return extDeviceAPI.findDevice(deviceId, FujiFilmExtDevice.class)
                .flatMap(FujiFilmExtDevice::getScannerCapabilities)
                .map(FujiFilmScanCapabilities::getMaxPaperSize)
                .orElse(DEFAULT_MAX_PAPER_SIZE);
    }

}
