/*
 * Collects the capability values of one HP device into a map from mapping key to enum list and
 * stores it through the device API under the device id. Scan support is decided from the discovery
 * tree, and the scan client adds its own entries only when scanning is supported. Print-release
 * account selection is always declared, and cleanup does nothing.
 */
package com.brarorex.device.web.hp;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.scan.HpScanClient;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class HpCapabilitiesRegistration extends DeviceRegistrationBase {
    private final HpOxpEntExtDevice extDevice;
    private final HpScanClient scanClient;
    private final OXPdDiscoveryTree discoveryTree;

    /**
     * scanClient may be null, and then only the scan-support flag is reported.
     */
    public HpCapabilitiesRegistration(final HpOxpEntExtDevice extDevice, @Nullable final HpScanClient scanClient, final OXPdDiscoveryTree discoveryTree) {
        this.extDevice = extDevice;
        this.scanClient = scanClient;
        this.discoveryTree = discoveryTree;
    }

    public void setup() {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();

        final IntegratedScanSupportedEnum scanSupportedEnum = extDevice.scanningFeatureAvailable(discoveryTree) ? IntegratedScanSupportedEnum.TRUE : IntegratedScanSupportedEnum.FALSE;
        capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), Collections.singletonList(scanSupportedEnum));

        if (scanSupportedEnum.equals(IntegratedScanSupportedEnum.TRUE) && scanClient != null) {
            capabilities.putAll(scanClient.getDeviceCapabilities());
        }

        // This is put after the client's entries, so it stands even if the client's map used the
        // same key.
        capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(), Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));
        extDevice.getDeviceAPI().setDeviceCapabilities(extDevice.getDeviceId(), capabilities);
    }

    public void cleanup() {
    }
}
