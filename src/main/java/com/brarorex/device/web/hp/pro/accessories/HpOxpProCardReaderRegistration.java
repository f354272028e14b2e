/*
 * Sets up card reader registration for one device through the Pro accessories client. setup either
 * registers all card readers against a callback URL built from the server base URL, or unregisters
 * them when registration is off; cleanup always unregisters. The reader set is the HpAccessoryEnum
 * list plus any vendor:product pairs parsed from a comma-separated config string.
 */
package com.brarorex.device.web.hp.pro.accessories;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;
import com.brarorex.device.web.hp.accessories.HpAccessory;
import com.brarorex.device.web.hp.accessories.HpAccessoryEnum;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpOxpProCardReaderRegistration extends HpDeviceRegistrationBase {

    public static final Logger logger = LoggerFactory.getLogger(HpOxpProCardReaderRegistration.class);

    protected final HpOxpProAccessoriesClient accessoriesClient;
    private final boolean registerCardReader;
    private final String cardReadersVidPid;
    private final String cardReaderRegistrationOption;

    public HpOxpProCardReaderRegistration(final long deviceId,
          final OXPdDiscoveryTree discoveryTree,
          final String serverBaseUrl,
          final HpOxpProAccessoriesClient accessoriesClient,
          final boolean registerCardReader,
          final String cardReadersVidPid,
          final String cardReaderRegistrationOption) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.accessoriesClient = accessoriesClient;
        this.registerCardReader = registerCardReader;
        this.cardReadersVidPid = cardReadersVidPid;
        this.cardReaderRegistrationOption = cardReaderRegistrationOption;
    }

    public void setup() {
        // The flag chooses between registering every reader and removing existing registrations.
        if (registerCardReader) {
            String accessoriesCallbackUrl = getAccessoriesCallbackUrl();
            accessoriesClient.registerAllCardReaders(accessoriesCallbackUrl, deviceId,
                    getListOfAllCardReaders(cardReadersVidPid),
                    cardReaderRegistrationOption);
        } else {
            accessoriesClient.unregisterCardReaders(deviceId);
        }
    }

    public Set<HpAccessory> getListOfAllCardReaders(String cardReadersVidPid) {

        // A new HashSet is built so configured pairs can be added without touching the collection
        // returned by HpAccessoryEnum.
        Set<HpAccessory> accessoriesVidPid = new HashSet<>(HpAccessoryEnum.getHpAccessories());

        if (StringUtils.isEmpty(cardReadersVidPid)) {
            return accessoriesVidPid;
        }

        // Each comma-separated entry must be a vendor:product pair. Integer.decode accepts hex
        // with 0x or #, octal with a leading 0, or decimal, and trim allows spaces around each
        // part.
        List<String> accessories = Arrays.asList(cardReadersVidPid.split(","));
        accessories.forEach(cardReaderVidPid -> {
            String[] vidPidHex = cardReaderVidPid.split(":");
            // Example: "0x1:0x2,bad" adds (1, 2) and logs a format error for "bad". A bad entry is
            // skipped and never stops the others.
            if (vidPidHex.length == 2) {
                try {
                    int vid = Integer.decode(vidPidHex[0].trim());
                    int pid = Integer.decode(vidPidHex[1].trim());

                    accessoriesVidPid.add(new HpAccessory(vid, pid));

                } catch (NumberFormatException ne) {
                    logger.error("Could not register accessory {} for deviceId {} due to incorrect hex format", cardReaderVidPid, deviceId);
                }
            } else {
                logger.error("Could not register accessory {} for deviceId {} due to incorrect config key format", cardReaderVidPid, deviceId);
            }
        });

        return accessoriesVidPid;
    }

    public void cleanup() {
        accessoriesClient.unregisterCardReaders(deviceId);
    }

    /**
     * The callback path is appended directly to serverBaseUrl, so a trailing slash in the base
     * yields a double slash.
     */
    protected String getAccessoriesCallbackUrl() {
        return serverBaseUrl + "/device-web/hp-ws/accessories-event";
    }
}
