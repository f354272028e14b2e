/*
 * Reads the connector version from a properties resource beside this class, once, and exposes it
 * through one shared instance. If the resource is missing, unreadable or has no version key, the
 * placeholder text is kept and a warning or error is logged.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.LoggerSupplier;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorInfo {
  private static final LoggerSupplier LOGGER_SUPPLIER = new LoggerSupplier(LoggerFactory.getLogger(ConnectorInfo.class));

  @VisibleForTesting
  static Logger getLogger() {
    return LoggerSupplier.getLogger(LOGGER_SUPPLIER);
  }

  static final String CONNECTOR_VERSION_FILE = "connector.properties";
  private static final String CONNECTOR_VERSION_PROPERTY = "connector.version";
  private static final String CONNECTOR_VERSION_DEFAULT = "- not available -";

  /**
   * The nested holder is initialized only on the first getInstance call, so the resource is read
   * lazily and just once.
   */
  private static final class Holder {
    /**
     * A relative resource name resolves against this class's package.
     */
    private static final ConnectorInfo INSTANCE = new ConnectorInfo(ConnectorInfo.class.getResourceAsStream(
      CONNECTOR_VERSION_FILE));
  }

  public static ConnectorInfo getInstance() {
    return Holder.INSTANCE;
  }

  private String version = CONNECTOR_VERSION_DEFAULT;

  @VisibleForTesting
  ConnectorInfo(InputStream input) {
    if (input == null) {
      getLogger().warn("'{}' file is missing.", CONNECTOR_VERSION_FILE);
    } else {
      try {
        Properties properties = new Properties();
        properties.load(input);
        version = properties.getProperty(CONNECTOR_VERSION_PROPERTY, CONNECTOR_VERSION_DEFAULT);
        // An empty value is kept and returned as is; it only triggers the warning.
        if (CONNECTOR_VERSION_DEFAULT.equals(version) || version.isEmpty()) {
          getLogger().warn("There's no connector version specified in '{}'.", CONNECTOR_VERSION_FILE);
        }
      } catch (IOException e) {
        // When load fails, the assignment above is skipped, so version keeps the placeholder.
        getLogger().error("Unable to read connector version from '{}'.", CONNECTOR_VERSION_FILE, e);
      }
    }
  }

  public String getVersion() {
    return version;
  }

}
