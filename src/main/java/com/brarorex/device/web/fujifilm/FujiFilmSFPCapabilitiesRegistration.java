/*
 * A registration step that, when set up, tells the device API that one device supports print
 * release account selection, keyed by that device's id; cleanup does nothing.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FujiFilmSFPCapabilitiesRegistration extends DeviceRegistrationBase {
    /**
     * Set from the SFP device passed to the constructor, but stored as the base device type, since
     * setup only needs its id and device API.
     */
    private final FujiFilmExtDevice extDevice;

    public FujiFilmSFPCapabilitiesRegistration(final FujiFilmSFPExtDevice extDevice) {
        this.extDevice = extDevice;
    }

    @Override
    public void setup() {
        // The map ends up with a single entry: the capability's mapping key bound to a list
        // holding only the TRUE value.
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();

        capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
                Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));

        extDevice.getDeviceAPI().setDeviceCapabilities(extDevice.getDeviceId(), capabilities);
    }

    @Override
    public void cleanup() {}
}
