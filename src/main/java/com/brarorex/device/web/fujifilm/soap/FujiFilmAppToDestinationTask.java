/*
 * Builds each device's map from a display name to a device destination string, using the
 * app-to-destination config option as input. run clears the device's entries in the shared
 * FujiFilmCustomServices, then parses the config into app/name pairs. Each app is matched first
 * against a fixed table of built-in screens, then against custom services listed by the device,
 * then against web service slots 1 to 10. Each match stores the display name with its destination
 * string. A blank config leaves the device with an empty map.
 */
package com.brarorex.device.web.fujifilm.soap;

import biz.papercut.pcng.util.ApplicationException;

import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiFilmAppToDestinationTask implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(FujiFilmAppToDestinationTask.class);

  /**
   * Built-in device screens that need no device lookup. Keys are matched exactly, including case,
   * against the app half of each pair.
   */
  private static final Map<String, String> nativeServices =
      new HashMap<>(
          Map.ofEntries(
              new AbstractMap.SimpleEntry<>("Home", "callUiApp:home"),
              new AbstractMap.SimpleEntry<>("Copy", "callUiApp:copy"),
              new AbstractMap.SimpleEntry<>("Scan to", "callUiApp:scanto"),
              new AbstractMap.SimpleEntry<>("Extended Folder", "callUiApp:box"),
              new AbstractMap.SimpleEntry<>("Store to Folder", "callUiApp:scantofolder"),
              new AbstractMap.SimpleEntry<>("E-mail", "callUiApp:email"),
              new AbstractMap.SimpleEntry<>("Charge Print", "callUiApp:authprint"),
              new AbstractMap.SimpleEntry<>("Fax", "callUiApp:fax"),
              new AbstractMap.SimpleEntry<>("Private Charge Print", "callUiApp:privateprint"),
              new AbstractMap.SimpleEntry<>("Secure Print", "callUiApp:secureprint")));
  /**
   * A web service slot number from 1 to 10 is appended, so slot 3 gives "callUiApp:webservice3".
   */
  private static final String WEB_SERVICE_STRING = "callUiApp:webservice";
  /**
   * The device's custom service index is appended, so index 5 gives "callUiApp:cstm5".
   */
  private static final String CUSTOM_SERVICE_STRING = "callUiApp:cstm";

  private final FujiFilmUtils fujiFilmUtils;
  private final SoapOutbound device;
  private final FujiFilmCustomServices fujiFilmCustomServices;

  public FujiFilmAppToDestinationTask(
      SoapOutbound device,
      FujiFilmUtils fujiFilmUtils,
      FujiFilmCustomServices fujiFilmCustomServices) {
    this.device = device;
    this.fujiFilmUtils = fujiFilmUtils;
    this.fujiFilmCustomServices = fujiFilmCustomServices;
  }

  @Override
  public void run() {
    // Clearing first matters because addCustomService only adds or replaces. Without it, names
    // dropped from the config would stay mapped.
    fujiFilmCustomServices.clear(device.getDeviceId());
    logger.debug("Processing apps from config...");
    // A missing option becomes "", which takes the blank branch below.
    String appToDestinationConfig =
            fujiFilmUtils
                .getDeviceConfig(device.getDeviceId(), FujiFilmConfigOption.FB_APP_TO_DESTINATION)
                .orElse("");
    logger.debug("Config for {} is: {}", device.getDeviceName(), appToDestinationConfig);

    var result = fujiFilmCustomServices.getCustomServices(device.getDeviceId());

    if (ExtDeviceCommon.isNotBlankOrDefault(appToDestinationConfig)) {
      // The config is a list of "{app, name}" pairs separated by commas.
      String[] appNameList =
          Arrays.stream(appToDestinationConfig.split("\\}\\s*,\\s*\\{"))
              .map(s -> s.replace("{", "").replace("}", "").trim())
              .toArray(String[]::new);
      // For "{Copy, Copy App}, {MyApp, Scan}", the split gives "{Copy, Copy App" and "MyApp,
      // Scan}". Stripping the braces leaves "Copy, Copy App" and "MyApp, Scan", and each of these
      // is split again on its comma.
      for (String appName : appNameList) {
        String[] appInfo =
            Arrays.stream(appName.split(",")).map(String::trim).<String>toArray(String[]::new);
        // Entries that do not split into exactly two parts are skipped without a log. Examples are
        // "Copy" alone, or a name that itself contains a comma.
        if (appInfo.length == 2) {
          try {
            // appInfo[0] is the app to find and appInfo[1] is the display name it is stored under.
            // The built-in table is checked first, so it wins over any device service with the
            // same name.
            if (nativeServices.containsKey(appInfo[0])) {
              fujiFilmCustomServices.addCustomService(
                  device.getDeviceId(), appInfo[1], nativeServices.get(appInfo[0]));
            } else if (result.containsKey(appInfo[0])) {
              // Only the lookup kind named by the existing destination's prefix is repeated. A
              // prefix matching neither adds nothing.
              if (result.get(appInfo[0]).startsWith(WEB_SERVICE_STRING)) {
                checkAllWebServiceSlots(appInfo);
              } else if (result.get(appInfo[0]).startsWith(CUSTOM_SERVICE_STRING)) {
                checkCustomServices(appInfo);
              }
            } else {
              // The && stops after a custom service match, so web slots are probed only when no
              // custom service matches. If both fail, any entry under the display name is dropped.
              if (!checkCustomServices(appInfo) && !checkAllWebServiceSlots(appInfo)) {
                logger.debug(
                    "Cannot find app \"{}\" on device {}. Is it installed?",
                    appName,
                    device.getDeviceName());
                fujiFilmCustomServices.removeCustomService(device.getDeviceId(), appInfo[1]);
              }
            }
          } catch (SetupException e) {
            // run cannot throw the checked SetupException, so it is wrapped. The remaining pairs
            // are not processed, but entries already added stay.
            throw new ApplicationException(e);
          }
        }
      }
    } else {
      // Stores a fresh, writable empty map for the device rather than leaving it absent.
      fujiFilmCustomServices.setCustomServices(device.getDeviceId(), new HashMap<>());
    }
  }

  /**
   * Takes the first service returned by listCsv whose name equals the app name, ignoring case. It
   * stores the service under the display name with CUSTOM_SERVICE_STRING plus the service index
   * and returns true. It returns false when nothing matches.
   */
  private boolean checkCustomServices(String[] appInfo) throws SetupException {
    for (ListCsvResponse.Service service : device.listCsv(appInfo[0])) {
      String name = service.getName();
      if (name.equalsIgnoreCase(appInfo[0])) {
        var destination = CUSTOM_SERVICE_STRING + service.getIndex();
        logger.debug("Found custom service: {}, destination: {}", appInfo[0], destination);
        fujiFilmCustomServices.addCustomService(device.getDeviceId(), appInfo[1], destination);
        return true;
      }
    }
    return false;
  }

  /**
   * Probes slots 1 to 10 in order and stops at the first match. A match found when i is 2 is
   * stored as "callUiApp:webservice3". It returns false after all ten slots fail.
   */
  private boolean checkAllWebServiceSlots(String[] appInfo) {
    for (int i = 0; i < 10; i++) {
      if (fujiFilmUtils.checkSlotForWebService(device.getDeviceId(), i + 1, appInfo[0])) {
        var destination = WEB_SERVICE_STRING + (i + 1);
        logger.debug("Found web service: {}, destination: {}", appInfo[0], destination);
        fujiFilmCustomServices.addCustomService(device.getDeviceId(), appInfo[1], destination);
        return true;
      }
    }
    return false;
  }
}
