/*
 * Wraps an OXPd device-info proxy so callers can ask a device for its manufacturer details without
 * handling SOAP faults. The proxy is built once in the constructor from the discovery tree and
 * admin details. Each lookup turns a missing proxy or a device fault into an empty Optional.
 */
package com.brarorex.device.web.hp.deviceinfo;

import com.hp.www.oxpd.helpers.IDeviceInfoProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.deviceinfo.ManufacturerInfo;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * HP Device Info client
 *
 */
public class HpDeviceInfoClient {

    private static final Logger logger = LoggerFactory.getLogger(HpDeviceInfoClient.class);

    private final IDeviceInfoProxy deviceInfoProxy;

    public HpDeviceInfoClient(final HpDeviceAdminDetails adminDetails,
                              final OXPdDiscoveryTree discoveryTree,
                              final HpOxpUtils oxpdUtils) {

        // The proxy may come back null; getDeviceManufacturerInfo checks for that instead of
        // failing here.
        this.deviceInfoProxy = oxpdUtils.createDeviceInfoProxy(discoveryTree, adminDetails);

        logger.trace("HpDeviceUiClient created for {}", adminDetails);
    }

    /**
     * deviceId is used only in the debug log; the request goes to whichever device the proxy was
     * built for. Only OXPdFaultException is caught, so other exceptions reach the caller.
     */
    public Optional<ManufacturerInfo> getDeviceManufacturerInfo(final long deviceId) {

        if (deviceInfoProxy != null) {
            try {
                return Optional.of(deviceInfoProxy.GetManufacturerInfo());
            } catch (OXPdFaultException e) {
                logger.debug("Failed to get GetManufacturerInfo for device: {}", deviceId, e);
            }
        }
        return Optional.empty();
    }
}
