/*
 * Adds the HP OXP multifunction device type to the shared device-type registry when init runs. The
 * type is built from the parent's default builder with scanner and fax functions, integrated
 * scanning, advanced scan-to-fax, staging, and mixed guest and user authentication. It names
 * HpOxpMultiFunctionExtDevice as the class for such devices. It is registered with the parent's
 * common options followed by the options only this type offers.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HpMfdOxpDeviceTypeRegistration extends HpOxpDeviceTypeRegistration {
    private static final Logger logger = LoggerFactory.getLogger(HpMfdOxpDeviceTypeRegistration.class);

    private static final String HP_OXPD_MFD_DISPLAY_NAME = "HP OXP";
    private static final String HP_OXPD_MFD_EXT_DEVICE_TYPE = "EXT_HP-OXPD";

    /**
     * Options offered only by this type: the guest access label, two scan timeouts and two scan
     * settings.
     */
    private static final List<ExtDeviceConfigOption> MFD_ONLY_CONFIG_OPTIONS =
            List.of(CommonConfigOption.GUEST_ACCESS_LABEL,
                    CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
                    CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
                    HpFutureSmart4ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
                    HpFutureSmart4ConfigOption.FAKE_SCAN_CAPABILITY);
    /**
     * Built once when the class loads, after the superclass's static fields are initialised, so
     * COMMON_CONFIG_OPTIONS is ready here. Concatenation keeps common options first and does not
     * drop an option listed in both. The result cannot be modified.
     */
    private static final List<ExtDeviceConfigOption> MFD_ALL_CONFIG_OPTIONS =
            Collections.unmodifiableList(
                    Stream
                            .concat(HpMfdOxpDeviceTypeRegistration.COMMON_CONFIG_OPTIONS.stream(),
                                    HpMfdOxpDeviceTypeRegistration.MFD_ONLY_CONFIG_OPTIONS.stream())
                            .collect(Collectors.toList())
            );

    @Autowired
    HpMfdOxpDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
        super(registry);
    }

    @Override
    public void init() {
        logger.info("Adding {} device type", HP_OXPD_MFD_DISPLAY_NAME);

        // Settings chained here are applied to the builder the parent supplies, and create then
        // produces the type.
        ExtDeviceType oxpdMfd =
                getDefaultDeviceTypeBuilder()
                        .setLicenseExtraKey("ext-devices-hp")
                        .setType(HP_OXPD_MFD_EXT_DEVICE_TYPE)
                        .setDisplayName(HP_OXPD_MFD_DISPLAY_NAME)
                        .setGuestAccessAndUserAuthMix(true)
                        .addSupportedFunction(ExtDeviceFunction.SCANNER)
                        .addSupportedFunction(ExtDeviceFunction.FAX)
                        .setExtDeviceClass(HpOxpMultiFunctionExtDevice.class)
                        .setIntegratedScanningSupport(true)
                        .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                        .setSupportsStaging(true)
                        .create();

        registry.addExtDeviceType(oxpdMfd, MFD_ALL_CONFIG_OPTIONS);

        logger.info("{} device type supported.", HP_OXPD_MFD_DISPLAY_NAME);
    }
}
