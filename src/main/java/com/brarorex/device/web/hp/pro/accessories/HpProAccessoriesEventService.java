/*
 * REST endpoints under /AccessoriesCallbackHandlerPro accept text/xml owned-accessory and HID
 * report events from HP Pro devices. AccessoriesTranslatorPro converts each into its OXPd type,
 * which is passed to the shared handlers in the base class. The class also overrides
 * isAccessoryReadyToOpen to poll the device's accessory list. Polling happens only when the device
 * has a retry count and currently reports no accessories, with five seconds between checks.
 */
package com.brarorex.device.web.hp.pro.accessories;

import com.hp.www.lecodegen.HidReportEventData;
import com.hp.www.lecodegen.OwnedAccessoryEventData;
import com.hp.www.oxpdpro.helpers.AccessoriesTranslatorPro;
import com.hp.www.oxpdpro.helpers.IAccessoriesServiceCallbackPro;
import com.brarorex.device.web.hp.HpOxpProExtDevice;
import com.brarorex.device.web.hp.HpPro;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@HpPro
@RequestMapping(path = "/AccessoriesCallbackHandlerPro")
public class HpProAccessoriesEventService extends HpOxpProAccessoriesEventService implements IAccessoriesServiceCallbackPro {

    private static final Logger logger = LoggerFactory.getLogger(HpProAccessoriesEventService.class);

    @Autowired
    public HpProAccessoriesEventService(
          HpAuthenticationState authState,
          ExtDeviceAPI extDeviceAPI,
          EventBus eventBus) {

        super(authState, extDeviceAPI, eventBus);
    }

    /**
     * Handling runs on the request thread, so the response waits for any polling, open retries and
     * configuration delays in the base handler.
     */
    @PostMapping(path = "/OwnedAccessoryEvent", consumes = MediaType.TEXT_XML_VALUE)
    public void OwnedAccessoryEvent(@RequestBody OwnedAccessoryEventData ownedAccessoryEventData) {

        logger.debug("Received HP Pro Owned Accessory Event: {}", ownedAccessoryEventData);

        com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData ownedOxpAccessoryEventData =
              AccessoriesTranslatorPro.ToOXPdOwnedAccessoryEventData(ownedAccessoryEventData);

        handleOxpOwnedAccessoryEvent(ownedOxpAccessoryEventData);
    }

    /**
     * Events for one device must arrive with consecutive ordinals; the base handler restarts the
     * reading on any gap.
     */
    @PostMapping(path = "/HidReportEvent", consumes = MediaType.TEXT_XML_VALUE)
    public void HidReportEvent(@RequestBody HidReportEventData hidReportEventData) {

        logger.debug("Received Hp Pro HidReportEvent from the device");

        com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData hidOxpReportEventData =
              AccessoriesTranslatorPro.ToOXPdHidReportEventData(hidReportEventData);

        handleOxpReportEvent(hidOxpReportEventData);
    }

    /**
     * Example: with accessoryPollRetry 3 and no accessories, it sleeps up to three times for five
     * seconds, checking after each sleep, and returns false if the list is still empty after 15
     * seconds. With a retry count of 0, or when accessories are already present, it returns true
     * at once.
     */
    @Override
    protected boolean isAccessoryReadyToOpen(HpOxpProExtDevice device) {

        int numberOfRetries = 0;
        final int accessoryPollRetry = device.getAccessoryPollRetry();

        // check if retry with delay is enabled and accessories poll on the device did not return any accessories previously
        if (accessoryPollRetry != 0 && device.getAccessories().length == 0) {
            while (numberOfRetries < accessoryPollRetry) {
                try {
                    TimeUnit.SECONDS.sleep(5);
                    logger.debug("Wait for 5 sec till next accessory poll retry");
                } catch (InterruptedException e) {
                    logger.error("Failed to delay the accessories poll", e);
                    // The interrupt flag is restored, so later sleeps throw at once and the
                    // remaining retries run without delay.
                    Thread.currentThread().interrupt();
                }

                if (device.getAccessories().length != 0) {
                    logger.debug("Received registered accessories after {} of 5 sec delayed retries", numberOfRetries + 1);
                    break;
                }
                numberOfRetries++;
            }
        } else {
            return true;
        }

        // Check for accessories again after (accessoryPollRetry * 5) seconds
        if (device.getAccessories().length == 0) {
            logger.error("Giving up to get accessories info from {} device after {} 5 sec delayed retries", device.getDeviceId(), accessoryPollRetry);
            return false;
        }
        return true;
    }
}
