/*
 * Resolves each app named in a device's app-to-destination setting to a menu destination and
 * stores it in FujiXeroxCustomServices. The run method parses the setting into name/key pairs and
 * handles each pair in turn. Built-in services come from a fixed table. Other apps are looked up
 * on the device, either by listing custom services over SOAP or by probing ten web-service slots.
 * A hit is stored under the pair's second element, an app found nowhere has its entry removed, and
 * a blank setting empties the whole map.
 */
package com.brarorex.device.web.fujixerox.soap;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import jp.co.fujixerox._2007._07.ssm.management.csv.ListCsvResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiXeroxAppToDestinationTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(FujiXeroxAppToDestinationTask.class);
    /**
     * Display names of built-in device menus and their fixed destinations; a name found here is
     * mapped at once with no device query, and Map.ofEntries throws at class load if two entries
     * share a key.
     */
    private static final Map<String, String> nativeServices = new HashMap<>(Map.ofEntries(
            new AbstractMap.SimpleEntry<>("All Services", "menuto:allservice"),
            new AbstractMap.SimpleEntry<>("Copy", "menuto:copy"),
            new AbstractMap.SimpleEntry<>("Simple Copy", "menuto:copy_easy"),
            new AbstractMap.SimpleEntry<>("Extended Folder", "menuto:box"),
            new AbstractMap.SimpleEntry<>("Store to Folder", "menuto:scan_mbox"),
            new AbstractMap.SimpleEntry<>("E-mail", "menuto:scan_email"),
            new AbstractMap.SimpleEntry<>("Job Template", "menuto:scan_jt"),
            new AbstractMap.SimpleEntry<>("Scan to PC", "menuto:scan_pc"),
            new AbstractMap.SimpleEntry<>("Store & Send Link", "menuto:scan_url"),
            new AbstractMap.SimpleEntry<>("Store to USB", "menuto:scan_media"),
            new AbstractMap.SimpleEntry<>("BMLinkS Scan", "menuto:bm_scan_s"),
            new AbstractMap.SimpleEntry<>("Internet Fax", "menuto:ifax"),
            new AbstractMap.SimpleEntry<>("Media Print - Photos", "menuto:mp_cam"),
            new AbstractMap.SimpleEntry<>("BMLinkS Print", "menuto:mp_pl_p"),
            new AbstractMap.SimpleEntry<>("BMLinkS Menu", "menuto:bm_menu"),
            new AbstractMap.SimpleEntry<>("Server Fax", "menuto:sfax"),
            new AbstractMap.SimpleEntry<>("Media Print - Text", "menuto:mp_doc"),
            new AbstractMap.SimpleEntry<>("Simple Fax", "menuto:fax_easy"),
            new AbstractMap.SimpleEntry<>("Scan (WSD)", "menuto:scan_wsd"),
            new AbstractMap.SimpleEntry<>("Charge Print", "menuto:charge_print"),
            new AbstractMap.SimpleEntry<>("Delayed Print", "menuto:delayed_print"),
            new AbstractMap.SimpleEntry<>("Stored Programming", "menuto:jobmem"),
            new AbstractMap.SimpleEntry<>("Job Flow Sheets", "menuto:jobflow"),
            new AbstractMap.SimpleEntry<>("Fax", "menuto:fax"),
            new AbstractMap.SimpleEntry<>("Private Charge Print", "menuto:private_print"),
            new AbstractMap.SimpleEntry<>("Secure Print", "menuto:secure_print"),
            new AbstractMap.SimpleEntry<>("Sample Print", "menuto:sample_print")));

    /**
     * Prefix for web-service slot destinations, followed by the slot number; also used to tell
     * which kind of app an existing mapping points at.
     */
    private static final String WEB_SERVICE_STRING = "menuto:web";
    private static final String CUSTOM_SERVICE_STRING = "menuto:cstm";
    private final FujiXeroxUtils fujiXeroxUtils;
    private final SoapOutbound device;
    private final FujiXeroxCustomServices fujiXeroxCustomServices;

    public FujiXeroxAppToDestinationTask(SoapOutbound device, FujiXeroxUtils fujiXeroxUtils, FujiXeroxCustomServices fujiXeroxCustomServices) {
        this.device = device;
        this.fujiXeroxUtils = fujiXeroxUtils;
        this.fujiXeroxCustomServices = fujiXeroxCustomServices;
    }

    @Override
    public void run() {

        // Get apps from config
        logger.debug("Processing apps from config...");
        // An absent setting becomes an empty string, so the blank check below takes the clearing
        // branch.
        final String appToDestinationConfig = fujiXeroxUtils.getDeviceConfig(device.getDeviceId(),
                FujiXeroxConfigOption.FX_APP_TO_DESTINATION).orElse("");
        // This is the map object held by fujiXeroxCustomServices, not a copy, so mappings added
        // earlier in this loop are seen by later lookups.
        final Map<String, String> result = fujiXeroxCustomServices.getCustomServices();

        // The setting is a list of braced pairs such as "{Copy, Home}, {My App, Scan}"; splitting
        // on the "}, {" boundaries and stripping leftover braces yields "Copy, Home" and "My App,
        // Scan".
        if (ExtDeviceCommon.isNotBlankOrDefault(appToDestinationConfig)) {
            // Create array of all apps
            final String[] appNameList = Arrays.stream(appToDestinationConfig.split("\\}\\s*,\\s*\\{"))
                    .map(s -> s.replace("{", "")
                            .replace("}", "").trim()).toArray(String[]::new);

            // Create array for app name and service index
            for (final String appName : appNameList) {
                // Splitting on commas and trimming turns "Copy, Home" into ["Copy", "Home"]: the
                // first element is the app name searched for, the second the key its destination
                // is stored under.
                final String[] appInfo = Arrays.stream(appName.split(","))
                        .map(String::trim)
                        .toArray(String[]::new);
                // Entries without exactly two parts, such as a name containing a comma, are
                // skipped without logging.
                if (appInfo.length == 2) {
                    // Query SOAP API to check for the given app
                    try {
                        if (nativeServices.containsKey(appInfo[0])) {
                            fujiXeroxCustomServices.addCustomService(appInfo[1], nativeServices.get(appInfo[0]));
                        } else if (result.containsKey(appInfo[0])) {
                            // A known app is re-checked only in the category of its current
                            // destination; a destination of neither kind is left alone, and a
                            // failed re-check keeps the old mapping.
                            if (result.get(appInfo[0]).startsWith(WEB_SERVICE_STRING)) {
                                checkAllWebServiceSlots(appInfo);
                            } else if (result.get(appInfo[0]).startsWith(CUSTOM_SERVICE_STRING)) {
                                checkCustomServices(appInfo);
                            }
                        } else {
                            // For an unknown app, custom services are tried first and the web
                            // slots only if that fails; the mapping is removed only when both
                            // miss.
                            if (!checkCustomServices(appInfo) && !checkAllWebServiceSlots(appInfo)) {
                                logger.debug("Cannot find app \"{}\" on device {}. Is it installed?", appName, device.getDeviceName());
                                fujiXeroxCustomServices.removeCustomService(appInfo[1]);
                            }
                        }
                    } catch (SetupException e) {
                        // A SOAP setup failure ends the whole run unchecked, so pairs after the
                        // failing one are not processed.
                        throw new ApplicationException(e);
                    }
                }
            }
        } else {
            // App list is blank/null. Clear the custom service configuration
            fujiXeroxCustomServices.setCustomServices(new HashMap<>());
        }
    }

    /**
     * Asks the device for custom services matching the app name and takes the first whose name
     * equals it ignoring case; a service index of 5 gives "menuto:cstm5".
     */
    private boolean checkCustomServices(String[] appInfo) throws SetupException {
        for (final ListCsvResponse.Service service : device.listCsv(appInfo[0])) {
            final String name = service.getName();
            if (name.equalsIgnoreCase(appInfo[0])) {
                final String destination = CUSTOM_SERVICE_STRING + service.getIndex();
                logger.debug("Found custom service: {}, destination: {}", appInfo[0], destination);
                fujiXeroxCustomServices.addCustomService(appInfo[1], destination);
                return true;
            }
        }
        return false;
    }

    /**
     * Probes slots 1 to 10 in order and maps the first one holding the app, so a match in slot 3
     * gives "menuto:web3"; returns false if no slot matches.
     */
    private boolean checkAllWebServiceSlots(String[] appInfo) {
        // Validate webapp name from all 10 slots
        for (int i = 0; i < 10; i++) {
            if (fujiXeroxUtils.checkSlotForWebService(device.getDeviceId(), i + 1, appInfo[0])) {
                final String destination = WEB_SERVICE_STRING + (i + 1);
                logger.debug("Found web service: {}, destination: {}", appInfo[0], destination);
                fujiXeroxCustomServices.addCustomService(appInfo[1], destination);
                return true;
            }
        }
        return false;
    }
}
