/*
 * Sends card reader registrations to the device's accessories service. registerAllCardReaders
 * first asks the device, through the accessoriesProxy it inherits, which callback bindings it
 * supports, and passes them to the inherited oxpdUtils to choose one. It then builds a single
 * callback resource and sends one owned-accessory record for each reader, each wrapped in
 * executeOxpdAction.
 */
package com.brarorex.device.web.hp.pro.accessories;

import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.accessories.HpAccessory;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesClient;
import com.brarorex.device.web.hp.pro.soap.HpOxpProUtils;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers every card reader with one shared callback that uses the binding preferred from those
 * the device supports.
 */
public class HpProAccessoriesClient extends HpOxpProAccessoriesClient {

    private static final Logger logger = LoggerFactory.getLogger(HpProAccessoriesClient.class);

    public HpProAccessoriesClient(HpDeviceAdminDetails adminDetails,
          OXPdDiscoveryTree discoveryTree,
          HpOxpProUtils oxpdUtils) {

        super(adminDetails, discoveryTree, oxpdUtils);
    }

    @Override
    public void registerAllCardReaders(final String callbackUrl, final long deviceId,
          Set<HpAccessory> cardReadersVidPid, String cardReaderRegistrationOption) {
        logger.debug("Registering card readers at {}", callbackUrl);

        // Bindings are queried once per call, before the loop, so this device call is made even
        // when the reader set is empty.
        Binding[] supportedBindings = accessoriesProxy.GetSupportedCallbackBindings();
        Binding agentBinding = oxpdUtils.getPreferredBinding(supportedBindings);

        // The response and connection timeouts are taken from HpOxpAccessoriesClient's constants
        // rather than defined in this class.
        WebResourceWithTimeout callback = new WebResourceWithTimeout(callbackUrl, agentBinding, null,
                HpOxpAccessoriesClient.ACCESSORIES_RESPONSE_TIMEOUT_SEC, HpOxpAccessoriesClient.ACCESSORIES_CONNECTION_TIMEOUT_SEC);
        // One record is registered per accessory. The action's message names the accessory by enum
        // name or key, so a failure can be traced to a single reader.
        for (HpAccessory hpAccessory : cardReadersVidPid) {
            // The record is captured by the lambda below, so it must stay effectively final.
            OwnedAccessoryRecord record = createAccessoryRecord(deviceId, hpAccessory.getVendorId(),
                    hpAccessory.getProductId(), callback);
            // Each reader is a separate device call, made in the set's iteration order.
            HpOxpProUtils.executeOxpdAction("Could not register "
                      + HpOxpAccessoriesClient.findEnumNameOrKey(hpAccessory) + " accessory for deviceId: " + deviceId,
                  () -> accessoriesProxy.RegisterOwnedAccessory(record));
        }
    }
}
