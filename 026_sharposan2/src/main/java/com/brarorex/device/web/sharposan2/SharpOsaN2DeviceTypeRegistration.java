/*
 * Registers two external device types with the registry when the Spring context starts. Both are
 * built by the same createDeviceType, so they share every builder setting, including
 * SharpOsaN2ExtDevice as the device class. They differ only in type id, display name, license key,
 * config namespace, creation options and language selection. Both are registered with the same
 * full list of SharpOsaN2ConfigOption values.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.Arrays;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SharpOsaN2DeviceTypeRegistration {
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2DeviceTypeRegistration.class);

    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public SharpOsaN2DeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Uses the auto-setup creation options, which need build() to become DeviceCreationOptions,
     * and turns language selection on.
     */
    static ExtDeviceType createSharpDeviceType() {
        return createDeviceType(
            "EXT_SHARP_OSA_N2",
            "Sharp OSA (HTML Browser n2.0+)",
            "ext-devices-sharp-osa",
            "sharp-osa-n2",
            DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
            true);
    }

    /**
     * Uses plain EMBEDDED_MFP options with no auto-setup step, and turns language selection off.
     */
    static ExtDeviceType createToshibaDeviceType() {
        return createDeviceType(
            "EXT_TOSHIBA_ECONN_N2",
            "Toshiba (eConnect, HTML Browser n2.0+)",
            "ext-devices-toshiba",
            "toshiba-econnect-n2",
            DeviceCreationOptions.EMBEDDED_MFP,
            false);
    }

    /**
     * Static and package-visible, so a device type can be built without a registry or a Spring
     * context. The arguments set only the six per-type fields, and every other builder setting is
     * fixed here.
     */
    static ExtDeviceType createDeviceType(
            String deviceType,
            String displayName,
            String licenseKey,
            String configNameSpace,
            DeviceCreationOptions creationOptions,
            boolean languageSelection
    ) {
        return new ExtDeviceTypeBuilder()
                .setType(deviceType)
            .setDisplayName(displayName)
            .setRepresentsPrinterOrMFP(true)
            .addSupportedFunction(ExtDeviceFunction.SCANNER)
            .addSupportedFunction(ExtDeviceFunction.FAX)
            .setAllowSelfAssociationWithCard(true)
            .addSupportsAutoLogin()
            .setLicenseExtraKey(licenseKey)
            .setDeviceCreationOptions(creationOptions)
            .setAccountConfirmation(true)
            .setAllowReleaseAll(true)
            .setSupportsInactivityTimeout(true)
            .setLimitColorCopies(true)
            .setConfigNameSpace(configNameSpace)
            .setSupportsMaskIdNumber(true)
            .setIntegratedScanningSupport(true)
            .setNeedsAdminLogin(false)
            .setSupportsAdminLogin(true)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setExtDeviceClass(SharpOsaN2ExtDevice.class)
                .setSwipeLogoutSupport(false)
            .setSupportsStaging(true)
            .setLanguageSelectionSupport(languageSelection)
            .create();
    }

    /**
     * Runs after constructor injection, so registry is already set when both addExtDeviceType
     * calls run.
     */
    @PostConstruct
    public void init() {
        // The logged name is a separate literal and is not read from the built type, so it must be
        // kept in step with createSharpDeviceType by hand.
        logger.info("Adding {} device dynamically", "Sharp OSA (HTML Browser n2.0+)");
        final ExtDeviceType sharpOsaN2DevType = createSharpDeviceType();
        registry.addExtDeviceType(sharpOsaN2DevType, Arrays.asList(SharpOsaN2ConfigOption.values()));

        logger.info("Adding {} device dynamically", "Toshiba (eConnect, HTML Browser n2.0+)");
        final ExtDeviceType toshibaEConnectN2DevType = createToshibaDeviceType();
        // Passes the same option list as the first type, so both types verify and expose identical
        // configuration keys.
        registry.addExtDeviceType(toshibaEConnectN2DevType, Arrays.asList(SharpOsaN2ConfigOption.values()));
    }
}
