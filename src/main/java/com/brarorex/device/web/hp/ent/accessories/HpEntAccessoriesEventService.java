/*
 * SOAP callback endpoint that devices call with accessory events. Each owned-accessory or HID
 * report event is logged and handed to the shared OXP accessories handler in the base class. That
 * class holds the authentication state, device API and event bus passed through the constructor.
 * The remote HID report operation is accepted but has no effect, and constructing the bean also
 * sets a JVM-wide JAX-WS fault property.
 */
package com.brarorex.device.web.hp.ent.accessories;

import com.hp.www.schemas.imaging.OXPd.service.accessories.HidReportEventData;
import com.hp.www.schemas.imaging.OXPd.service.accessories.IAccessoriesServiceCallback;
import com.hp.www.schemas.imaging.OXPd.service.accessories.OwnedAccessoryEventData;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesEventService;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * HP Enterprise accessories event service implementation. This is the callback SOAP service consumed by devices
 * and receives owned accessory and HID report events.
 *
 */
@Service
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/accessories/2010/04/14",
        endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.accessories.IAccessoriesServiceCallback")
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class HpEntAccessoriesEventService extends HpOxpAccessoriesEventService implements IAccessoriesServiceCallback {

    private static final Logger logger = LoggerFactory.getLogger(HpEntAccessoriesEventService.class);

    @Autowired
    public HpEntAccessoriesEventService(
            final HpAuthenticationState authState,
            final ExtDeviceAPI extDeviceAPI,
            final EventBus eventBus) {

        super(authState, extDeviceAPI, eventBus);

        configureEndpoint();
        logger.debug("HP Enterprise IAccessoriesServiceCallback endpoint initialized");
    }

    /**
     * Sets a system property read by the JAX-WS reference implementation's SOAP fault builder. It
     * is process-wide, so it affects every endpoint in the JVM. The authentication and
     * authorization agent services set the same value, so the order in which they are built does
     * not change the result.
     */
    private void configureEndpoint() {
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    public void ownedAccessoryEvent(final OwnedAccessoryEventData ownedAccessoryEventData) {
        // The full event data is logged here, unlike the HID handler below.
        logger.debug("Received Hp Ent Owned Accessory Event: {}", ownedAccessoryEventData);
        handleOxpOwnedAccessoryEvent(ownedAccessoryEventData);
    }

    public void hidReportEvent(final HidReportEventData hidReportEventData) {
        // Report contents are not logged, only the fact that a report arrived; the data goes
        // straight to the base class's report handler.
        logger.debug("Received Hp Ent HidReportEvent from the device");
        handleOxpReportEvent(hidReportEventData);
    }

    public void remoteHidReportEvent(String encryptedDataContainer) {
        // NOP
    }
}
