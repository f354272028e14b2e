/*
 * Reads the connector version once from a properties resource beside this class and hands it out
 * through a lazily created shared instance. getInstance opens the resource on its first call and
 * passes the stream to the constructor. The constructor starts from a placeholder text and keeps
 * it, logging a warning or error, when the resource is absent, holds no usable version, or cannot
 * be read.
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

  /* package */ static final String CONNECTOR_VERSION_FILE = "connector.properties";

  private static final String CONNECTOR_VERSION_PROPERTY = "connector.version";
  private static final String CONNECTOR_VERSION_DEFAULT = "- not available -";

  private static final LoggerSupplier LOGGER_SUPPLIER =
      new LoggerSupplier(LoggerFactory.getLogger(ConnectorInfo.class));

  private static ConnectorInfo instance;

  private String version;

  @VisibleForTesting
  /* package */ static Logger getLogger() {
    return LoggerSupplier.getLogger(LOGGER_SUPPLIER);
  }

  public static ConnectorInfo getInstance() {
    // Only the first call builds the instance; later calls return the stored one without opening
    // the resource again.
    if (instance == null) {
      instance =
          new ConnectorInfo(ConnectorInfo.class.getResourceAsStream(CONNECTOR_VERSION_FILE));
    }

    return instance;
  }

  @VisibleForTesting
  ConnectorInfo(InputStream input) {
    version = CONNECTOR_VERSION_DEFAULT;

    if (input == null) {
      getLogger().warn("'{}' file is missing.", CONNECTOR_VERSION_FILE);
    } else {
      try {
        Properties properties = new Properties();
        properties.load(input);

        // A missing key yields the placeholder, which the next check treats the same as an empty
        // value.
        version = properties.getProperty(CONNECTOR_VERSION_PROPERTY, CONNECTOR_VERSION_DEFAULT);

        if (CONNECTOR_VERSION_DEFAULT.equals(version) || version.isEmpty()) {
          getLogger()
              .warn(
                  "There's no connector version specified in '{}'.", CONNECTOR_VERSION_FILE);
        }
      } catch (IOException e) {
        getLogger()
            .error(
                "Unable to read connector version from '{}'.", CONNECTOR_VERSION_FILE, e);
      }
    }
  }

  public String getVersion() {
    return version;
  }
}
