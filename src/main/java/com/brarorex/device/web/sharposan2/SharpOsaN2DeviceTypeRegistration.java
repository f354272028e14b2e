/*
 * Registers three external device types with the registry once Spring has created this component:
 * Sharp OSA, its printer-only variant and Toshiba eConnect. Each comes from createDeviceType,
 * which applies one shared set of capability flags and then branches on isSFP to enable or drop
 * scanning and fax. All three use SharpOsaN2ExtDevice as the device class and are registered with
 * every SharpOsaN2ConfigOption value. Their type strings are the ones SharpOsaN2DeviceIdValidator
 * accepts.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SharpOsaN2DeviceTypeRegistration {

    private static final Logger logger = LoggerFactory.getLogger(
            SharpOsaN2DeviceTypeRegistration.class);

    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public SharpOsaN2DeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Full Sharp MFP: auto-setup creation options, language selection on, scanning and fax
     * enabled.
     */
    static ExtDeviceType createSharpDeviceType() {
        return createDeviceType(
                "EXT_SHARP_OSA_N2",
                "Sharp OSA (HTML Browser n2.0+)",
                "ext-devices-sharp-osa",
                "sharp-osa-n2",
                DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
                true,
                false);
    }

    /**
     * Shares the sharp-osa-n2 config namespace with the full Sharp type but uses its own license
     * key and passes isSFP true.
     */
    static ExtDeviceType createSharpSFPDeviceType() {
        return createDeviceType(
                "EXT_SHARP_OSA_N2_SFP",
                "Sharp OSA (HTML Browser n2.0+) (Printer Only)",
                "ext-devices-sharp-prn",
                "sharp-osa-n2",
                DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
                true,
                true);
    }

    /**
     * Uses the plain EMBEDDED_MFP creation options, turns language selection off and keeps its own
     * config namespace, while still getting scanning and fax.
     */
    static ExtDeviceType createToshibaDeviceType() {
        return createDeviceType(
                "EXT_TOSHIBA_ECONN_N2",
                "Toshiba (eConnect, HTML Browser n2.0+)",
                "ext-devices-toshiba",
                "toshiba-econnect-n2",
                DeviceCreationOptions.EMBEDDED_MFP,
                false,
                false);
    }

    /**
     * The flags set in this chain are identical for every type; only the parameters and the isSFP
     * branch below differ between them.
     */
    static ExtDeviceType createDeviceType(final String deviceType, final String displayName, final String licenseKey, final String configNameSpace,
                                          DeviceCreationOptions creationOptions, boolean languageSelection, boolean isSFP) {

        ExtDeviceTypeBuilder builder = new ExtDeviceTypeBuilder()
                .setType(deviceType)
                .setDisplayName(displayName)
                .setRepresentsPrinterOrMFP(true)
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
                .setNeedsAdminLogin(false)
                .setSupportsAdminLogin(true)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setExtDeviceClass(SharpOsaN2ExtDevice.class)
                .setSwipeLogoutSupport(false)
                .setSupportsStaging(true)
                .setLanguageSelectionSupport(languageSelection);

        // Printer-only types add no SCANNER or FAX function, turn integrated scanning off and set
        // NO_FAX; the other types add both functions with ADVANCED_FAX.
        if (isSFP) {
            builder
                    .setIntegratedScanningSupport(false)
                    .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX);
        } else {
            builder
                    .addSupportedFunction(ExtDeviceFunction.SCANNER)
                    .addSupportedFunction(ExtDeviceFunction.FAX)
                    .setIntegratedScanningSupport(true)
                    .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX);
        }

        return builder.create();
    }

    /**
     * Runs after constructor injection has set the registry, registering the types in the order
     * Sharp, Sharp printer-only, Toshiba.
     */
    @PostConstruct
    public void init() {
        logger.info("Adding {} device dynamically", "Sharp OSA (HTML Browser n2.0+)");
        ExtDeviceType sharpOsaN2DevType = createSharpDeviceType();
        registry.addExtDeviceType(sharpOsaN2DevType, Arrays.asList(SharpOsaN2ConfigOption.values()));

        logger.info("Adding {} device dynamically", "Sharp OSA (HTML Browser n2.0+) (Printer Only)");
        ExtDeviceType sharpOsaN2SFPDevType = createSharpSFPDeviceType();
        registry.addExtDeviceType(sharpOsaN2SFPDevType, Arrays.asList(SharpOsaN2ConfigOption.values()));

        logger.info("Adding {} device dynamically", "Toshiba (eConnect, HTML Browser n2.0+)");
        ExtDeviceType toshibaEConnectN2DevType = createToshibaDeviceType();
        registry.addExtDeviceType(toshibaEConnectN2DevType, Arrays.asList(SharpOsaN2ConfigOption.values()));
    }

}
