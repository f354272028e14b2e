/*
 * Runs once at startup: after the registry is injected, it builds a single ExtDeviceType
 * describing a Sindoh MFP and adds it to the registry. The type links to SindohExtDevice as its
 * device class and reuses the option list that the Konica Minolta initializer exposes, so both
 * device types offer the same config options.
 */
package com.brarorex.device.web.sindoh;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.device.web.konica.KonicaMinoltaExtDeviceTypeInitializer;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers Sindoh as a new device type, a fork of the Konica Minolta device.
 *
 * Other than the registration, the functionality of detected Sindoh devices will still be handled
 * by the KM device implementation.
 */
@Component
public class SindohExtDeviceTypeInitializer {

    private static final Logger logger = LoggerFactory.getLogger(SindohExtDeviceTypeInitializer.class);

    /**
     * The identifier the registry records for this type, given to the builder through setType.
     */
    public static final String EXT_DEVICE_TYPE = "EXT_SINDOH_OPENAPI";
    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public SindohExtDeviceTypeInitializer(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Called by the container after constructor injection, so the registry field is already set
     * when registration happens.
     */
    @PostConstruct
    public void init() {
        logger.debug("Adding Sindoh device dynamically");

        // The builder chain fixes every capability flag for the type in one pass; create()
        // produces an immutable description that is only added to the registry afterwards.
        // setConfigNameSpace("sindoh") keeps its settings apart from Konica Minolta's, and
        // setExtDeviceClass points at SindohExtDevice, whose prefix mapping then governs config
        // lookups for devices of this type. The end-of-life version is given as 25.0.10 through
        // the semver Version type.
        final ExtDeviceType sindohExtDeviceType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE)
                .setConfigNameSpace("sindoh")
                .setRepresentsPrinterOrMFP(true)
                .setDisplayName("Sindoh (OpenAPI 4.0+)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setAllowSelfAssociationWithCard(true)
                .setAllowReleaseAll(true)
                .setAccountConfirmation(true)
                .setLicenseExtraKey("ext-devices-sindoh")
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setNeedsAdminLogin(true)
                .setLimitColorCopies(true)
                .setNetworkCardReaderOptions(true, false, true)
                .setSupportsInactivityTimeout(true)
                .setExtDeviceClass(SindohExtDevice.class)
                .setGuestAccessAndUserAuthMix(true)
                .setIntegratedScanningSupport(true)
                .setSupportsStaging(true)
                .setEndOfLifeVersion(Version.of(25, 0, 10))
                .create();

        // Takes its config options from the Konica Minolta initializer's static getter, so any
        // change to that option list also changes the options offered for Sindoh devices.
        registry.addExtDeviceType(sindohExtDeviceType,
                KonicaMinoltaExtDeviceTypeInitializer.getExtDeviceConfigOptions());

        logger.info("Sindoh device types added");
    }

}
