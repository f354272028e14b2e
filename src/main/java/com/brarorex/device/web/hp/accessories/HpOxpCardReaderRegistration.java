/*
 * Registers or unregisters card-reader accessories on one device through HpOxpAccessoriesClient,
 * depending on a flag fixed at construction. With the flag set, setup sends a callback URL and the
 * full reader set. The URL is the server base URL plus the accessories-event path. With the flag
 * cleared, setup removes the device's reader registration, and cleanup always removes it. The
 * reader set starts from the HpAccessoryEnum defaults and is extended with vendor/product pairs
 * parsed from a configured string.
 */
package com.brarorex.device.web.hp.accessories;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpCardReaderRegistration extends HpDeviceRegistrationBase {

    public static final Logger logger = LoggerFactory
            .getLogger(HpOxpCardReaderRegistration.class);
    /**
     * Appended to serverBaseUrl by plain concatenation, so a base URL ending in a slash yields a
     * doubled slash.
     */
    public static final String ACCESSORIES_EVENTS_AGENT_PATH =
            "/device-web/hp-ws/accessories-event";
    public static final String ACCESSORIES_SEPARATOR = ",";
    public static final String VID_PID_SEPARATOR = ":";

    protected final HpOxpAccessoriesClient accessoriesClient;
    private final  boolean registerCardReader;
    private final String cardReadersVidPid;
    private final String cardReaderRegistrationOption;

    public HpOxpCardReaderRegistration(final long deviceId,
            final OXPdDiscoveryTree discoveryTree,
            final String serverBaseUrl,
            final HpOxpAccessoriesClient accessoriesClient,
            final boolean registerCardReader,
            final String cardReadersVidPid,
            final String cardReaderRegistrationOption) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.accessoriesClient = accessoriesClient;
        this.registerCardReader = registerCardReader;
        this.cardReadersVidPid = cardReadersVidPid;
        this.cardReaderRegistrationOption = cardReaderRegistrationOption;
    }

    @Override
    public void setup(){

        // With the flag off, setup actively unregisters rather than leaving the device untouched,
        // so it undoes what a setup with the flag on sent.
        if (registerCardReader) {
            String accessoriesCallbackUrl = getAccessoriesCallbackUrl();
            accessoriesClient.registerAllCardReaders(
                    accessoriesCallbackUrl, deviceId,
                    getListOfAllCardReaders(cardReadersVidPid),
                    cardReaderRegistrationOption);
        }  else {
            accessoriesClient.unregisterCardReaders(deviceId);
        }
    }

    /**
     * Entries are comma-separated "vid:pid" pairs, and Integer.decode reads each half. Hex
     * therefore needs a 0x or # prefix, a bare leading zero means octal, and no prefix means
     * decimal. Malformed entries are logged and skipped, and the rest are still added. Null or
     * empty input returns just the defaults, but whitespace-only input is parsed and logged as a
     * bad entry.
     */
    public Set<HpAccessory> getListOfAllCardReaders(String cardReadersVidPid) {

        // A new HashSet built from the enum's list, so the additions below change only this set.
        Set<HpAccessory> accessoriesVidPid =
                new HashSet<HpAccessory>(HpAccessoryEnum.getHpAccessories());

        if (StringUtils.isEmpty(cardReadersVidPid)) {
            return accessoriesVidPid;
        }

		Arrays.asList(cardReadersVidPid.split(ACCESSORIES_SEPARATOR)).forEach(cardReaderVidPid -> {
            // Example: "0x0801:0x0003" splits into two parts and adds vid 0x0801 with pid 0x0003.
            // "0x0801" or "1:2:3" has the wrong part count and takes the else branch. ":5" has two
            // parts, but decoding the empty first half throws and is caught.
            String[] vidPidHex = cardReaderVidPid.split(VID_PID_SEPARATOR);
            if (vidPidHex.length == 2) {
                try {
                    int vid = Integer.decode(vidPidHex[0].trim());
                    int pid = Integer.decode(vidPidHex[1].trim());
                    accessoriesVidPid.add(new HpAccessory(vid, pid));
                } catch (NumberFormatException ne) {
                    logger.error("Could not register accessory {} for deviceId {} due to incorrect hex format",
                            cardReaderVidPid, deviceId);
                }
            } else {
                logger.error("Could not register accessory {} for deviceId {} due to incorrect config key format",
                        cardReaderVidPid, deviceId);
            }

        });

        return accessoriesVidPid;
    }

    @Override
    public void cleanup() {
        accessoriesClient.unregisterCardReaders(deviceId);
    }

    protected String getAccessoriesCallbackUrl() {
        return serverBaseUrl + ACCESSORIES_EVENTS_AGENT_PATH;
    }

    public boolean isRegisterCardReader(){
        return registerCardReader;
    }
}
