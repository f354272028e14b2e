/*
 * Spring component that keeps, for each device, an insertion-ordered map from display name to
 * destination string, plus one selected name. The selected name is shared by all devices. A
 * device's map is created on its first add, dropped by clear, and read back whole or by the
 * selected name.
 */
package com.brarorex.device.web.fujifilm.soap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FujiFilmCustomServices {

  private static final Logger logger = LoggerFactory.getLogger(FujiFilmCustomServices.class);

  /**
   * Device ids are stored as decimal strings, so id 42 is keyed "42".
   */
  Map<String, Map<String, String>> customServicesDeviceMap = new LinkedHashMap<>();
  /**
   * Shared by every device. getSelectedService compares it against the map of whichever device it
   * is asked about.
   */
  String selected = null;

  public void setCustomServices(long deviceId, Map<String, String> customServices) {
    customServicesDeviceMap.put(String.valueOf(deviceId), customServices);
  }

  public Map<String, String> getCustomServices(long deviceId) {
    // Returns the stored map itself, so writes to it change the device's entries. An unknown
    // device gets Collections.emptyMap(), which rejects writes.
    return customServicesDeviceMap.getOrDefault(String.valueOf(deviceId), Collections.emptyMap());
  }

  /**
   * Adding a display name that already exists replaces its destination and keeps its original
   * position in the order.
   */
  public void addCustomService(long deviceId, String appName, String appAddress) {
    if (!customServicesDeviceMap.containsKey(String.valueOf(deviceId))) {
      customServicesDeviceMap.put(String.valueOf(deviceId), new LinkedHashMap<>());
    }

    logger.debug(
        "Custom services before add is {}", customServicesDeviceMap.get(String.valueOf(deviceId)).size());
    logger.debug("Adding app {}", appName);
    customServicesDeviceMap.get(String.valueOf(deviceId)).put(appName, appAddress);
    logger.debug(
        "Custom Services after add is {}", customServicesDeviceMap.get(String.valueOf(deviceId)).size());
  }

  public void removeCustomService(long deviceId, String appName) {
    Map<String, String> deviceServices = customServicesDeviceMap.get(String.valueOf(deviceId));
    if (deviceServices != null) {
      deviceServices.remove(appName);
    }
  }

  public void selectCustomService(String selected) {
    this.selected = selected;
  }

  /**
   * Exact, case-sensitive scan. It returns null when the device has no entries, when no name
   * matches, or when nothing has been selected.
   */
  public Map.Entry<String, String> getSelectedService(long deviceId) {
    Set<Map.Entry<String, String>> deviceSpecificMap = getCustomServices(deviceId).entrySet();

    if (!deviceSpecificMap.isEmpty()) {
      for (Map.Entry<String, String> pair : deviceSpecificMap)
        if (pair.getKey().equals(selected)) {
          return pair;
        }
    }
    return null;
  }

  public void clear(long deviceId) {
    customServicesDeviceMap.remove(String.valueOf(deviceId));
  }
}
