/*
 * Runs once at device registration to report the device's capabilities. It fetches scanner
 * capabilities through the device's SOAP client and stores them on the device. It then builds a
 * map from capability keys to one-element value lists and sends the whole map to the device API
 * under the device id. Scan detail entries are added only when scanning is supported, while
 * account selection for print release is always reported as TRUE. cleanup does nothing.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.fujifilm.scan.FujiFilmScanCapabilities;
import com.brarorex.device.web.fujifilm.soap.SetupException;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FujiFilmCapabilitiesRegistration extends DeviceRegistrationBase {
    private final FujiFilmExtDevice extDevice;

    public FujiFilmCapabilitiesRegistration(final FujiFilmExtDevice extDevice) {
        this.extDevice = extDevice;
    }

    @Override
    public void setup() throws SetupException {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();

        // The SOAP client must exist. A missing client becomes a SetupException.
        FujiFilmScanCapabilities scanCapabilities = extDevice.getSoapClient()
                .orElseThrow(() -> new SetupException("SOAP client does not exist. Job download failed."))
                .getScannerCapabilities();
        // Stored before the map is built, so the device keeps the scanner capabilities even when
        // scanning turns out to be unsupported.
        extDevice.setScannerCapabilities(scanCapabilities);
        IntegratedScanSupportedEnum scanSupport = scanCapabilities.isScanningSupported()
                ? IntegratedScanSupportedEnum.TRUE
                : IntegratedScanSupportedEnum.FALSE;
        capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), Collections.singletonList(scanSupport));
        if (scanSupport.equals(IntegratedScanSupportedEnum.TRUE)) {
            // The detailed scan entries from asMap are merged in only for a scan-capable device;
            // otherwise only the FALSE scan-support entry is reported.
            capabilities.putAll(scanCapabilities.asMap());
        }
        capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
                Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));

        // All capabilities are sent in this single call, so an exception before this point leaves
        // nothing reported.
        extDevice.getDeviceAPI().setDeviceCapabilities(extDevice.getDeviceId(), capabilities);
    }

    @Override
    public void cleanup() {

    }
}
