/*
 * Registers the card reader through the parent registration and then checks it by fetching the
 * device's owned accessory records. If that fetch fails with the fault subcode "InternalError", it
 * raises HpOpsUnavailableException. Any other fault is only logged, so setup finishes normally.
 * Device callbacks go to the server base URL joined with the fixed handler path.
 */
package com.brarorex.device.web.hp.pro.accessories;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.pro.exception.HpOpsUnavailableException;
import com.brarorex.device.web.hp.pro.soap.HpOxpProUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpProCardReaderRegistration extends HpOxpProCardReaderRegistration {

    private static final Logger logger = LoggerFactory.getLogger(HpProCardReaderRegistration.class);
    public static final String API_ACCESSORIES_CALLBACK_HANDLER_PRO = "/device-web/AccessoriesCallbackHandlerPro";
    private static final String INTERNAL_ERROR_FAULT_SUBCODE = "InternalError";

    public HpProCardReaderRegistration(
            final long deviceId,
            final OXPdDiscoveryTree discoveryTree,
            final String serverBaseUrl,
            final HpOxpProAccessoriesClient proAccessoriesClient,
            final boolean registerCardReader,
            final String cardReadersVidPid
    ) {
        super(deviceId,
              discoveryTree,
              serverBaseUrl,
              proAccessoriesClient,
              registerCardReader,
              cardReadersVidPid,
              null);
    }

    @Override
    public void setup() {
        super.setup();
        // Runs after super.setup() so the accessory records are read once the parent registration
        // is done.
        verifyRegistration();
    }

    private void verifyRegistration() {
        // The handler gets every fault as OxpdProFaultExceptionCustom, so the fault subcode can be
        // read here; if the handler returns, the fault is swallowed.
        HpOxpProUtils.executeOxpdAction(accessoriesClient::getOwnedAccessoryRecords, e -> {
            logger.error("Exception occurred while verifying card reader registration for deviceId: {}", deviceId, e);
            if (INTERNAL_ERROR_FAULT_SUBCODE.equals(e.getFaultSubCode())) {
                throw new HpOpsUnavailableException();
            }
        });
    }

    @Override
    protected String getAccessoriesCallbackUrl() {
        return serverBaseUrl + API_ACCESSORIES_CALLBACK_HANDLER_PRO;
    }
}
