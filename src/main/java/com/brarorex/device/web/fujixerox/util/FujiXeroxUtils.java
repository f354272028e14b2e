package com.brarorex.device.web.fujixerox.util;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.io.IOUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.brarorex.device.web.fujixerox.FujiXeroxApeosPortVIExtDevice;
import com.brarorex.device.web.fujixerox.FujiXeroxDeviceIdValidator;
import com.brarorex.device.web.fujixerox.FujiXeroxMessagesPackage;
import com.brarorex.device.web.fujixerox.resource.FujiXeroxScreen;
import com.brarorex.device.web.fujixerox.scan.FujiXeroxScanCapabilities;
import com.brarorex.device.web.fujixerox.soap.SetupException;
import com.brarorex.device.web.fujixerox.soap.service.FujiXeroxSoapStatusConfigService;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;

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
import javax.ws.rs.core.UriBuilder;
import javax.xml.ws.Holder;

import jp.co.fujixerox._2003._12.ssm.management.statusconfig.Attribute;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.AttributeInformation;
import jp.co.fujixerox._2003._12.ssm.management.statusconfig.ConfigObject;
import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;
import jp.co.fujixerox._2009._01.ssm.management.csv.StartTimingEnum;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FujiXeroxUtils {

  private static final Logger logger =
      LoggerFactory.getLogger(FujiXeroxUtils.class);

  private static final String FUJI_XEROX_MESSAGES_PREFIX = "fuji-xerox.";

  static final String ATTR_NAME_DADF_ORIGINAL_EXISTS
      = "DADFOriginalExist";

  static final String ATTR_NAME_APP_NAME = "Name";

  private static final String SCANNER_STATUS_CONF =
      "urn:fujixerox:names:ssm:1.0:management:scannerStatus";

  private static final String EXTERNAL_WEB_SERVICES_CONF =
      "urn:fujixerox:names:ssm:1.0:management:ExternalWebService";

  private final ExtDeviceAPI extDeviceAPI;

  private final FujiXeroxDeviceIdValidator fujiXeroxDeviceIdValidator;

  private static final PaperSizeEnum DEFAULT_MAX_PAPER_SIZE =
      PaperSizeEnum.A3;

  private static final String openScreen = "menuto:";

  @Autowired
  public FujiXeroxUtils(ExtDeviceAPI extDeviceAPI) {
    this.extDeviceAPI = extDeviceAPI;
    fujiXeroxDeviceIdValidator = new FujiXeroxDeviceIdValidator(extDeviceAPI);
  }

  /**
   * Runs the specified callable code using the specified ClassLoader as the
   * thread context class loader of the current thread.
   *
   * @param classLoader the class loader to set as the thread context class
   * loader
   * @param callable the callable (code) to run; the previous thread context
   * class loader is restored afterwards.
   * @param <V> the generic return type of the callable
   * @throws Exception is the same exception thrown by the callable.
   */
  public <V> V runWithClassLoader(ClassLoader classLoader,
      Callable<V> callable)
      throws Exception {
    return runWithClassLoader(classLoader, callable, Thread.currentThread());
  }

  /**
   * Runs the specified callable code with the class loader set as the
   * context class loader of the given thread.
   *
   * @param classLoader the class loader to set as the thread context class
   * loader
   * @param callable the callable (code) to run; the previous thread context
   * class loader is restored afterwards.
   * @param currentThread the current thread object.
   * @param <V> the generic return type of the callable
   * @throws Exception is the same exception thrown by the callable.
   */
  <V> V runWithClassLoader(ClassLoader classLoader, Callable<V> callable,
      Thread currentThread) throws Exception {
    // The previous loader is put back in finally, so it is restored even when the callable throws.
    ClassLoader cl = currentThread.getContextClassLoader();
    try {
      currentThread.setContextClassLoader(classLoader);
      return callable.call();
    } finally {
      currentThread.setContextClassLoader(cl);
    }
  }

  public static void setProperties(Object obj, List<Attribute> attrs) {
    BeanMap beanMap = new BeanMap(obj);

    for (Attribute attr : attrs) {
      setProperty(beanMap, StringUtils.trimToEmpty(attr.getName()),
          StringUtils.trimToEmpty(attr.getValue()));
    }
  }

  public String getMessage(String key, String... args) {
    return Messages.getString(FujiXeroxMessagesPackage.class,
        FUJI_XEROX_MESSAGES_PREFIX + key, args);
  }

  public static void setProperty(BeanMap beanMap, String name, Object value) {
    // Bean property names start lower case, e.g. "Name" becomes "name"; attributes with no
    // matching writable property are skipped.
    String propName = Introspector.decapitalize(name);
    if (beanMap.containsKey(propName)) {
      beanMap.put(propName, value);
    }
  }

  public boolean isServiceStartType(ListCsvResponse.Service service,
      StartTimingEnum timing) {
    return service.getStartTiming() != null
        && service.getStartTiming().getTimings() != null
        && service.getStartTiming().getTimings().contains(timing);
  }

  public String getServiceFolder(String serviceUrl) {
    return StringUtils.substringBetween(serviceUrl, "http://localhost/cs/", "/");
  }

  /**
   * Escapes the URL provided
   *
   * @param scheme scheme portion of URL
   * @param host hostname portion of URL
   * @param port port of URL
   * @param path the path to create as an escaped URL
   * @return the escaped URL
   */
  public URI getURI(String scheme, String host, int port,
      @Nullable String path) {
    // A null or empty path becomes "/", so the URI always has a path.
    return UriBuilder.fromPath(StringUtils.defaultIfEmpty(path, "/"))
        .scheme(scheme)
        .host(host)
        .port(port)
        .build();
  }

  /**
   * Reads the specified entry within the zip file.
   *
   * @param zipFilePath the path to zip file
   * @param entryName the name of the entry to find
   * @param parentEntryName the zip file for the entry must be found inside an
   * outer zip/jar/war file (i.e. nested). Use <code>null</code> to ignore
   * @return the read binary contents of the entry or <code>null</code> if not
   * found
   * @throws SetupException if an IO exception is thrown.
   */
  @Nullable
  private byte[] readZipFileEntry(String zipFilePath, String entryName,
      @Nullable String parentEntryName) throws SetupException {
    try (ZipInputStream zis =
        new ZipInputStream(new FileInputStream(zipFilePath))) {
      return readZipFileEntry(zis, entryName, parentEntryName);
    } catch (IOException ex) {
      throw new SetupException(ex);
    }
  }

  @Nullable
  private byte[] readZipFileEntry(ZipInputStream zis, String entryName,
      @Nullable String parentEntryName) throws IOException {

    // Every nested archive whose path matches parentEntryName is searched in turn, and the search
    // goes on through later outer entries until the entry is found.
    for (ZipEntry zipEntry; (zipEntry = zis.getNextEntry()) != null; ) {
      try {

        // Return the entry, if found
        if (FilenameUtils.getName(zipEntry.getName()).equals(entryName)) {
          return readZipEntry(zis);
        }

        // Nested zip file - check if allowed.
        if (!isZipFileName(zipEntry.getName())) {
          continue;
        }

        // parentEntryName is tried both as an exact path and as a regular expression over the
        // whole entry path; null accepts every inner archive.
        if (!isMatchingFileName(zipEntry.getName(), parentEntryName)) {
          logger.debug("Ignore inner archive: {}", zipEntry.getName());
          continue;
        }

        logger.debug("Searching inside inner archive: {}", zipEntry.getName());

        // Read the entry and treat as a zip file
        byte[] bytes = readZipEntry(zis);

        // Recursive check of nested zip/jar/war
        try (ZipInputStream zisInner =
            new ZipInputStream(new ByteArrayInputStream(bytes))) {

          // Inner archives are searched with no parent filter, so archives nested deeper still are
          // opened whatever their names.
          byte[] found = readZipFileEntry(zisInner, entryName, null);
          if (found != null) {
            return found;
          }
        }
      } finally {
        // Closing the entry in finally moves the stream on after every continue and return,
        // including when an entry has only been partly read.
        zis.closeEntry();
      }
    }

    // Entry not found.
    return null;
  }

  boolean isZipFileName(String name) {
    return name.endsWith(".zip") || name.endsWith(".jar")
        || name.endsWith(".war");
  }

  private byte[] readZipEntry(ZipInputStream zis) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    IOUtils.copy(zis, baos, false);
    return baos.toByteArray();
  }

  boolean isMatchingFileName(String fileName,
      String parentEntryName) {
    return parentEntryName == null || fileName.equals(parentEntryName)
        || fileName.matches(parentEntryName);
  }

  public boolean fileExists(String basePath) {
    return new File(basePath).exists();
  }

  public Properties loadPluginProperties(String pluginPath,
      @Nullable String parentEntryName)
      throws SetupException {

    Preconditions.checkArgument(new File(pluginPath).isFile(),
        "Plugin path must be a file: %s", pluginPath);

    try {
      String pluginProperties = "plugin.properties";
      // The empty string is used only for logging and the error message; null itself is passed to
      // the search.
      String parent = MoreObjects.firstNonNull(parentEntryName, "");
      logger.debug("Searching for '{}/**/{}' in {}",
          parent,
          pluginProperties, pluginPath);

      byte[] bytes = readZipFileEntry(pluginPath, pluginProperties,
          parentEntryName);

      // Fail if no plugin properties were found in the plugin
      Preconditions.checkState(bytes != null,
          "Invalid XCP plugin - no plugin properties found in: %s (%s)",
          pluginPath,
          parent);

      return loadProperties(
          new ByteArrayInputStream(bytes));

    } catch (IOException e) {
      throw new SetupException("Failed to load plugin properties", e);
    }
  }

  Properties loadProperties(InputStream in) throws IOException {
    Properties props = new Properties();
    props.load(in);
    return props;
  }

  public static List<Attribute> getProperties(Object obj) {
    List<Attribute> attrs = Lists.newArrayList();

    for (final Object o : new BeanMap(obj)
        .entrySet()) {
      Map.Entry e = (Map.Entry) o;

      // BeanMap also exposes getClass as "class", which must not be sent; null values are left
      // out. Keys are capitalised, e.g. "name" becomes "Name", mirroring setProperties.
      if (!e.getKey().equals("class") && e.getValue() != null) {
        Attribute attr = new Attribute();
        attr.setName(WordUtils.capitalize((String) e.getKey()));
        attr.setValue(String.valueOf(e.getValue()));

        attrs.add(attr);
      }
    }

    return attrs;
  }

  public String getDeviceConfig(long deviceId, ExtDeviceConfigOption
      configOption, String def) {
    String configVal = extDeviceAPI.getDeviceConfig(deviceId,
        getDeviceConfigKey(deviceId, configOption));
    // An empty value counts as unset and gives the default.
    return configVal.isEmpty() ? def : configVal;
  }

  public Boolean getDeviceConfig(long deviceId, ExtDeviceConfigOption
      configOption, Boolean def) {
    String configVal = extDeviceAPI.getDeviceConfig(deviceId,
        getDeviceConfigKey(deviceId, configOption));
    // Any non-empty value other than "Y" in any case reads as false.
    return configVal.isEmpty() ? def : configVal.equalsIgnoreCase("Y");
  }

  public Integer getDeviceConfig(long deviceId, ExtDeviceConfigOption
      configOption, Integer def) {
    String configVal = extDeviceAPI.getDeviceConfig(deviceId,
        getDeviceConfigKey(deviceId, configOption));
    // A non-numeric value throws NumberFormatException rather than falling back to the default.
    return configVal.isEmpty() ? def : Integer.valueOf(configVal);
  }

  /**
   * Reads the specified entry within the zip file.
   *
   * @param zipFilePath the path to zip file
   * @param entryName the name of the entry to find
   * @return the read binary contents of the entry or <code>null</code> if not
   * found
   * @throws SetupException if an IO exception is thrown.
   */
  @Nullable
  byte[] readZipFileEntry(String zipFilePath, String entryName)
      throws SetupException {

    // Flat search only: nested archives are not opened, unlike the ZipInputStream overload.
    try (ZipFile zipFile = new ZipFile(zipFilePath)) {

      for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {

        if (FilenameUtils.getName(zipEntry.getName()).equals(entryName)) {
          try (InputStream inputStream = zipFile.getInputStream(zipEntry)) {
            return ByteStreams.toByteArray(inputStream);
          }
        }
      }

      // Entry not found.
      return null;

    } catch (IOException ex) {
      throw new SetupException(ex);
    }
  }
  
  public Optional<String> getDeviceConfig(long deviceId,
      ExtDeviceConfigOption configOption) {

    // Optional.of throws on null, so a null value fails here; blank or default values become
    // empty.
    return Optional
        .of(extDeviceAPI.getDeviceConfig(deviceId,
            getDeviceConfigKey(deviceId,
                configOption)))
        .filter(ExtDeviceCommon::isNotBlankOrDefault);
  }

  public boolean getDeviceConfigBoolean(long deviceId,
      ExtDeviceConfigOption
          configOption) {

    // Unlike the Boolean overload, this needs exactly "Y", and an unset value is false.
    return "Y".equals(extDeviceAPI.getDeviceConfig(deviceId,
        getDeviceConfigKey(deviceId, configOption)));
  }

  public String getDeviceConfigKey(long deviceId, ExtDeviceConfigOption
      configOption) {

    // The key does not depend on deviceId; the device is chosen by the id passed with it. E.g.
    // option key "k" gives "ext-device.fuji_xerox_aip.k".
    return ("ext-device.fuji_xerox_aip." + configOption.getKey());
  }

  public boolean isLockInput(long deviceId) {
    return getDeviceConfigBoolean(deviceId, FujiXeroxConfigOption
        .FX_UI_LOCK_INPUT);
  }

  public String getInitialScreen(long deviceId) {

    // An unset or unknown screen falls back to allservice, giving "menuto:allservice".
    return openScreen +
        getDeviceConfig(deviceId, FujiXeroxConfigOption.FX_UI_INITIAL_SCREEN)
            .flatMap(FujiXeroxScreen::lookup)
            .orElse(FujiXeroxScreen.allservice).name();
  }

  public boolean checkSlotForWebService(long deviceId, int slotId,
      String appName) {

    String hostname = extDeviceAPI.getDeviceConfig(deviceId,
        "system.hostname");

    String adminUser = extDeviceAPI.getDeviceConfig(deviceId,
        "ext-device.admin.username");

    String adminPassword = extDeviceAPI.getDeviceConfig(deviceId,
        "ext-device.admin.password");

    try {

      return new FujiXeroxSoapStatusConfigService(hostname, adminUser,
          adminPassword)
          .callService(port -> {
            ConfigObject obj = new ConfigObject();
            obj.setName(EXTERNAL_WEB_SERVICES_CONF);
            // The slot id selects which external web service entry the device returns.
            obj.setIdentifier(String.valueOf(slotId));
            Holder<List<ConfigObject>> holder =
                new Holder<>(Collections.singletonList(obj));
            port.getAttribute(holder);
            return checkWebAppForName(holder, appName);
          });

    } catch (SetupException e) {
      throw new ApplicationException(e);
    }
  }

  /**
   * Check the configuration value from the device.
   *
   * @return <code>true</code> if the original is loaded into the feeder
   */
  public boolean isOriginalLoadedToFeeder(long deviceId) {

    String hostname = extDeviceAPI.getDeviceConfig(deviceId,
        "system.hostname");

    String adminUser = extDeviceAPI.getDeviceConfig(deviceId,
        "ext-device.admin.username");

    String adminPassword = extDeviceAPI.getDeviceConfig(deviceId,
        "ext-device.admin.password");

    try {

      return new FujiXeroxSoapStatusConfigService(hostname,
          adminUser,
          adminPassword)
          .callService(port -> {
            ConfigObject obj = new ConfigObject();
            obj.setName(SCANNER_STATUS_CONF);
            Holder<List<ConfigObject>> holder =
                new Holder<>(Collections.singletonList(obj));
            port.getAttribute(holder);
            return processConfigValue(holder, hostname);
          });

    } catch (SetupException e) {
      throw new ApplicationException(e);
    }
  }

  private boolean checkWebAppForName(Holder<List<ConfigObject>> holder,
      String appName)  {

    // Check data returned
    if (holder.value.isEmpty()) {
      logger.debug("No Web Application data... Ignoring.");
      return false;
    }

    // Only the first returned config object is inspected.
    List<Attribute> attrs = holder.value.get(0).getAttributes();

    logger.debug("Web Application information: {}", attrs);

    String name = attrs.stream()
        .filter(attribute -> ATTR_NAME_APP_NAME.equalsIgnoreCase(
            attribute.getName())
            && attribute.getValue().equalsIgnoreCase(appName))
        .map(AttributeInformation::getValue)
        .findFirst().orElse(null);

    // A blank appName never counts as found, even when a blank Name attribute matches it.
    return StringUtils.trimToNull(name) != null;
  }

  boolean processConfigValue(Holder<List<ConfigObject>> holder,
      String hostname)
      throws SetupException {

    // Check data returned
    if (holder.value.isEmpty()) {
      throw new SetupException("No scanner status returned for device: " +
          hostname);
    }

    List<Attribute> attrs = holder.value.get(0).getAttributes();

    for (Attribute attribute : attrs) {
      if (ATTR_NAME_DADF_ORIGINAL_EXISTS.equals(attribute.getName())) {
        // Boolean.valueOf gives true only for "true" in any case; a missing attribute gives false.
        return Boolean.valueOf(attribute.getValue());
      }
    }

    return false;
  }

  public boolean skipPrintReleaseWhenNoPrintJobs(long deviceId) {
    return getDeviceConfigBoolean(deviceId, CommonConfigOption
        .SKIP_RELEASE_WITH_NO_JOBS);
  }

  public Optional<Boolean> combinedStatus(Collection<Boolean> statuses) {

    // Empty input gives Optional.empty; otherwise true if any status is TRUE, and null statuses
    // count as not true.
    Boolean combined = statuses.isEmpty() ? null :
        statuses.stream().anyMatch(status -> Objects.equals(status,
            Boolean.TRUE));

    return Optional.ofNullable(combined);
  }

  public PaperSizeEnum getMaxPaperSize(long deviceId) {
    // A3 is used when the device is not found or reports no scanner capabilities.
    return extDeviceAPI
        .findDevice(deviceId, FujiXeroxApeosPortVIExtDevice.class)
        .flatMap(FujiXeroxApeosPortVIExtDevice::getScannerCapabilities)
        .map(FujiXeroxScanCapabilities::getMaxPaperSize)
        .orElse(DEFAULT_MAX_PAPER_SIZE);
  }

  public boolean isApeosPortSevenDeviceOrGreater(long deviceId) {
    // An unknown device or one without a SOAP client is treated as below generation 13.
    return extDeviceAPI
        .findDevice(deviceId, FujiXeroxApeosPortVIExtDevice.class)
        .flatMap(FujiXeroxApeosPortVIExtDevice::getSoapClient)
        .map(soapClient -> soapClient.getProductInfo()
            .getDeviceGenerationNumber())
        .map(generationNumber -> generationNumber >= 13.0)
        .orElse(false);
  }
}
