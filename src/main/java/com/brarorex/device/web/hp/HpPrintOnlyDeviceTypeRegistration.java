/*
 * Defines a Spring component whose init builds an HP device type limited to release functions,
 * with account confirmation and integrated scanning turned off. It starts from the parent's
 * default builder and adds the result to the shared registry together with the common config
 * options.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HpPrintOnlyDeviceTypeRegistration extends HpDeviceTypeRegistration {
    private static final Logger logger = LoggerFactory.getLogger(HpPrintOnlyDeviceTypeRegistration.class);

    private static final String HP_OXPD_PRINT_ONLY_DISPLAY_NAME = "HP (FutureSmart 4+) Print Only";
    /**
     * Type identifier that the registry stores for this device type; it is protected so subclasses
     * in the package can refer to it.
     */
    protected static final String HP_OXPD_PRINT_ONLY_EXT_DEVICE_TYPE = "EXT_HP-OXPD-PO";

    HpPrintOnlyDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        super(registry);
    }

    @Override
    public void init() {
        logger.info("Adding {} device type", HP_OXPD_PRINT_ONLY_DISPLAY_NAME);
        // The chain starts from a clone of the parent's default builder, so these overrides are
        // applied to the clone and not to the builder the parent hands out.
        ExtDeviceType oxpdPrinter = getDefaultDeviceTypeBuilder().clone()
                .setLicenseExtraKey("ext-devices-hp-prn")
                .setType(HP_OXPD_PRINT_ONLY_EXT_DEVICE_TYPE)
                .setDisplayName(HP_OXPD_PRINT_ONLY_DISPLAY_NAME)
                .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
                .setExtDeviceClass(HpOxpdExtDevice.class)
                .setAccountConfirmation(false)
                .setIntegratedScanningSupport(false)
                .create();

        // Uses the registry field that the constructor passed up to the parent.
        registry.addExtDeviceType(oxpdPrinter, COMMON_CONFIG_OPTIONS);
        logger.info("{} device type supported.", HP_OXPD_PRINT_ONLY_DISPLAY_NAME);
    }
}
